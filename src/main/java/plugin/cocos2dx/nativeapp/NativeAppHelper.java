/*
 * Opens URLs and schedules or cancels local notifications through AlarmManager, using the Activity
 * stored by setUp. The alarm delivers a broadcast to LocalNotificationReciever, which posts the
 * notification. Scheduling and cancelling build their PendingIntent through the same helper, keyed
 * by the tag.
 */
package plugin.cocos2dx.nativeapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Calendar;

public class NativeAppHelper{

    private static Activity s_RootActivity = null;

    public static void setUp(Activity ac){
        Log.d("TAG", "+++++++++++++++++++++++++ setUp");
        s_RootActivity = ac;
    }

    public static void openURL(String url){
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        s_RootActivity.startActivity(i);
    }

    public static void cancelLocalNotification(int tag){
        Log.d("TAG", "cancelLocalNotification");
        // Extras do not take part in PendingIntent matching, so a null message still finds the
        // intent registered under the same tag.
        PendingIntent pendingIntent = getPendingIntent(null , tag);
        AlarmManager am = (AlarmManager)s_RootActivity.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        pendingIntent.cancel();
    }
    /**
     * The interval in seconds is truncated to whole seconds. For example, 3725.9 schedules the
     * alarm 3725 seconds from now, and the log shows 1:2:5.
     */
    public static void registeNotification(final String message, final double interval, final int tag){
        PendingIntent sender = getPendingIntent(message,tag);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND,(int)interval);

        int h = (int)(interval / 3600.0);
        int dm = (int)(interval % 3600.0);
        int m = dm / 60;
        int s = dm % 60;

        Log.d("Notification", "***********registeNotification");
        Log.d("Notification", "*********** interval :" + interval);
        Log.d("Notification", "\u30c8\u30ea\u30ac\u30fc\uff1a"+ h + ":" + m + ":"+ s);
        //アラームを選択
        AlarmManager am = (AlarmManager)s_RootActivity.getSystemService(Context.ALARM_SERVICE);
        // アラームを設定
        am.set(AlarmManager.RTC_WAKEUP , calendar.getTimeInMillis() , sender);
    }

    /** このクラス保留中のアラームを取得 */
    private static PendingIntent getPendingIntent(final String message, final int tag){
        Intent intent = new Intent(s_RootActivity.getApplicationContext(), LocalNotificationReciever.class);
        intent.putExtra("notification_id", tag);
        intent.putExtra("message", message);
        // The tag serves as the request code, so each tag gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the message of an existing one.
        PendingIntent sender = PendingIntent.getBroadcast(s_RootActivity, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return sender;
    }
}
