/*
 * Encrypts API keys with AES-GCM under one key held in the Android Keystore, creates that key when
 * none is found, and packs the IV and ciphertext into a string through Envelope. The profile id is
 * fed as additional authenticated data on both sides, so an envelope decrypts only under the
 * profile id it was sealed with. Failures in either direction surface as VaultException carrying a
 * message meant for the user.
 */
package net.dorranex.android.store;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import net.dorranex.android.core.Envelope;

/**
 * AES-256-GCM over an Android Keystore key.
 * Binds each envelope to its profile-id AAD.
 */
public final class KeyVault {
    private static final String ALIAS = "net.dorranex.android.gateway.v1";
    private static final String TRANSFORM = "AES/GCM/NoPadding";
    private static final String PROVIDER = "AndroidKeyStore";
    private static final int TAG_BITS = 128;

    /**
     * Returns the stored secret key when the alias holds a secret-key entry; otherwise it
     * generates a 256-bit GCM key under the alias, after which envelopes sealed by any earlier key
     * no longer decrypt.
     */
    private SecretKey key() throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance(PROVIDER);
        // An AndroidKeyStore instance must be loaded before it can be queried; null means no load
        // parameters.
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            KeyStore.Entry entry = ks.getEntry(ALIAS, null);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
        }
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return gen.generateKey();
    }

    public String encrypt(String profileId, String apiKey) throws VaultException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORM);
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // The AAD must be added before doFinal; it is authenticated but not stored in the
            // envelope.
            cipher.updateAAD(profileId.getBytes(StandardCharsets.UTF_8));
            byte[] sealed = cipher.doFinal(apiKey.getBytes(StandardCharsets.UTF_8));
            return Envelope.encode(cipher.getIV(), sealed);
        } catch (GeneralSecurityException | IOException e) {
            throw new VaultException("Could not encrypt the key with the Android keystore.", e);
        }
    }

    public String decrypt(String profileId, String envelope) throws VaultException {
        Envelope.Parts parts = Envelope.decode(envelope);
        // A null from decoding is treated as a corrupt stored value and reported without touching
        // the keystore.
        if (parts == null) {
            throw new VaultException("The stored key is unreadable. Re-enter it.", null);
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORM);
            // The tag length and IV must match those used when sealing, or the tag check fails.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, parts.iv));
            cipher.updateAAD(profileId.getBytes(StandardCharsets.UTF_8));
            // A changed ciphertext, a different profile id or a regenerated key makes doFinal
            // throw, which ends in the re-enter message below.
            return new String(cipher.doFinal(parts.ciphertext), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException e) {
            throw new VaultException("The stored key could not be decrypted. Re-enter it.", e);
        }
    }

    public static final class VaultException extends Exception {
        public VaultException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
