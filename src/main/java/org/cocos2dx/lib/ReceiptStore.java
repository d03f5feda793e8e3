/*
 * Keeps purchase receipts in a static in-memory list and persists the whole list to
 * SharedPreferences. Saving turns the list into a JSON array, encrypts it with Cryptor under
 * CRYPT_KEY and a fresh random IV, base64-encodes it, and wraps the ciphertext and IV with
 * CryptDataFormatter; loading reverses those steps. loadReceipt must run before saveReceipt,
 * getReceipt or removeReceipt, because those iterate sReceipts, which starts null. Receipts are
 * matched by order ID.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.util.Purchase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptStore {

    public final static String TAG = Cocos2dxPurchase.class.getSimpleName();
    /**
     * Null until loadReceipt runs. getAllReceipt hands out this same list, so callers' changes
     * reach it directly.
     */
    static ArrayList<Purchase> sReceipts = null;
    private static final SecureRandom sRandom = new SecureRandom();

    public static JSONArray convetToJson(List<Purchase> list) {
        JSONArray jsonData = new JSONArray();

        int size = list.size();

        for (int i = 0; i < size; i++) {
            try {
                // Each element is parsed from its toString text; one that is not valid JSON is
                // skipped after its stack trace is printed.
                JSONObject jsonObject = new JSONObject(list.get(i).toString());
                jsonData.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonData;
    }

    public static ArrayList<Purchase> convetToList(JSONArray jsonData) {
        ArrayList<Purchase> list = new ArrayList<Purchase>();

        try {
            int size = jsonData.length();
            for (int i = 0; i < size; i++) {
                JSONObject receiptJson = jsonData.getJSONObject(i);
                // Needs the keys itemType, originalJson and signature. A missing key throws and
                // ends the loop, so only the elements before the bad one are returned.
                Purchase purchase = new Purchase(receiptJson.getString("itemType"), receiptJson.getString("originalJson"), receiptJson.getString("signature"));
                list.add(purchase);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static boolean loadReceipt() {
        //Fileの読み込み
        boolean result = true;
        String rawData = readFile(ReceiptStoreConfiguration.SAVED_FILE_KEY); //暗号化されたデータを読み込む
        // readFile returns an empty string when nothing is stored; that starts an empty list and
        // counts as success. A JSON parse failure returns false and leaves sReceipts as it was.
        if (!rawData.equals("")) {
            try {
                CryptDataFormatter cryptData = CryptDataFormatter.parseDataWithJsonFormat(rawData);
                //base64でデコードして、暗号化されたデータを抽出
                byte[] encryptedBytes = Base64.decode(cryptData.getEncryptedData(), Base64.DEFAULT);
                //暗号化されたデータを復号化
                byte[] decryptedBytes = Cryptor.decrypt(encryptedBytes, ReceiptStoreConfiguration.CRYPT_KEY, cryptData.getIv());
                //復号化された文字をjsonFormatに変換
                JSONArray array = new JSONArray(new String(decryptedBytes));
                sReceipts = convetToList(array);
                Log.d(TAG, "loadReceipt " + array.toString(4));

            } catch (JSONException e) {
                e.printStackTrace();
                result = false;
            }
        } else {
            sReceipts = new ArrayList<Purchase>();
        }
        return result;
    }

    public static void saveReceipt(Purchase purchase) {
        try {
            // If the order ID is already stored, nothing is written; for example, saving the same
            // purchase twice stores it once.
            Purchase alreadyExistPurchase = getReceipt(purchase.getOrderId());
            if (alreadyExistPurchase == null) {
                sReceipts.add(purchase);
                Log.d(TAG, "saveReceipt " + convetToJson(sReceipts).toString(4));
                // The whole list is encrypted again for every new receipt, each time with a new IV
                // that is stored beside the ciphertext.
                String rawString = convetToJson(sReceipts).toString(4);//データ
                String iv = randomIv();//iv
                String encrpted = Base64.encodeToString(Cryptor.encrypt(rawString.getBytes(), ReceiptStoreConfiguration.CRYPT_KEY, iv), Base64.DEFAULT);
                savetFile(ReceiptStoreConfiguration.SAVED_FILE_KEY, CryptDataFormatter.cryptDataWithJsonFormat(encrpted, iv).getRawData());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search that returns the first receipt whose order ID equals receiptID, or null.
     */
    public static Purchase getReceipt(String receiptID) throws JSONException {

        Log.d(TAG, "[ getReceipt ]");
        Log.d(TAG, "Search same reciptID : " + receiptID);

        for (Purchase receipt : sReceipts) {

            String orderID = receipt.getOrderId();

            if (receiptID.equals(orderID)) {
                Log.d(TAG, "Same order id founded : " + receipt.getOrderId());
                return receipt;
            }
        }
        Log.d(TAG, "Same order id not found!");
        return null;
    }

    public static ArrayList<Purchase> getAllReceipt() throws JSONException {
        return sReceipts;
    }

    /**
     * Removes the first match from memory only; the stored copy keeps it until a later saveReceipt
     * rewrites the entry. Returning inside the loop ends the iteration right after the removal.
     */
    public static boolean removeReceipt(String receiptID) {

        Log.d(TAG, "[ removeReceipt ]");
        Log.d(TAG, "Search same receiptID : " + receiptID);

        for (Purchase receipt : sReceipts) {
            Log.d(TAG, "search same receiptid : " + receipt.toString());
            String orderID = receipt.getOrderId();

            if (receiptID.equals(orderID)) {
                Log.d(TAG, "Same order id founded : " + receipt.getOrderId());
                Log.d(TAG, "Remove Receipt" + receipt.toString());
                return sReceipts.remove(receipt);
            }
        }

        return false;
    }

    public static boolean savetFile(String key, String text) {
        Context context = Cocos2dxActivity.getContext();
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(ReceiptStoreConfiguration.PREFERRENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, text);
        Log.d(TAG, "[SaveFile] \n" + "key :" + key + "\n" + "data :" + text);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }


    public static String readFile(String fileKey) {
        Context context = Cocos2dxActivity.getContext();
        // Same preferences file and mode as savetFile; a missing key yields an empty string.
        SharedPreferences pref = context.getSharedPreferences(ReceiptStoreConfiguration.PREFERRENCES_FILE_NAME, Context.MODE_PRIVATE);
        String targetString = pref.getString(fileKey, "");
        Log.d(TAG, "[ReadFile] \n" + "key :" + fileKey + "\n" + "data :" + targetString);
        return targetString;
    }

    private static String randomIv() {
        // 12 random bytes encode to exactly 16 base64 characters (12 / 3 × 4), and NO_WRAP adds no
        // newline. Cryptor therefore uses the IV without padding or cutting it.
        byte[] bytes = new byte[12];
        sRandom.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Formats the current time with the device's default time zone and locale.
     */
    public static String timeStamp() {
        //現在の日時を取得
        Timestamp datetime = new Timestamp(System.currentTimeMillis());
        // 表示形式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // フォーマットを適用
        String dateTimeStr = dateFormat.format(datetime);
        return dateTimeStr;
    }

}
