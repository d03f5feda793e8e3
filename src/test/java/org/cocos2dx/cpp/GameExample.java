/*
 * Drives the game's plug-in entry points once, in the order the game would use them: billing
 * setup, product details, a plain purchase, a purchase with consume, restore and recovery, then
 * the alert, audio, Flurry, URL, notification, NCMB and SNS calls. Each step that answers through
 * GameNative is followed by GameNative.next for that callback's name. Because echo is System.out,
 * each callback shows up in the test's output. Robolectric's shadows supply the dialogs, media
 * player, alarms and notifications.
 */
package org.cocos2dx.cpp;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;

import com.android.vending.billing.PlayBillingStandIn;
import com.nifty.cloud.mb.core.NCMBObject;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxPurchase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import plugin.cocos2dx.alert.AlertDialogHelper;
import plugin.cocos2dx.audio.AudioHelper;
import plugin.cocos2dx.flurry.FlurryHelper;
import plugin.cocos2dx.nativeapp.NativeAppHelper;
import plugin.cocos2dx.ncmb.NCMBHelper;
import plugin.cocos2dx.sns.SNSHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example, not part of the test run: AppActivity starts under Robolectric with the
 * stand-ins, and this class plays the game's C++ side, calling each helper's entry points once and
 * printing each native callback as it arrives. Play's stand-in answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        GameNative.echo = System.out;
        PlayBillingStandIn play = new PlayBillingStandIn();
        // Installed on the application before the activity and billing setup start, so the bind
        // that setup makes reaches it.
        play.install(RuntimeEnvironment.getApplication());
        // The ID, title, price and description later reported for coin100.
        play.addProduct("coin100", "100 coins", "$0.99", "A bag of coins");
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = game.get();

        Cocos2dxPurchase.setup();
        Cocos2dxPurchase.fetchSKUDetailList(new String[]{"coin100"});
        GameNative.next("fetchItemDetailListFinished");
        Cocos2dxPurchase.purchase("coin100");
        // Closing the purchase screen sends its result through AppActivity to the billing helper.
        play.finishPurchaseScreen(activity);
        GameNative.next("purchaseFinished");
        // The same SKU again, this time bought with consume.
        Cocos2dxPurchase.purchaseWithConsume("coin100");
        play.finishPurchaseScreen(activity);
        GameNative.next("purchaseFinished");
        Cocos2dxPurchase.restorePurchasedItem();
        GameNative.next("restorePurchasedItemFinished");
        Cocos2dxPurchase.recoverUntreatedPurchase();
        GameNative.next("recoverUntreatedPurchaseFinished");

        AlertDialogHelper.alert("Welcome", "Thanks for playing", "OK");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameNative.next("alertResult");

        // The device's MediaPlayer: Robolectric's, told that the sound lasts 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
        // Prints 100.0, the 100 ms the provider reports, as a float.
        System.out.println("getAudioDuration(sound/click.wav) = " + AudioHelper.getAudioDuration("sound/click.wav"));

        FlurryHelper.startSession("FLURRY_API_KEY");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("stage", "1");
        FlurryHelper.sendEvent("stage_clear", params);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            System.out.println("Flurry: " + item.msg);
        }

        NativeAppHelper.openURL("https://example.com/news");
        System.out.println("openURL started " + shadowOf(activity).getNextStartedActivity());

        // Sixty seconds ahead with ID 1; the alarm is fired at once instead of waited for.
        NativeAppHelper.registeNotification("Your crops are ready", 60, 1);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling lets the fired alarm's queued work finish before the notification is read.
        shadowOf(activity.getMainLooper()).idle();
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));

        NCMBHelper.setUpKeies("APPLICATION_KEY", "CLIENT_KEY");
        NCMBObject config = new NCMBObject("AdConfig");
        for (String key : NCMBHelper.getClassKeies()) {
            config.put(key, key + "-value");
        }
        // Saved before the fetch, so AdConfig has a record holding every expected key.
        config.save();
        NCMBHelper.fetchDataModel("AdConfig");
        GameNative.next("fetchResult");

        SNSHelper.postTW("High score 120", "", "https://example.com/app");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameNative.next("postResult");

        // Destroying the activity disposes billing.
        game.destroy();
    }
}
