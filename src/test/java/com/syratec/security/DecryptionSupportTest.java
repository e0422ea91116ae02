package com.syratec.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Path;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.env.MockEnvironment;

class DecryptionSupportTest {

    @TempDir
    Path directory;

    @Test
    void decryptsWithKeyFromSystemProperty() throws Exception {
        final TestKeys keys = new TestKeys(directory);
        System.setProperty(DecryptionSupport.PRIVATE_KEY, keys.privateKeyPath);
        try {
            assertThat(DecryptionSupport.decrypt(keys.encrypt("s3cret ü"))).isEqualTo("s3cret ü");
        } finally {
            System.clearProperty(DecryptionSupport.PRIVATE_KEY);
        }
    }

    @Test
    void decryptsEnvironmentProperty() throws Exception {
        final TestKeys keys = new TestKeys(directory);
        final MockEnvironment environment = new MockEnvironment()
                .withProperty(DecryptionSupport.PRIVATE_KEY, keys.privateKeyPath)
                .withProperty("db.password.encrypted", keys.encrypt("pa55"));
        assertThat(DecryptionSupport.decryptProperty(environment, "db.password.encrypted")).isEqualTo("pa55");
    }

    @Test
    void errorPaths() throws Exception {
        final TestKeys keys = new TestKeys(directory);
        final MockEnvironment environment = new MockEnvironment().withProperty("empty", "")
                .withProperty("value", keys.encrypt("x"));
        assertThat(DecryptionSupport.decryptProperty(environment, "missing")).isNull();
        assertThat(DecryptionSupport.decryptProperty(environment, "empty")).isEmpty();
        assertThatThrownBy(() -> DecryptionSupport.decryptProperty(environment, "value"))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining(DecryptionSupport.PRIVATE_KEY);

        environment.setProperty(DecryptionSupport.PRIVATE_KEY, new TestKeys(directory).privateKeyPath);
        assertThatThrownBy(() -> DecryptionSupport.decryptProperty(environment, "value"))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageStartingWith("Decryption failed for property value")
                .hasCauseInstanceOf(BadPaddingException.class);
    }
}
