package com.norberen.android.mobile.sdk.library;

import android.annotation.SuppressLint;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Handles all storage encryption tasks.
 */
class EncryptionHandler {

    /**
     * AES-256 CBC storage encryption with a key held in the Android keystore under a fixed alias.
     * Each output is Base64 of a 16-byte IV followed by the cipher text.
     */
    private static final String TAG = "EncryptionHandler";
    /**
     * This runs during class initialisation. getKey() reads only compile-time constants and does
     * not use random, which is still unassigned at this point.
     */
    private static SecretKey currentKey = EncryptionHandler.getKey();

    private static final String KEYSTORE_NAME = "AndroidKeyStore";
    private static final String KEY_ALIAS = "MFAppSdkKey";
    private static SecureRandom random = new SecureRandom();
    private static final int IV_BYTE_SIZE = 16;

    /**
     * Default constructor.
     */
    private EncryptionHandler() {

        // Empty private constructor to prevent class from being instantiated or subclassed.
    }

    /**
     * Returns the current key.
     *
     * @return an AES key.
     */
    public static SecretKey getKey() {

        // The key is cached in memory. While it stays null, every call tries the keystore again.
        if (null == EncryptionHandler.currentKey) {

            try {

                @SuppressWarnings("PMD.PrematureDeclaration") KeyStore keyStore = KeyStore.getInstance(EncryptionHandler.KEYSTORE_NAME);
                keyStore.load(null);

                // Only if no entry exists under the alias is a new key generated and stored there.
                // If loading fails, null is returned.
                EncryptionHandler.currentKey = (SecretKey) keyStore.getKey(EncryptionHandler.KEY_ALIAS, null);

                if (null == EncryptionHandler.currentKey) {

                    EncryptionHandler.currentKey = EncryptionHandler.generateKey();
                }

            } catch (KeyStoreException | NoSuchAlgorithmException | IOException | UnrecoverableKeyException | CertificateException e) {

                Log.e(TAG, ".getKey(): Key load exception.", e);
            }
        }

        return EncryptionHandler.currentKey;
    }

    /**
     * Rolls a new key into use.
     *
     * @param key the new key.
     * @return the previous key.
     */
    public static SecretKey rollKey(SecretKey key) {

        // This swaps only the in-memory key and leaves the keystore entry unchanged. The previous
        // key may be null.
        SecretKey previousKey = EncryptionHandler.currentKey;
        EncryptionHandler.currentKey = key;

        return previousKey;
    }

    /**
     * Generates a new key for AES encryption.
     *
     * @return an AES key.
     */
    @SuppressLint("NewApi")
    public static SecretKey generateKey() {

        SecretKey key = null;

        try {

            @SuppressWarnings("PMD.PrematureDeclaration") KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, EncryptionHandler.KEYSTORE_NAME);

            // A random-encryption requirement is switched off because encrypt() supplies its own
            // IV. With the requirement on, the keystore rejects a caller-supplied IV.
            @SuppressWarnings("PMD.PrematureDeclaration") KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(EncryptionHandler.KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).
                    setBlockModes(KeyProperties.BLOCK_MODE_CBC).
                    setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).
                    setKeySize(256).
                    setRandomizedEncryptionRequired(false).
                    build();

            keyGen.init(keySpec);

            key = keyGen.generateKey();

        } catch (NoSuchProviderException | InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {

            Log.e(TAG, ".generateKey(): Key generation exception.", e);
        }

        return key;
    }

    /**
     * Encrypts a string using a given key.
     *
     * @param key       the key.
     * @param plaintext the content to be encrypted.
     * @return the encrypted string.
     */
    @SuppressLint("NewApi")
    public static String encrypt(SecretKey key, String plaintext) {

        @SuppressWarnings("PMD.ArrayIsStoredDirectly")
        String result = null;

        // A null input returns null. An empty input is returned unencrypted as an empty string.
        if (null != plaintext) {

            if (plaintext.isEmpty()) {

                result = plaintext;
            } else {

                try {

                    // A random IV is generated per encryption and prepended to the cipher text.
                    byte[] randBytes = new byte[IV_BYTE_SIZE];
                    random.nextBytes(randBytes);

                    IvParameterSpec iv = new IvParameterSpec(randBytes);

                    @SuppressWarnings("PMD.PrematureDeclaration") Cipher c = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);

                    c.init(Cipher.ENCRYPT_MODE, key, iv);
                    @SuppressWarnings("PMD.PrematureDeclaration") byte[] arCipherText = c.doFinal(plaintext.getBytes("UTF-8"));
                    @SuppressWarnings("PMD.PrematureDeclaration") byte[] arIVBytes = iv.getIV();
                    @SuppressWarnings("PMD.PrematureDeclaration") byte[] arCombinedCipherText = new byte[arIVBytes.length + arCipherText.length];
                    System.arraycopy(arIVBytes, 0, arCombinedCipherText, 0, arIVBytes.length);
                    System.arraycopy(arCipherText, 0, arCombinedCipherText, arIVBytes.length, arCipherText.length);

                    // As an example, 5 bytes of UTF-8 pad to 16 bytes, which with the 16-byte IV
                    // makes 32 bytes and 44 Base64 characters. 16 bytes of input pad to 32,
                    // because PKCS7 adds a full block, giving 48 bytes. DEFAULT also adds line
                    // breaks, which Base64.decode accepts.
                    result = Base64.encodeToString(arCombinedCipherText, Base64.DEFAULT);

                } catch (InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException |
                         BadPaddingException | NoSuchAlgorithmException | UnsupportedEncodingException |
                         InvalidAlgorithmParameterException | NullPointerException e) {

                    // On any failure the error is logged and null is returned.
                    Log.e(TAG, "Encryption exception.", e);
                }
            }
        }

        return result;
    }

    /**
     * Decrypts a string using a given key.
     *
     * @param key  the key.
     * @param text the content to be decrypted.
     * @return the decrypted string.
     */
    public static String decrypt(SecretKey key, String text) {

        @SuppressWarnings("PMD.ArrayIsStoredDirectly") String result = null;

        try {

            // The input is the Base64 text produced by encrypt(), so its UTF-8 bytes go straight
            // into the Base64 decoder.
            result = decrypt(key, text.getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {

            Log.e(TAG, "Decryption exception.", e);
        }
        return result;
    }

    /**
     * Decrypts a string using a given key.
     *
     * @param key  the key.
     * @param text the content to be decrypted.
     * @return the decrypted string.
     */
    @SuppressWarnings("PMD.ConfusingTernary")
    @SuppressLint("NewApi")
    public static String decrypt(SecretKey key, byte[] text) {

        String result = null;

        // Null or empty input gives null without attempting decryption.
        if ((null != text) && (0 != text.length)) {

            try {

                byte[] arDecodedCipherText = Base64.decode(text, Base64.DEFAULT);

                // The IV is stored in front of the cipher text.
                @SuppressWarnings("PMD.PrematureDeclaration") byte[] arIVBytes = new byte[IV_BYTE_SIZE];
                // The cipher text is whatever remains after the first 16 bytes.
                @SuppressWarnings("PMD.PrematureDeclaration") byte[] arCipherTextWithoutIV = new byte[arDecodedCipherText.length - arIVBytes.length];

                System.arraycopy(arDecodedCipherText, 0, arIVBytes, 0, arIVBytes.length);
                System.arraycopy(arDecodedCipherText, arIVBytes.length, arCipherTextWithoutIV, 0, arCipherTextWithoutIV.length);

                IvParameterSpec iv = new IvParameterSpec(arIVBytes);

                Cipher c = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                c.init(Cipher.DECRYPT_MODE, key, iv);
                byte[] arPlainText = c.doFinal(arCipherTextWithoutIV);
                result = new String(arPlainText, "UTF-8");

            } catch (InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException |
                     BadPaddingException | NoSuchAlgorithmException | UnsupportedEncodingException |
                     InvalidAlgorithmParameterException | NullPointerException |
                     IllegalArgumentException | NegativeArraySizeException e) {

                // A wrong key or damaged data (not Base64, or shorter than the IV) is logged here,
                // and null is returned.
                Log.e(TAG, "Decryption exception.", e);
            }
        }
        return result;
    }
}
