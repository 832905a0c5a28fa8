/*
 * Encrypts with a public key and decrypts with a private key by splitting the data into chunks
 * sized from the key. It runs one doFinal per chunk and joins the outputs in order.
 */
package com.cybelio.tqccloud.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 v1.5 padding, block by block, so data longer than one block can be handled.
 * Keys are Base64 strings: X.509 for public keys, PKCS#8 for private keys.
 */
public class RSAUtils {
    private static final String CIPHER = "RSA/ECB/PKCS1Padding";

    public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
        Key key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        return doFinal(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] decryptByPrivateKey(byte[] data, String privateKey) throws Exception {
        Key key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
        return doFinal(Cipher.DECRYPT_MODE, key, data);
    }

    // A block is the key size in bytes; PKCS#1 padding takes 11 bytes of each plaintext block.
    private static byte[] doFinal(int mode, Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, key);
        // Key size in bytes: a 2048-bit modulus gives 256, so encryption takes 245-byte chunks and
        // decryption 256-byte ones. For example, 600 bytes of plaintext split into 245, 245 and
        // 110 and give 768 bytes of ciphertext.
        int keyBytes = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
        int block = mode == Cipher.ENCRYPT_MODE ? keyBytes - 11 : keyBytes;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Empty input skips the loop and returns an empty array; for decryption the input length
        // must be a multiple of the key size.
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        return out.toByteArray();
    }
}
