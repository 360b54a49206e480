/*
 * Decrypts Base64 text that was encrypted with DES and PKCS5 padding. The key spec is built once,
 * and each decrypt call creates a fresh key and cipher. Failures are printed and become null.
 */
package com.ralsalor.mobile.network.httpdns.data;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/** Des decryption in CBC mode,
 *  the key bytes are also used as the iv parameters.
 *
 */
public class Des {

    private DESKeySpec desKeySpec;
    private IvParameterSpec ivSpec;

    public Des(String key) {
        try {
            // Uses the platform default charset, and DESKeySpec takes the first eight bytes; fewer
            // bytes make it throw, which leaves both specs null, so every decrypt then returns
            // null.
            byte[] datas = key.getBytes();
            desKeySpec = new DESKeySpec(datas);
            ivSpec = new IvParameterSpec(datas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] decrypt(byte[] src) {
        byte[] decryptedData = null;
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            decryptedData = cipher.doFinal(src);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedData;
    }

    public static String decrypt(String s, String key) throws IllegalArgumentException {
        Des des = new Des(key);
        // Invalid Base64 throws IllegalArgumentException to the caller.
        byte[] bytes = des.decrypt(Base64.decode(s, Base64.DEFAULT));
        return bytes == null ? null : new String(bytes);
    }
}
