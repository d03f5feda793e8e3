/*
 * Reads remote configuration from the NCMB cloud store and returns it to native code as a JSON
 * string. setUp stores the Activity, setUpKeies initializes the SDK with it, and then
 * fetchDataModel queries a class in the background. The callback always ends in exactly one call
 * to the native fetchResult, either with a success wrapper around the fields or with a fixed error
 * string.
 */
package plugin.cocos2dx.ncmb;

import android.app.Activity;
import android.util.Log;

import com.nifty.cloud.mb.core.FindCallback;
import com.nifty.cloud.mb.core.NCMB;
import com.nifty.cloud.mb.core.NCMBException;
import com.nifty.cloud.mb.core.NCMBObject;
import com.nifty.cloud.mb.core.NCMBQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NCMBHelper{

    private static Activity s_RootActivity = null;

    public static void setUp(Activity ac){
        Log.d("NCMBHelper", "+++++++++++++++++++++++++ setUp");
        s_RootActivity = ac;
    }

    public static void setUpKeies(String apiKey,String clientKey){
        NCMB.initialize(s_RootActivity,apiKey,clientKey);
        Log.d("NCMBHelper", "+++++++++++++++++++++++++ setUpKeies");
    }
    
    /**
     * These ten names are the only fields copied from the record, in this order.
     */
    public static ArrayList<String> getClassKeies(){
        ArrayList<String> keies = new ArrayList<String>();
        keies.add("interstitialId");
        keies.add("showInterval");
        keies.add("hideInterval");
        keies.add("showAdRatio");
        keies.add("underAdId");
        keies.add("bigbannarId");
        keies.add("minibannarId");
        keies.add("shareText");
        keies.add("shareTextOfPicktureList");
        keies.add("tipsAdId");
        return keies;
    }

    /**
     * The error reply is fixed and carries none of the exception's details.
     */
    public static String convertToErrorJson(){
        return "{  \"result\" : \"failed\",  \"error_domein\" : \"error\", \"error_code\" : 1,\"error_message\" : \"error\" }";
    }

    /**
     * resultJson is pasted in as-is, so it must already be valid JSON for the whole reply to
     * parse.
     */
    public static String convertToSuccessJson(String resultJson){
        return "{  \"result\" : \"success\",  \"json\" :" + resultJson + "}";
    }

    public static void fetchDataModel(String className) {
        Log.d("NCMBHelper", "+++++++++++++++++++++++++ start fetchDataModel");

        NCMBQuery<NCMBObject> query = new NCMBQuery<NCMBObject>(className);
        query.findInBackground(new FindCallback<NCMBObject>() {
            @Override
            public void done(List<NCMBObject> results, NCMBException e) {
                if (e != null) {
                    Log.d("NCMBHelper", "+++++++++++++++++++++++++ error fetchDataModel");
                    fetchResult(convertToErrorJson());
                }else{
                    Log.d("NCMBHelper", "+++++++++++++++++++++++++ result fetchDataModel");
                    // Only the first record is used; an empty result set is reported as an error.
                    if (results.size() != 0) {
                        ArrayList<String> keies = getClassKeies();
                        NCMBObject data = results.get(0);

                        JSONObject json = new JSONObject();
                        for (int i = 0; i < keies.size(); i++){
                            String key = keies.get(i);
                            try {
                                json.put(key, data.getString(key));
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                // A failure on any one key abandons the whole reply, sending the
                                // error JSON instead of a partial object.
                                fetchResult(convertToErrorJson());
                                return;
                            }
                        }
                        Log.d("NCMBHelper", "json : " + json);
                        fetchResult(convertToSuccessJson(json.toString()));
                    } else {
                        Log.e("TAG", "object not found.");
                        fetchResult(convertToErrorJson());
                    }
                }
            }
        });
    }
    public static native void fetchResult(String resultJson);
}
