/*
 * Stand-in for the cocos2d-x engine's helper (the engine is a host program and is not part of
 * this project): only the writable path, which is the app's files folder.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {

    public static String getCocos2dxWritablePath() {
        return Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath();
    }
}
