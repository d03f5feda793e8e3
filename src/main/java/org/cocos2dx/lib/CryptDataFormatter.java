/*
 * Wraps ciphertext and its IV as a JSON object with the keys EncryptedData and
 * InitializationVector, in either direction. The two-argument constructor builds the JSON text,
 * and the one-argument constructor parses that text back into the two fields. A JSON error is only
 * printed, so the affected fields stay null.
 */
package org.cocos2dx.lib;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CryptDataFormatter {

    private String mIv;
    private String mEncryptedData;
    private String mRawData;
    private final static String KEY_FOR_ENCRYPTEDDATA = "EncryptedData";
    private final static String KEY_FOR_IV = "InitializationVector";
    /**
     * Uses Cocos2dxPurchase's name, so these logs share that tag.
     */
    public final static String TAG = Cocos2dxPurchase.class.getSimpleName();

    public CryptDataFormatter(String encrptedData, String iv) {
        mEncryptedData = encrptedData;
        mIv = iv;
        try {
            formatToJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public CryptDataFormatter(String rawData) {
        mRawData = rawData;
        try {
            parseJsonFormat();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static CryptDataFormatter cryptDataWithJsonFormat(String encrptedData, String iv) {
        return new CryptDataFormatter(encrptedData, iv);
    }

    public static CryptDataFormatter parseDataWithJsonFormat(String rawData) {
        return new CryptDataFormatter(rawData);
    }

    public void parseJsonFormat() throws JSONException {
        JSONObject jsonObject = new JSONObject(mRawData);
        // getString throws when a key is missing; the constructor catches that, leaving this field
        // and any later one null.
        mEncryptedData = jsonObject.getString(KEY_FOR_ENCRYPTEDDATA);
        mIv = jsonObject.getString(KEY_FOR_IV);
    }

    public void formatToJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_FOR_ENCRYPTEDDATA, mEncryptedData);
        jsonObject.put(KEY_FOR_IV, mIv);

        Log.d(TAG, jsonObject.toString(4));
        // Indented by four spaces; the whitespace does not affect parsing in parseJsonFormat.
        mRawData = jsonObject.toString(4);
    }

    public String getIv() {
        return mIv;
    }

    public String getEncryptedData() {
        return mEncryptedData;
    }

    public String getRawData() {
        return mRawData;
    }
}
