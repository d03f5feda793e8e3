/*
 * Forwards session start and analytics events to FlurryAgent using the Activity stored by setUp,
 * which must run before startSession.
 */
package plugin.cocos2dx.flurry;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryHelper{
    private static Activity s_RootActivity = null;
    public static void setUp(Activity ac){
        Log.d("FlurryHelper", "+++++++++++++++++++++++++ setUp");
        s_RootActivity = ac;
    }
    public static void startSession(String sessionKey){
        FlurryAgent.init(s_RootActivity, sessionKey);
    }
    public static void sendEvent(String event, HashMap<String, String> param) {
        Log.d("FlurryHelper", "+++++++++++++++++++++++++ call sendEvent");
        Log.d("FlurryHelper", "+++++++++++++++++++++++++ [event]" + event);
        Log.d("FlurryHelper", "+++++++++++++++++++++++++ [param]" + param);
        // A null or empty map selects the overload with no parameters, so an event is never sent
        // with an empty parameter map.
        if (param == null || param.size() == 0){
            FlurryAgent.logEvent(event);
        }else {
            FlurryAgent.logEvent(event, param);
        }
    }
}
