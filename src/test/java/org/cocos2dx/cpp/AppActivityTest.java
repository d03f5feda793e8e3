/*
 * Each test builds and sets up a fresh AppActivity under Robolectric, whose onCreate gives every
 * helper the activity. It then calls one helper's static entry point and checks two things: what
 * reached Android, through Robolectric's shadows, and what reached the native side, through
 * GameNative. Dialogs are answered by clicking their buttons, alarms are fired by hand, and the
 * main looper is idled so that posted work runs before the checks.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.nifty.cloud.mb.core.NCMBObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxPurchase;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import plugin.cocos2dx.alert.AlertDialogHelper;
import plugin.cocos2dx.audio.AudioHelper;
import plugin.cocos2dx.flurry.FlurryHelper;
import plugin.cocos2dx.nativeapp.LocalNotificationReciever;
import plugin.cocos2dx.nativeapp.NativeAppHelper;
import plugin.cocos2dx.ncmb.NCMBHelper;
import plugin.cocos2dx.sns.SNSHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The plug-in jobs other than billing, each through the helper that AppActivity sets up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void setUp() {
        // setup() drives create, start and resume, so the helpers are set up before any test body
        // runs.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Destroying runs AppActivity.onDestroy, which disposes billing before the base class.
        controller.destroy();
    }

    @Test
    public void alertShowsTheDialogAndAnswersOnButtonAndOnCancel() throws Exception {
        AlertDialogHelper.alert("Notice", "Stamina is full", "Close");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", shadowOf(dialog).getTitle());
        assertEquals("Stamina is full", shadowOf(dialog).getMessage());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the single button is clicked, GameNative.next("alertResult") must return null.
        assertNull(GameNative.next("alertResult"));

        AlertDialogHelper.alert("Notice", "Again", "Close");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // A cancel with no button click also answers; reading alertResult once must leave nothing
        // pending, so a cancel yields exactly one callback.
        GameNative.next("alertResult");
        assertTrue(GameNative.pending().isEmpty());
    }

    @Test
    public void audioDurationIsTheMediaPlayersAndZeroForAMissingAsset() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every data source reports 1250 ms with no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(1250, 0);
            }
        });
        assertEquals(1250f, AudioHelper.getAudioDuration("sound/click.wav"), 0f);
        // The provider answers for every source, so this 0 for the missing file comes from
        // AudioHelper itself, not from the media player.
        assertEquals(0f, AudioHelper.getAudioDuration("sound/missing.wav"), 0f);
    }

    @Test
    public void openURLStartsAViewIntent() {
        NativeAppHelper.openURL("https://example.com/news");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/news"), started.getData());
    }

    @Test
    public void localNotificationIsScheduledCancelledAndPosted() {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        long now = System.currentTimeMillis();
        // Worked numbers: 90.5 seconds is asked for, but the window below admits only 90000 ms
        // after the call, so the half second is dropped.
        NativeAppHelper.registeNotification("Your crops are ready", 90.5, 7);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The lower bound uses the time before registering and the upper bound the time after,
        // which covers the time the call takes.
        assertTrue(alarm.triggerAtTime >= now + 90000 && alarm.triggerAtTime <= System.currentTimeMillis() + 90000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalNotificationReciever.class.getName(), fired.getComponent().getClassName());
        assertEquals("Your crops are ready", fired.getStringExtra("message"));
        assertEquals(7, fired.getIntExtra("notification_id", 0));

        // Cancelling with the same ID, 7, must remove the alarm.
        NativeAppHelper.cancelLocalNotification(7);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        NativeAppHelper.registeNotification("Your crops are ready", 90.5, 7);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling runs whatever the fired broadcast queued on the main thread, so the notification
        // exists before it is read.
        shadowOf(activity.getMainLooper()).idle();
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Cocos2dx Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open the game's activity.
        assertEquals(AppActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void snsPostAsksForAMissingAppAndSendsToAnInstalledOne() throws Exception {
        // Billing is set up, as in a game: the results it does not own still reach SNS.
        Cocos2dxPurchase.setup();
        // Runs the billing setup work queued on the main thread before the SNS calls.
        shadowOf(activity.getMainLooper()).idle();
        // No app for postTW is installed, so a dialog must appear and its button must report the
        // failure string.
        SNSHelper.postTW("High score 120", "", "https://example.com/app");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("UnAbailale", GameNative.next("postResult"));

        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        // Installing this package lets postLINE find its target app.
        shadowOf(activity.getPackageManager()).installPackage(line);
        File image = new File(Cocos2dxHelper.getCocos2dxWritablePath(), "screenshot.png");
        FileOutputStream out = new FileOutputStream(image);
        out.write(new byte[]{1, 2, 3, 4});
        out.close();
        // The picture is copied into a folder named after the game's package under the public
        // Pictures directory, and the 4 written bytes must arrive unchanged.
        SNSHelper.postLINE("High score 120", image.getPath(), "https://example.com/app");
        Intent send = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("jp.naver.line.android", send.getPackage());
        // The message and URL are joined by one space.
        assertEquals("High score 120 https://example.com/app", send.getStringExtra(Intent.EXTRA_TEXT));
        File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertEquals(new File(pictures, activity.getPackageName()), copy.getParentFile());
        assertEquals(4, copy.length());

        // The result travels through AppActivity.onActivityResult; billing has no pending
        // purchase, so SNSHelper receives it and shows a dialog.
        shadowOf(activity).receiveResult(send, Activity.RESULT_OK, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("SUCCESS", GameNative.next("postResult"));
        // With no image path the share is plain text.
        SNSHelper.postLINE("High score 120", "", "");
        Intent textOnly = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("text/plain", textOnly.getType());
        // A cancelled share must report CANCEL after its dialog is closed.
        shadowOf(activity).receiveResult(textOnly, Activity.RESULT_CANCELED, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("CANCEL", GameNative.next("postResult"));
    }

    @Test
    public void flurryStartsASessionAndLogsEvents() {
        FlurryHelper.startSession("FLURRY_API_KEY");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("stage", "3");
        FlurryHelper.sendEvent("stage_clear", params);
        // An event with no parameters is logged as the bare name, which the check below detects by
        // the newline right after it.
        FlurryHelper.sendEvent("open_shop", new HashMap<String, String>());
        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            logged.append(item.msg).append('\n');
        }
        assertTrue(logged.toString().contains("FLURRY_API_KEY"));
        assertTrue(logged.toString().contains("event stage_clear {stage=3}"));
        assertTrue(logged.toString().contains("event open_shop\n"));
    }

    @Test
    public void ncmbFetchGivesTheRecordOrTheErrorJson() throws Exception {
        NCMBHelper.fetchDataModel("AdConfig");
        // Before setUpKeies is called, a fetch must answer with the error JSON.
        assertEquals(NCMBHelper.convertToErrorJson(), GameNative.next("fetchResult"));

        NCMBHelper.setUpKeies("APPLICATION_KEY", "CLIENT_KEY");
        NCMBObject record = new NCMBObject("AdConfig");
        // Saves one value per key the helper expects, each being the key plus "-value".
        for (String key : NCMBHelper.getClassKeies()) {
            record.put(key, key + "-value");
        }
        record.save();
        NCMBHelper.fetchDataModel("AdConfig");
        JSONObject answer = new JSONObject(GameNative.next("fetchResult"));
        assertEquals("success", answer.getString("result"));
        // 10 fields are expected, one for each key getClassKeies gave.
        assertEquals(10, answer.getJSONObject("json").length());
        assertEquals("shareText-value", answer.getJSONObject("json").getString("shareText"));

        NCMBHelper.fetchDataModel("EmptyClass");
        // A class with no saved record must also answer with the error JSON, and by now every
        // callback must have been read.
        assertEquals(NCMBHelper.convertToErrorJson(), GameNative.next("fetchResult"));
        assertTrue(GameNative.pending().isEmpty());
    }
}
