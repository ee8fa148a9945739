/*
 * Provides MD5 hashing and DES encryption for strings and byte arrays, and turns binary results
 * into text with BytesCodec. Both DES directions derive the key the same way, from the MD5 digest
 * of the password, so text encrypted by encryptDes decrypts with decryptDes only when given the
 * same password. Exceptions are caught inside each method: the byte methods then return null, and
 * encryptDes and decryptDes return an empty string.
 */
package com.meldabex.adv.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CryptoUtils {

    public static String hashString(String value) {
        // A null input yields the empty string instead of a digest.
        String md5 = "";
        if (value != null) {
            md5 = hashBytes(value.getBytes());
        }
        return md5;
    }

    public static String hashBytes(byte[] bytes){
        String result = BytesCodec.encode(md5(bytes));
        return result;
    }

    private static  byte[] md5(byte[] bytes){
        byte[] result = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(bytes);
            // The digest is 16 bytes; if MD5 is unavailable, null is returned.
            result = md5.digest();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * DES
     *
     * @param data     需要加密的内容
     * @param password 密钥
     */
    public static String encryptDes(String data, String password) {
        String result = "";
        try {
            byte[] encryptResult = encryptDesBytes(data, password);
            result = BytesCodec.encode(encryptResult);
        } catch (Exception e) {

        }
        return result;

    }

    /**
     * DES
     *
     * @param data 加密的数据
     * @param key  密钥
     * @return 解密后的数据
     */
    public static String decryptDes(String data, String key) {
        String result = "";
        try {
            byte[] source = BytesCodec.decode(data);
            byte[] decryptResult = decryptBytes(source, key);
            // The platform default charset is used here, matching getBytes() on the encrypting
            // side.
            result = new String(decryptResult);
        } catch (Exception e) {
        }
        return result;

    }

    public static byte[] encryptDesBytes(String data, String password) {
        byte[] encryptResult = null;
        try {
            encryptResult = encryptBytes(data.getBytes(), password);
        } catch (Exception e) {

        }
        return encryptResult;
    }

    public static byte[] encryptBytes(byte[] bytes, String password) {
        byte[] result = null;
        try {
            SecureRandom sr = new SecureRandom();
            //md5
            byte[] passwordMd5=md5(password.getBytes());
            // DESKeySpec reads only the first 8 of the 16 digest bytes, so the key depends on half
            // of the password's MD5.
            DESKeySpec dks = new DESKeySpec(passwordMd5);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);
            // The bare "DES" name takes the provider's default mode and padding, which
            // decryptBytes must match by using the same name.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key, sr);
            result = cipher.doFinal(bytes);
        } catch (Exception e) {
        }
        return result;
    }

    public static byte[] decryptBytes(byte[] data, String password) {
        byte[] result = null;
        try {
            SecureRandom sr = new SecureRandom();
            // Key derivation must stay identical to encryptBytes, or decryption fails and null
            // comes back.
            DESKeySpec dks = new DESKeySpec(md5(password.getBytes()));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);

            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key, sr);

            result = cipher.doFinal(data);
        }catch (Throwable e){

        }
        return result;
    }

}
