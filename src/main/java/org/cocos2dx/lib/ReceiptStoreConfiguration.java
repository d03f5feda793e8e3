/*
 * Names the preferences file and the entry that hold the encrypted receipts, and the key string
 * that Cryptor uses.
 */
package org.cocos2dx.lib;

public class ReceiptStoreConfiguration {

    public static final String PREFERRENCES_FILE_NAME = "PrefrencesFile";
    public static final String SAVED_FILE_KEY = "ReceiptStore.receipts";
    public static final String CRYPT_KEY = "CRYPT_KEY_PLACEHOLDER";
}
