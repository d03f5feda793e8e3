/*
 * Exercises ReceiptStore's static methods under Robolectric with Purchase objects built from
 * hand-made purchase JSON, and Cryptor on its own. setUp builds an AppActivity and then loads what
 * is stored. A test sets sReceipts to null before loadReceipt to show that a receipt came back
 * from shared preferences and not from memory.
 */
package org.cocos2dx.lib;

import android.content.Context;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.util.Purchase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The receipt store's rules: encrypted persistence, one entry per order id, removal.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptStoreTest {

    @Before
    public void setUp() {
        Robolectric.buildActivity(AppActivity.class).setup();
        ReceiptStore.loadReceipt();
    }

    /**
     * The token is t- followed by the order id, so a reload can be checked against it; the
     * signature is a fixed sig.
     */
    private static Purchase purchase(String orderId, String sku) throws Exception {
        return new Purchase("inapp", "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"t-" + orderId + "\"}", "sig");
    }

    @Test
    public void receiptsSurviveReloadAndAreStoredEncrypted() throws Exception {
        ReceiptStore.saveReceipt(purchase("GPA.1111-2222", "coin100"));
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences(ReceiptStoreConfiguration.PREFERRENCES_FILE_NAME, Context.MODE_PRIVATE)
                .getString(ReceiptStoreConfiguration.SAVED_FILE_KEY, "");
        // The saved text has an InitializationVector field but not the order id, so the receipts
        // are encrypted before they are written.
        assertTrue(stored.contains("InitializationVector"));
        assertFalse(stored.contains("GPA.1111-2222"));

        ReceiptStore.sReceipts = null;
        assertTrue(ReceiptStore.loadReceipt());
        Purchase reloaded = ReceiptStore.getReceipt("GPA.1111-2222");
        assertEquals("coin100", reloaded.getSku());
        assertEquals("t-GPA.1111-2222", reloaded.getToken());
    }

    @Test
    public void aRepeatedOrderIdIsStoredOnceAndRemoveTakesItOut() throws Exception {
        ReceiptStore.saveReceipt(purchase("GPA.1", "coin100"));
        // Saving GPA.1 twice keeps one entry, so three saves give two receipts.
        ReceiptStore.saveReceipt(purchase("GPA.1", "coin100"));
        ReceiptStore.saveReceipt(purchase("GPA.2", "noads"));
        assertEquals(2, ReceiptStore.getAllReceipt().size());

        assertTrue(ReceiptStore.removeReceipt("GPA.1"));
        // A second remove finds nothing and gives false.
        assertFalse(ReceiptStore.removeReceipt("GPA.1"));
        assertNull(ReceiptStore.getReceipt("GPA.1"));
        assertNotNull(ReceiptStore.getReceipt("GPA.2"));
    }

    @Test
    public void decryptingWithAnotherKeyGivesNull() {
        byte[] encrypted = Cryptor.encrypt("[{\"orderId\":\"GPA.1\"}]".getBytes(), ReceiptStoreConfiguration.CRYPT_KEY, "abcdefghijklmnop");
        assertEquals("[{\"orderId\":\"GPA.1\"}]", new String(Cryptor.decrypt(encrypted, ReceiptStoreConfiguration.CRYPT_KEY, "abcdefghijklmnop")));
        // Decrypting with another key gives null, not wrong text or an exception.
        assertNull(Cryptor.decrypt(encrypted, "ANOTHER_KEY", "abcdefghijklmnop"));
    }
}
