/*
 * Encrypts and decrypts short strings with an RSA key pair kept in the Android KeyStore, shared
 * through one lazily built instance. The constructor loads the store and reuses the pair under a
 * fixed alias if a test round trip succeeds; otherwise it deletes that pair, generates a new one
 * and reads it back. Any failure leaves mPair null, after which encrypt and decrypt throw
 * IllegalStateException. Both methods use one shared Cipher under the instance lock.
 */
package com.velnenor.sonymap.utils;

import static com.velnenor.debug.Debug.D;
import static com.velnenor.debug.Debug.DEBUGMODE;
import static com.velnenor.sonymap.utils.GATracker.GAAction.ERROR;
import static com.velnenor.sonymap.utils.GATracker.GACategory.APP;

import android.annotation.SuppressLint;
import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class SimpleKeyStoreHandler {

    private static final String TAG = SimpleKeyStoreHandler.class.getSimpleName();

    private static final String KEY_STORE_PROVIDER = "AndroidKeyStore";
    /**
     * Lookup, deletion and generation all use this single alias, so there is at most one pair.
     */
    private static final String KEY_PAIR_ALIAS = "key_pair";
    private static final String TEST_STRING = "keyVerificationTestString";

    /**
     * Once built, the instance is never replaced: if construction failed, every later call returns
     * the same keyless instance for the rest of the process.
     */
    private static SimpleKeyStoreHandler sInstance;
    private KeyPair mPair;
    /**
     * A single Cipher that each call re-initialises for encrypt or decrypt mode, so it must only
     * be used under the instance lock.
     */
    private Cipher mCipher;
    /**
     * Result of the last successful decrypt, paired with its input in mCachedEncrypted.
     */
    private String mCachedDecrypted;
    private String mCachedEncrypted;

    /**
     * The context is used only by the first call, which builds the instance.
     */
    public static synchronized SimpleKeyStoreHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SimpleKeyStoreHandler(context);
        }
        return sInstance;
    }

    @SuppressLint("GetInstance")
    private SimpleKeyStoreHandler(Context context) {
        KeyStore keyStore;

        try {
            mCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            keyStore = KeyStore.getInstance(KEY_STORE_PROVIDER);
            // The AndroidKeyStore has to be loaded before use; it takes no input stream, hence
            // null.
            keyStore.load(null);
        } catch (GeneralSecurityException | IOException | NullPointerException e) {
            D.logE(getClass(), "Failed to initialize KeyStore and cipher. No need to continue.");
            if (DEBUGMODE) e.printStackTrace();
            return;
        }

        // First try to get existing key pair.
        KeyStore.PrivateKeyEntry privateKeyEntry = null;
        try {
            // Returns null when the alias is absent; an entry of another type fails the cast and
            // is caught below, which also counts as having no key.
            privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_PAIR_ALIAS, null);
        } catch (Exception e) {
            D.logD(getClass(), "Failed to read key pair from KeyStore. Generate new.");
            if (DEBUGMODE) e.printStackTrace();
        }

        if (privateKeyEntry != null) {
            KeyPair keyPair = new KeyPair(privateKeyEntry.getCertificate().getPublicKey(),
                    privateKeyEntry.getPrivateKey());
            try {
                // Verification passes when neither call throws; the decrypted text is not compared
                // with TEST_STRING.
                String encrypted = encryptBase64(mCipher, keyPair, TEST_STRING);
                decryptBase64(mCipher, keyPair, encrypted);
            } catch (GeneralSecurityException e) {
                D.logE(getClass(), "Exception when verifying the old key. Discarding.");
                if (DEBUGMODE) e.printStackTrace();
                GATracker.trackEvent(context, APP, ERROR, "Keypair discarded");
                Crashlytics.log("Keypair discarded");
                Crashlytics.logException(e);
                // Clearing the entry sends the code into the regeneration branch below.
                privateKeyEntry = null;
            }
        }

        if (privateKeyEntry == null) {
            // If existing key pair not available try generate a new one.
            try {
                // An entry that exists but could not be read or verified is removed before a new
                // pair is generated under the same alias.
                if (keyStore.containsAlias(KEY_PAIR_ALIAS)) {
                    D.logW(getClass(), "Key pair found but failed to read. Delete key pair.");
                    keyStore.deleteEntry(KEY_PAIR_ALIAS);
                }
            } catch (KeyStoreException e) {
                D.logD(getClass(), "Failed to remove key pair from KeyStore.");
                if (DEBUGMODE) e.printStackTrace();
            } catch (NullPointerException e) {
                D.logE(getClass(), "NullPointerException when trying to remove old key pair. " +
                        "Do not continue as the KeyStore is probably non functional.");
                if (DEBUGMODE) e.printStackTrace();
                return;
            }

            try {
                // The provider stores the new pair under the alias, and the pair returned by the
                // generator is not used; the entry is read back from the store instead.
                generateKeyPair(context, KEY_PAIR_ALIAS);
            } catch (GeneralSecurityException e) {
                D.logE(getClass(), "Failed to generate new key pair. Return.");
                if (DEBUGMODE) e.printStackTrace();
                return;
            }

            // Read the newly generated key pair back from the KeyStore.
            try {
                privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_PAIR_ALIAS, null);
            } catch (Exception e) {
                D.logE(getClass(), "Failed to read the new key pair from KeyStore. Return.");
                if (DEBUGMODE) e.printStackTrace();
                return;
            }
        }

        // A null entry here leaves mPair null, so encrypt and decrypt will throw.
        if (privateKeyEntry != null) {
            mPair = new KeyPair(privateKeyEntry.getCertificate().getPublicKey(),
                    privateKeyEntry.getPrivateKey());
        }
    }

    /**
     * Encrypt a given string and return the encrypted string as a base64 string.
     * @param string String to encrypt.
     * @return Encrypted string as base64 string.
     */
    public String encrypt(String string) {
        // The fields are written only in the constructor, so this check does not need the lock.
        if (mCipher == null || mPair == null) {
            throw new IllegalStateException("Key not available");
        }
        synchronized (this) {
            try {
                return encryptBase64(mCipher, mPair, string);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Failed to encrypt ", e);
            }
        }
    }

    /**
     * Decrypt a given string encrypted by {@link SimpleKeyStoreHandler#encrypt(String)}.
     * @param encryptedString a string encrypted by {@link SimpleKeyStoreHandler#encrypt(String)}
     * @return decrypted string
     * @throws DecryptFailedException
     * @see SimpleKeyStoreHandler#encrypt(String)
     */
    public String decrypt(String encryptedString) throws DecryptFailedException {
        if (mCipher == null || mPair == null) {
            D.logE(getClass(), "Key not available");
            throw new IllegalStateException("Key not available");
        }
        synchronized (this) {
            // Cache the last result to avoid decrypting the same string repeatedly.
            try {
                // Example: decrypt("A") runs the cipher, a second decrypt("A") returns the cached
                // text, and decrypt("B") replaces the cache. TextUtils.equals treats two nulls as
                // equal, so decrypt(null) before any success returns null without decrypting.
                if (!TextUtils.equals(encryptedString, mCachedEncrypted)) {
                    mCachedDecrypted = decryptBase64(mCipher, mPair, encryptedString);
                    // The input is recorded only after decryption succeeds, so a failure leaves
                    // the previous cached pair intact.
                    mCachedEncrypted = encryptedString;
                }
                return mCachedDecrypted;
            } catch (GeneralSecurityException e) {
                throw new DecryptFailedException("Failed to decrypt", e);
            }
        }
    }

    public static class DecryptFailedException extends Exception {
        public DecryptFailedException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    private void generateKeyPair(Context context, String alias) throws GeneralSecurityException {
        // The certificate is valid from now until 100 years from now.
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        end.add(Calendar.YEAR, 100);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        // Asking the AndroidKeyStore provider for the generator is what makes the pair be stored
        // in the key store.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA",
                KEY_STORE_PROVIDER);
        gen.initialize(spec);
        gen.generateKeyPair();
    }

    private static String encryptBase64(Cipher cipher, KeyPair keyPair, String unencrypted) throws GeneralSecurityException {
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
        // PKCS#1 v1.5 padding limits the plaintext to the key's modulus length minus 11 bytes.
        // Base64.DEFAULT inserts line breaks, which Base64.decode with DEFAULT accepts when
        // decrypting.
        return Base64.encodeToString(cipher.doFinal(unencrypted.getBytes(Charset.defaultCharset())), Base64.DEFAULT);
    }

    private static String decryptBase64(Cipher cipher, KeyPair keyPair, String encrypted) throws GeneralSecurityException {
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        byte[] encryptedByteArray = Base64.decode(encrypted, Base64.DEFAULT);
        byte[] byteArray = cipher.doFinal(encryptedByteArray);
        // The default charset is used here and when encrypting, so text round-trips only while
        // that charset stays the same.
        return new String(byteArray, Charset.defaultCharset());
    }
}
