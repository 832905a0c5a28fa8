/*
 * AES helpers that turn text into Base64 ciphertext and back with the same key string; both print
 * the exception and return null instead of throwing when any step fails.
 */
package com.cybelio.tqccloud.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {
    /**
     * ECB with PKCS5 padding uses no IV, so the key string alone is enough to decrypt.
     */
    private static final String CipherMode = "AES/ECB/PKCS5Padding";
    // 解密
    public static String decryptAES(String key, String data) {
        try {
            byte[] encrypted = Base64.decode(data.getBytes(), Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(CipherMode);
            // key.getBytes() must yield 16, 24 or 32 bytes, or init throws and the method returns
            // null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
            byte[] doFinal = cipher.doFinal(encrypted);
            return new String(doFinal, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }
    //加密
    public static String encryptAES(String key, String data) {
        try {
            Cipher cipher = Cipher.getInstance(CipherMode);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
            // Plaintext is encoded with the default charset, while decryptAES decodes as UTF-8; on
            // Android the default charset is UTF-8.
            byte[] encrypted = cipher.doFinal(data.getBytes());
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
