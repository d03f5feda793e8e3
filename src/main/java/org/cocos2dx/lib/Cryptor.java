/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. truncateOrFill forces
 * the key and IV strings to 16 characters that fit in 16 UTF-8 bytes. Any cryptographic exception
 * is printed and the method returns null, so callers must expect null.
 */
package org.cocos2dx.lib;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptor {

    public static byte[] encrypt(byte[] rawText, String cryptKey, String iv) {
        return prosess(Cipher.ENCRYPT_MODE, rawText, cryptKey, iv);
    }

    public static byte[] decrypt(byte[] encryptedData, String cryptKey, String iv) {
        return prosess(Cipher.DECRYPT_MODE, encryptedData, cryptKey, iv);
    }

    public static byte[] prosess(int mode, byte[] data, String cryptKey, String iv) {

        byte[]	ret = null;

        try {
            // Example: the key "abc" gets sixteen '&' appended (19 chars), and truncate keeps the
            // first 16, giving "abc" followed by thirteen '&'.
            String truncatecryptKey = truncateOrFill(cryptKey, "UTF-8", 16, "&");
            String truncateIv = truncateOrFill(iv, "UTF-8", 16, "&");


            // getBytes uses the platform default charset, while the 16-byte limit was checked
            // against UTF-8. For ASCII input both give 16 bytes, the size that an AES-128 key and
            // a CBC IV need.
            SecretKeySpec key = new SecretKeySpec(truncatecryptKey.getBytes(), "AES");
            IvParameterSpec param = new IvParameterSpec(truncateIv.getBytes());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, param);
            ret = cipher.doFinal(data);


        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Pads only strings shorter than byteCount chars, adding byteCount copies of addString's first
     * char. The text handed to truncate therefore always has at least byteCount chars. addString
     * must not be empty.
     */
    public static String truncateOrFill(String in, String encodeName, int byteCount, String addString) {
        if (in == null) throw new IllegalArgumentException();
        String out = "";
        if (in.length() < byteCount) {
            char[] addChars = new char[byteCount];
            Arrays.fill(addChars, addString.charAt(0));
            out = in + String.valueOf(addChars);
        } else {
            out = in;
        }
        return truncate(out, encodeName, byteCount);
    }

    /**
     * Returns the longest prefix of in whose encoding fits in byteCount bytes. A string short
     * enough that even the worst-case bytes per char fit is returned untouched. Any other string
     * is encoded into a byteCount-sized buffer, and encoding stops before the first char that
     * would not fit.
     */
    public static String truncate(String in, String encodeName, int byteCount) {
        String out = "";

        if (in == null) throw new IllegalArgumentException();
        if (encodeName == null) throw new IllegalArgumentException();

        Charset charset = Charset.forName(encodeName);
        CharsetEncoder charsetEncoder = charset.newEncoder();

        //バイト数を超えていそうな場合のみ
        if (charsetEncoder.maxBytesPerChar() * in.length() <= byteCount) {
            out = in;
        } else {
            CharBuffer inCharBuffer = CharBuffer.wrap(in);
            ByteBuffer outBuffer = ByteBuffer.allocate(byteCount);

            charsetEncoder.reset();

            if (inCharBuffer.hasRemaining()) charsetEncoder.encode(inCharBuffer, outBuffer, true);

            CoderResult coderResult;
            do {
                outBuffer.clear();
                coderResult = charsetEncoder.flush(outBuffer);
            } while (CoderResult.OVERFLOW == coderResult);
            // After encode, the char buffer's position marks how many chars were consumed. flip
            // makes that count the limit, so toString returns exactly the prefix that was encoded.
            inCharBuffer.flip();
            out = inCharBuffer.toString();
        }
        return out;
    }
}
