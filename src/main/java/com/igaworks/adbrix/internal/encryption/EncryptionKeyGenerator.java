/*
 * Creates or loads the key stored under alias "adbrix" in the Android keystore and wraps it in an
 * EncryptionKey. Each obtain method first generates a key when the alias is absent, then reads the
 * entry back from the keystore passed in, which the caller must have loaded beforehand. Failures
 * are logged as warnings and end in a null result instead of an exception. Both methods use the
 * same alias, so whichever key type was stored first decides what the other method finds.
 */
package com.igaworks.adbrix.internal.encryption;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.support.logger.Logger;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.util.Calendar;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

public class EncryptionKeyGenerator {

    private final Logger logger;


    /**
     * Returns the RSA pair under "adbrix", generating it first if missing; returns null when the
     * entry can't be read or is not a private key entry.
     */
    EncryptionKey obtainRsaKey(Context context, KeyStore keyStore) {
        try {
            // keyStore 중 해당 Alias를 가진 것이 있는가를 판별
            if (!keyStore.containsAlias("adbrix")) {
                //없다면 키 쌍 만들기.
                //keystore에 대한 인증서의 유요기간을 설정
                Calendar start = Calendar.getInstance();

                Calendar end = Calendar.getInstance();
                // The self-signed certificate is valid from now until one year later.
                end.add(Calendar.YEAR, 1);

                //실제 키 생성
                KeyPairGenerator keyPairGenerator = null;
                // The spec carries alias, subject, serial and validity for the generator; the
                // serial is fixed at 10, so every generated certificate shares it.
                KeyPairGeneratorSpec keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias("adbrix")
                        .setSubject(new X500Principal("CN=adbrix"))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                keyPairGenerator.initialize(keyPairGeneratorSpec);
                // The generated pair is stored in the keystore under the alias; the return value
                // is ignored because the next block reads the pair back from there.
                keyPairGenerator.generateKeyPair();
            }

        } catch (KeyStoreException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
            logger.w("EncryptionKeyGenerator", e);
        }

        // Runs even when generation failed, so an entry created earlier is still used; a missing
        // entry makes getEntry return null, and the resulting NullPointerException is caught.
        try {
            //키를 불러오기 시작
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("adbrix", null);
            //public key를 딴다.
            PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();
            //private key를 딴다.
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();

            // The public key comes from the stored certificate, because the private-key entry
            // holds the private key together with its certificate.
            return new EncryptionKey(new KeyPair(publicKey, privateKey));
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException | ClassCastException | NullPointerException e) {
            logger.w("EncryptionKeyGenerator", e);
            return null;
        }
    }

    /**
     * Returns the AES key under "adbrix", generating it when absent; a freshly generated key is
     * returned directly without being read back.
     */
    EncryptionKey obtainAesKey(KeyStore keyStore) {
        try {
            if (!keyStore.containsAlias("adbrix")) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // If the alias already holds an RSA entry, this block is skipped and the cast
                // below fails with ClassCastException, so the method returns null.
                keyGenerator.init(new KeyGenParameterSpec.Builder("adbrix",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false)
                        .build()); //ivParameterSpec을 요구하는 것을 false로 막음.
                return new EncryptionKey(keyGenerator.generateKey());
            }
        } catch (KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            logger.w("EncryptionKeyGenerator", e);
        }

        // Reached when the alias existed or generation threw; the entry is read with no protection
        // parameter.
        try {
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry("adbrix", null);
            SecretKey secretKey = secretKeyEntry.getSecretKey();

            return new EncryptionKey(secretKey);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException | ClassCastException | NullPointerException e) {
            logger.w("EncryptionKeyGenerator", e);
        }
        return null;
    }

    public EncryptionKeyGenerator() {
        logger = Adbrix.getInstance().getLogger();
    }
}
