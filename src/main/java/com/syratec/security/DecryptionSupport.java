/*
 * Decrypts string values with a private key whose path is read, under one property name, from
 * either a Spring Environment or the JVM system properties. Both public entry points pass through
 * the package-private decrypt. That method returns null or empty input unchanged, rejects a
 * missing key path and wraps any decryption failure in an IllegalArgumentException that names the
 * property.
 */
package com.syratec.security;

import com.syratec.crypto.util.AsymmetricCryptor;

import java.text.MessageFormat;

import org.springframework.core.env.Environment;

public final class DecryptionSupport {

    /**
     * Looked up both in the Spring environment and in system properties to find the private key
     * file path.
     */
    static final String PRIVATE_KEY = "app.security.encryption.private_key";

    private DecryptionSupport() {
    }

    private static String getPrivateKeyPath(final Environment environment) {
        return environment.getProperty(PRIVATE_KEY);
    }

    private static String getSystemPrivateKeyPath() {
        return System.getProperty(PRIVATE_KEY);
    }

    static String decrypt(final String encrypted,
                          final String propertyName,
                          final String privateKeyPath) {
        // Returns before the key check, so an absent or empty value needs no key configured.
        if (encrypted == null || encrypted.isEmpty()) {
            return encrypted;
        }

        if (privateKeyPath == null || privateKeyPath.isEmpty()) {
            throw new IllegalArgumentException(MessageFormat.format("Property {0} not set, cannot decrypt property {1}",
                    PRIVATE_KEY, propertyName));
        }

        try {
            return AsymmetricCryptor.decryptString(encrypted, privateKeyPath);
        } catch (final Exception e) {
            // Every exception from the decryptor becomes an IllegalArgumentException with the
            // property name, its message and the original cause.
            throw new IllegalArgumentException(MessageFormat.format("Decryption failed for property {0}: {1}", propertyName,
                    e.getMessage()), e);
        }
    }

    public static String decrypt(final String encrypted) {
        // The property name is null here, so any error message shows "null" for it.
        return decrypt(encrypted, null, getSystemPrivateKeyPath());
    }

    public static String decryptProperty(final Environment env,
                                         final String name) {
        // The encrypted value and the key path both come from the same environment.
        return decrypt(env.getProperty(name), name, getPrivateKeyPath(env));
    }
}
