/*
 * Wraps an RSA key pair or an AES secret key, whichever constructor was used, leaving the other
 * field null; each instance also takes the shared SDK logger.
 */
package com.igaworks.adbrix.internal.encryption;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.support.logger.Logger;

import java.security.KeyPair;

import javax.crypto.SecretKey;

public class EncryptionKey {

    private KeyPair keyPair;
    private SecretKey secretKey;
    private final Logger logger;

    EncryptionKey(KeyPair keyPair) {
        this.keyPair = keyPair;
        logger = Adbrix.getInstance().getLogger();
    }

    EncryptionKey(SecretKey secretKey) {
        this.secretKey = secretKey;
        logger = Adbrix.getInstance().getLogger();
    }
}
