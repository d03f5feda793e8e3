/*
 * Shows a one-button native alert for the game engine and reports back through the native
 * alertResult callback. setUp must store the Activity before alert is called, or alert fails on
 * the null field. The dialog is built on the UI thread because the caller may be on another
 * thread.
 */
package plugin.cocos2dx.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

public class AlertDialogHelper {

    private static Activity s_RootActivity = null;

    public static void setUp(Activity ac){
        Log.d("TAG", "+++++++++++++++++++++++++ setUp");
        s_RootActivity = ac;
    }

    public static void alert(final String title, final String message, final String btnTitle) {
        s_RootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder alert = new AlertDialog.Builder(s_RootActivity);
                alert.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(btnTitle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The button press and a cancel (back key or outside tap) both end
                                // in the same callback, so native code is told once however the
                                // dialog closes.
                                alertResult();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                alertResult();
                            }
                        })
                        .show();
            }
        });
    }
    public static native void alertResult();
}
