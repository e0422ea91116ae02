/*
 * Runs during Spring Boot startup to turn encrypted environment properties into plain-text ones.
 * Every classpath resource at META-INF/encryptedEnvironmentProperties.properties maps an encrypted
 * property name to the name the plain text should appear under, and these mappings are merged into
 * one map. For each mapping the environment's value is decrypted through DecryptionSupport, and
 * non-empty results are added as a new property source at the front of the environment. A mapping
 * such as "db.password.enc=db.password" thus exposes the decrypted value of db.password.enc as
 * db.password.
 */
package com.syratec.security;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Lowest precedence makes this run after higher-precedence post-processors, so properties they
 * contribute are already visible when decrypting.
 */
@Order(value = Ordered.LOWEST_PRECEDENCE)
public class PropertiesDecryptionPostProcessor implements EnvironmentPostProcessor {
    private static final Logger LOGGER = getLogger();

    private static Logger getLogger() {
        final Logger logger = Logger.getLogger(PropertiesDecryptionPostProcessor.class.getName());
        // The logger gets its own console handler, so startup messages reach the console even
        // before any logging setup is applied.
        logger.addHandler(new ConsoleHandler());
        return logger;
    }

    private void addPropertiesToMap(final Map<String, String> combinedPropertiesMap,
                                    final Properties properties) {
        // propertyNames also covers defaults, and a name already in the map is overwritten, so for
        // a duplicate name the resource loaded last wins.
        Collections.list(properties.propertyNames()).forEach(propertyName -> {
            combinedPropertiesMap.put(propertyName.toString(), properties.getProperty(propertyName.toString()));
        });
    }

    private Resource[] getEncryptedPropertySources(SpringApplication application) throws IOException {
        final PathMatchingResourcePatternResolver resourcePatternResolver =
                new PathMatchingResourcePatternResolver(application.getClassLoader());
        return resourcePatternResolver.getResources("classpath*:META-INF/encryptedEnvironmentProperties.properties");
    }

    private Map<String, String> loadEncryptedProperties(final SpringApplication application) {
        LOGGER.info("Enumerating encrypted environment property sources");
        Resource[] propertySources = new Resource[0];
        try {
            propertySources = getEncryptedPropertySources(application);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Enumeration of encrypted environment property sources failed", e);
        }

        // The TreeMap keeps mappings sorted by encrypted name, which fixes the decryption order
        // and the logged listing.
        final Map<String, String> combinedPropertiesMap = new TreeMap<>();
        if (propertySources != null) {
            for (final Resource resource : propertySources) {
                LOGGER.info(() -> "Loading encrypted environment properties from resource: " + resource);

                final Properties properties = new Properties();
                try (final InputStream is = resource.getInputStream()) {
                    properties.load(is);
                } catch (final IOException e) {
                    // Load errors are logged without stopping, and any entries read before the
                    // failure are still merged below.
                    LOGGER.log(Level.SEVERE, "Error loading encrypted environment properties from resource "
                            + resource + ": " + e.getMessage(), e);
                }
                addPropertiesToMap(combinedPropertiesMap, properties);

                LOGGER.info(() -> "Encrypted environment properties loaded");
            }
        }
        return combinedPropertiesMap;
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment,
                                       SpringApplication application) {
        final Map<String, String> propertyMappings = loadEncryptedProperties(application);
        final Map<String, String> properties = new HashMap<>();
        LOGGER.info(() -> "Encrypted environment properties configured: " + propertyMappings);

        for (final Map.Entry<String, String> propertyMapping : propertyMappings.entrySet()) {
            final String encryptedPropertyName = propertyMapping.getKey();
            final String plainTextPropertyName = propertyMapping.getValue();

            // Exceptions from a missing key path or a failed decryption are not caught here, so
            // they propagate out of this method.
            final String decryptedProperty = DecryptionSupport.decryptProperty(environment, encryptedPropertyName);
            // Missing or empty values are skipped, so the plain-text name keeps whatever other
            // sources give it.
            if (decryptedProperty != null && !decryptedProperty.isEmpty()) {
                properties.put(plainTextPropertyName, decryptedProperty);
            }
        }

        // No property source is added when nothing was decrypted.
        if (!properties.isEmpty()) {
            // Placing it first gives the decrypted values precedence over same-named properties in
            // every other source.
            environment.getPropertySources().addFirst(new MapPropertySource("Five9 decrypted environment properties",
                    Collections.unmodifiableMap(properties)));
        }
    }
}
