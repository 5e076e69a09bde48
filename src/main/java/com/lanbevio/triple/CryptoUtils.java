/*
 * Encrypts and decrypts strings with AES in CBC mode. The key is derived by PBKDF2 with HMAC-SHA1,
 * 1536 iterations and 256 bits, from a fixed password and salt, and ciphertext travels as Base64.
 * Both methods derive the same key and use the same fixed IV, so decrypt reverses encrypt.
 */
package com.lanbevio.triple;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    private static String secretPassword;
    private static String salt;
    static {
        secretPassword = "YOUR_SECRET_PASSWORD";
        salt = "YOUR_SALT";
    }
    /**
     * Returns null on any failure, such as bad Base64 or a padding error; ChatClient turns that
     * null into a thrown exception.
     */
    public static String decrypt(String encrypted) {
        try {
            IvParameterSpec IV = new IvParameterSpec(new byte[16]);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1");
            SecretKey tmp = factory.generateSecret(new PBEKeySpec(secretPassword.toCharArray(),
                    salt.getBytes(), 1536, 256));
            SecretKey thekey = new SecretKeySpec(tmp.getEncoded(), "AES");
            // JCA transformation names are case-insensitive, so this matches the cipher encrypt
            // uses.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, thekey, IV);
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)));

        }
        catch (Exception e){
            e.printStackTrace();
            System.out.println("Error while decrypting: "+ e.toString());
        }
        return null;
    }

    /**
     * Returns an empty string on failure; the bytes use the platform's default charset, the same
     * one decrypt uses to rebuild the text.
     */
    public static String encrypt(String data) {
        String encrypted = "";
        try {
            IvParameterSpec IV = new IvParameterSpec(new byte[16]);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1");
            SecretKey tmp = factory.generateSecret(new PBEKeySpec(secretPassword.toCharArray(), salt.getBytes(), 1536, 256));
            SecretKey thekey = new SecretKeySpec(tmp.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, thekey, IV);
            encrypted = Base64.encodeToString(cipher.doFinal(data.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }
}
