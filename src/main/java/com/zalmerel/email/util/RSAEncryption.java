/*
 * Encrypts a short text with an RSA public key given as PEM text and returns the result as
 * single-line Base64.
 */
package com.zalmerel.email.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAEncryption {

    public static String encryptRSAToString(String text, String pemPublicKey) throws Exception {
        // Once the armor lines and all whitespace are removed, only the Base64 body of the X.509
        // key remains.
        String pem = pemPublicKey
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
        byte[] encoded = Base64.decode(pem, Base64.DEFAULT);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 padding allows at most the key size minus 11 bytes, so a 2048-bit key takes up to
        // 245 UTF-8 bytes.
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
