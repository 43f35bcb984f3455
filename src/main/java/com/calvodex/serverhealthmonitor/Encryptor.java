/*
 * Turns a password into a self-contained Base64 token and back again. encrypte draws a fresh salt
 * and IV, derives the key through key(salt), and packs salt, IV and cipher text into one array.
 * decrypt splits that same layout and re-derives the key from the salt stored in the token. The
 * enum holds no mutable state, and each call builds its own Cipher and SecretKeyFactory.
 */
package com.calvodex.serverhealthmonitor;

import android.util.Base64;

import com.calvodex.serverhealthmonitor.utils.MEConstants;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored server passwords with AES-CBC under a key derived by PBKDF2 from the app's
 * name and a random salt. The result is Base64 of salt, IV and cipher text.
 */
public enum Encryptor {
    INSTANCE;

    /**
     * Salt and IV are 16 bytes each, so the cipher text always starts at byte 32 of the decoded
     * token. Changing either length makes tokens written earlier unreadable.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 16;
    /**
     * PBKDF2 round count, which encrypte and decrypt must share. Every call pays it once, because
     * the key is derived again for each token.
     */
    private static final int ITERATIONS = 10000;

    /**
     * Salt and IV are random per call, so the same input gives a different token each time. PKCS5
     * padding always adds 1 to 16 bytes: a 5-byte UTF-8 password becomes 16 bytes of cipher text,
     * a 48-byte array and 64 Base64 characters, while a 16-byte one becomes 32 bytes of cipher
     * text and 88 characters. key() runs before the try, so its checked exceptions propagate as
     * declared instead of being wrapped.
     */
    public String encrypte(String plainText) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);
        SecretKey key = key(salt);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[SALT_LENGTH + IV_LENGTH + cipherText.length];
            System.arraycopy(salt, 0, out, 0, SALT_LENGTH);
            System.arraycopy(iv, 0, out, SALT_LENGTH, IV_LENGTH);
            System.arraycopy(cipherText, 0, out, SALT_LENGTH + IV_LENGTH, cipherText.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Failures in setting up the cipher or in encrypting become unchecked, so callers only
            // handle the key-derivation exceptions in the signature.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Expects exactly encrypte's layout: salt at bytes 0–15, IV at 16–31 and cipher text after
     * that. Invalid Base64, or a token of 16 to 31 bytes, raises IllegalArgumentException, because
     * IvParameterSpec rejects too few IV bytes. A wrong key or altered bytes normally fail the
     * padding check. Both kinds of failure surface as IllegalStateException.
     */
    public String decrypt(String encrypted) {
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            byte[] salt = new byte[SALT_LENGTH];
            System.arraycopy(in, 0, salt, 0, SALT_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key(salt), new IvParameterSpec(in, SALT_LENGTH, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, SALT_LENGTH + IV_LENGTH, in.length - SALT_LENGTH - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Stored password cannot be decrypted", e);
        }
    }

    private static SecretKey key(byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The PBKDF2 password is the constant app name, so only the salt varies the key from token
        // to token. The 256 is the key length in bits, which gives an AES-256 key.
        PBEKeySpec spec = new PBEKeySpec(MEConstants.APP_NAME.toCharArray(), salt, ITERATIONS, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
