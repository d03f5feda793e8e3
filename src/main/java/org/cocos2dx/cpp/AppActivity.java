/*
 * Gives each plug-in helper this activity once it is created, and routes the results of activities
 * it started. A result the billing helper accepts stops there, and every other result goes to the
 * base class and then to SNSHelper. On destroy, billing is disposed before the base class tears
 * down.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxPurchase;
import org.cocos2dx.lib.util.IabHelper;

import plugin.cocos2dx.alert.AlertDialogHelper;
import plugin.cocos2dx.audio.AudioHelper;
import plugin.cocos2dx.flurry.FlurryHelper;
import plugin.cocos2dx.nativeapp.NativeAppHelper;
import plugin.cocos2dx.ncmb.NCMBHelper;
import plugin.cocos2dx.sns.SNSHelper;

/**
 * The game's activity. It hands itself to each plug-in helper and forwards activity results to
 * billing first, then to SNS.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialogHelper.setUp(this);
        AudioHelper.setUp(this);
        FlurryHelper.setUp(this);
        NativeAppHelper.setUp(this);
        NCMBHelper.setUp(this);
        SNSHelper.setUp(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IabHelper iabHelper = Cocos2dxPurchase.getIabHelper();
        // getIabHelper is null when billing was never set up, and handleActivityResult accepts
        // only the pending purchase's request code, so SNS results still pass through.
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            SNSHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        Cocos2dxPurchase.dispose();
        super.onDestroy();
    }
}
