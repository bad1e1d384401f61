/*
 * Loads the Android keystore and makes sure an AES key exists under the shared alias, keeping the
 * result as an EncryptionKey. All the work happens in the constructor, so building an instance may
 * generate and store a key.
 */
package com.igaworks.adbrix.internal.encryption;

import android.content.Context;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.support.logger.Logger;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class KeyStoreLoader {

    private final EncryptionKey encryptionKey;
    private final Logger logger;

    public KeyStoreLoader(Context context) {
        logger = Adbrix.getInstance().getLogger();
        encryptionKey = createEncryptionKey(context);
    }

    private EncryptionKey createEncryptionKey(Context context) {
        EncryptionKeyGenerator encryptionKeyGenerator = new EncryptionKeyGenerator();
        // loadKeyStore returns null when getInstance fails, and an unloaded instance when only
        // load fails.
        KeyStore keyStore = loadKeyStore();
        return encryptionKeyGenerator.obtainAesKey(keyStore);
    }

    private KeyStore loadKeyStore() {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider takes a null load parameter; the instance must be
            // loaded before aliases or entries can be queried.
            keyStore.load(null);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            logger.w("EncryptionHelper", e);
        }

        return keyStore;
    }
}
