package app.media2;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.security.identity.IdentityCredential;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import app.bridge.MessagingServiceRegistry;
import biometric.CryptoObjects;
import biometric.IdentityCryptoObjects;
import biometric.KeySpecHelper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Utility methods for creating a key store backed cipher holder and converting
 * such a holder into a {@link BiometricPrompt.CryptoObject}.
 */
public abstract class BiometricCryptoFactory {

    /**
     * Creates an encrypting AES cipher backed by a new key in the Android key store.
     * @return the wrapped cipher, or {@code null} if the key or the cipher cannot be
     * set up.
     */
    public static MessagingServiceRegistry createCipherHolder() {
        // Any checked failure below returns null. Unchecked exceptions from the key store are not
        // caught.
        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android key store must be loaded, with no stream, before keys can be generated
            // or read.
            keyStore.load(null);
            // Create the key for encryption.
            KeyGenParameterSpec.Builder builder = KeySpecHelper.newBuilder(
                    "androidxBiometric", KeyProperties.PURPOSE_ENCRYPT
                            | KeyProperties.PURPOSE_DECRYPT);
            // The key's permitted block mode and padding must cover the CBC and PKCS7 cipher
            // below, or its init fails.
            KeySpecHelper.setBlockMode(builder);
            KeySpecHelper.setPadding(builder);
            KeyGenerator keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES,
                            "AndroidKeyStore");
            KeySpecHelper.initKeyGenerator(keyGenerator, KeySpecHelper.build(builder));
            // Reusing the fixed alias replaces any key already stored under it.
            keyGenerator.generateKey();
            // Android key store entries take no password, hence null.
            SecretKey key = (SecretKey) keyStore.getKey("androidxBiometric", null);
            // Create an initialized cipher.
            Cipher cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return new MessagingServiceRegistry(cipher);
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchPaddingException | NoSuchAlgorithmException
                | InvalidKeyException | InvalidAlgorithmParameterException
                | NoSuchProviderException e) {
            return null;
        }
    }

    /**
     * Converts a cipher, signature, MAC or identity credential holder into a crypto
     * object for authentication.
     * @param biometricCrypto The holder to convert.
     * @return A {@link BiometricPrompt.CryptoObject}, or {@code null} if the holder is
     * null or holds nothing usable.
     */
    public static BiometricPrompt.CryptoObject toCryptoObject(
            final MessagingServiceRegistry biometricCrypto) {
        // Only the first non-null member is used, checked in the order cipher, signature, MAC,
        // identity credential.
        if (biometricCrypto == null) {
            return null;
        } else if (biometricCrypto.cipher != null) {
            return CryptoObjects.fromCipher((Cipher) biometricCrypto.cipher);
        } else if (biometricCrypto.signature != null) {
            return CryptoObjects.fromSignature((Signature) biometricCrypto.signature);
        } else if (biometricCrypto.mac != null) {
            return CryptoObjects.fromMac((Mac) biometricCrypto.mac);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && biometricCrypto.identityCredential != null) {
            // Identity credentials need API 30. On older versions a holder carrying only one
            // yields null.
            return IdentityCryptoObjects.fromIdentityCredential(
                    (IdentityCredential) biometricCrypto.identityCredential);
        } else {
            return null;
        }
    }
}
