package com.syratec.crypto.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA decryption with a PEM PKCS#8 private key file, as {@code openssl genpkey -algorithm RSA} writes it.
 */
public final class AsymmetricCryptor {

    private AsymmetricCryptor() {
    }

    private static PrivateKey readPrivateKey(final String privateKeyPath) throws IOException, GeneralSecurityException {
        final String pem = Files.readString(Path.of(privateKeyPath), StandardCharsets.US_ASCII)
                .replace("-----BEGIN PRIVATE KEY-----", "")
                .replace("-----END PRIVATE KEY-----", "");
        return KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
    }

    /**
     * Decrypts Base64 text made with RSA/ECB/PKCS1Padding, as {@code openssl pkeyutl -encrypt -pubin} makes it.
     */
    public static String decryptString(final String encrypted,
                                       final String privateKeyPath) throws IOException, GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, readPrivateKey(privateKeyPath));
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }
}
