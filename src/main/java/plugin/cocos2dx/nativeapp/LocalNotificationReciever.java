/*
 * Builds and posts a status-bar notification when an alarm set by NativeAppHelper fires. The
 * notification id and message come from the intent extras, and the title comes from the app_name
 * string resource. Tapping the notification brings forward the first activity listed in the
 * package's manifest.
 */
package plugin.cocos2dx.nativeapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * Broadcast Receiver
 * 時間が来たら実行されるブロードキャストレシーバ。
 * バーに通知を表示する。
 *
 */
public class LocalNotificationReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
		Log.d("LocalNotificationReciever", "\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\uff0b\u3000onReceive Notification");

		// The id defaults to 0 when the extra is absent. Reusing an id replaces the notification
		// already shown under that id.
		int notification_id_ = intent.getIntExtra("notification_id", 0);
		String message_ = intent.getStringExtra("message");

        // アプリを識別するクラス名を取得
		String packageName_ = context.getPackageName();
		String classname_ = "";
        try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName_, PackageManager.GET_ACTIVITIES);
			ActivityInfo[] aInfo = pInfo.activities;
			// Takes the first activity declared in the manifest as the one to open.
			classname_ = aInfo[0].name;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		//ドローアブルからアイコンのリソースIDを調べる
		int icon_id_ = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());

		//文字列からアプリの名前を調べる
		String app_name_ = "";
		// getIdentifier returns 0 when no resource matches, so the title stays empty in that case.
		int stringID = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
		if (stringID != 0) {
			app_name_ = context.getResources().getString(stringID);
		}

		Intent intent_ = null;
		try {
			intent_ = new Intent(context, Class.forName(classname_));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// REORDER_TO_FRONT brings an existing instance of the activity forward instead of stacking
		// a new one.
		intent_.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, updated in place.
		PendingIntent pendingIntent_ = PendingIntent.getActivity(context, 0, intent_, PendingIntent.FLAG_UPDATE_CURRENT);

		//アイコンのビットマップを作成
		Bitmap largeIcon_ = BitmapFactory.decodeResource(context.getResources(), icon_id_);

		//バーに表示する情報を生成
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle(app_name_); //アプリの名前
		mBuilder.setContentText(message_); //通知欄に表示するメッセージ
		mBuilder.setSmallIcon(icon_id_); //バーに表示する小さいアイコンを指定
		mBuilder.setLargeIcon(largeIcon_); //バーに表示する大きいアイコンを指定
		mBuilder.setTicker(message_); //ステータスバーに表示される文言
		mBuilder.setAutoCancel(true);  // タップするとステータスバーから通知削除
		mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
		mBuilder.setContentIntent(pendingIntent_);

		//バーに表示する
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		//上記で生成した情報を設定し、通知を作成
		Notification notification = mBuilder.build();
		//通知を表示
		// Posting with the id of a notification still shown replaces it instead of adding another.
		mNotificationManager.notify( notification_id_ , notification);
	}
}
