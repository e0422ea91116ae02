package com.syratec.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

class PropertiesDecryptionPostProcessorTest {

    @TempDir
    Path directory;

    private static ConfigurableApplicationContext run(final String... args) {
        final SpringApplication application = new SpringApplication(PropertiesDecryptionPostProcessorTest.class);
        application.setWebApplicationType(WebApplicationType.NONE);
        return application.run(args);
    }

    @Test
    void decryptsMappedPropertiesAtStartUp() throws Exception {
        final TestKeys keys = new TestKeys(directory);
        try (ConfigurableApplicationContext context = run("--" + DecryptionSupport.PRIVATE_KEY + "=" + keys.privateKeyPath,
                "--test.secret.encrypted=" + keys.encrypt("decrypted"), "--test.secret=plain",
                "--test.empty.encrypted=", "--test.empty=fallback")) {
            final Environment environment = context.getEnvironment();
            assertThat(environment.getProperty("test.secret")).isEqualTo("decrypted");
            assertThat(environment.getProperty("test.empty")).isEqualTo("fallback");
        }
    }

    @Test
    void startFailsWithoutKey() throws Exception {
        final String encrypted = new TestKeys(directory).encrypt("decrypted");
        assertThatThrownBy(() -> run("--test.secret.encrypted=" + encrypted))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining(DecryptionSupport.PRIVATE_KEY);
    }
}
