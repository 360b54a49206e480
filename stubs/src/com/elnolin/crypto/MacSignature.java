/*
 * Stand-in for the maker's crypto module (com.elnolin.crypto.MacSignature): signs a text with
 * HMAC-SHA1 and returns it Base64-encoded, as the MQTT broker's password scheme expects.
 */
package com.elnolin.crypto;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MacSignature {
    private static final String ALGORITHM = "HmacSHA1";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private MacSignature() {
    }

    /** Base64 (no line wrap) of HmacSHA1 over the UTF-8 text, keyed with the UTF-8 secret. */
    public static String macSignature(String text, String secretKey) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(secretKey.getBytes(UTF_8), ALGORITHM));
        byte[] signature = mac.doFinal(text.getBytes(UTF_8));
        return Base64.encodeToString(signature, Base64.NO_WRAP);
    }
}
