/*
 * Adds extra property sources to the Spring environment, each ranked ahead of the classpath
 * application.properties so their values override it. Subclasses supply the uri and name pairs.
 * Placeholders in each uri are resolved against the environment before the resource is loaded.
 * Missing or unreadable resources are skipped with a log message instead of failing startup.
 */
package io.oblevik.common.configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.ResourcePropertySource;

@Slf4j
public abstract class PropertiesInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    /**
     * Must match the name Spring Boot gives the classpath application.properties source, since
     * addBefore throws when no source has this name.
     */
    public static final String CLASSPATH_PROPERTIES_NAME = "Config resource 'class path resource [application.properties]' via location 'optional:classpath:/'";

    @Override
    public void initialize(ConfigurableApplicationContext ctx) {
        final ConfigurableEnvironment environment = ctx.getEnvironment();
        final MutablePropertySources propertySources = environment.getPropertySources();

        // Each source goes directly before the classpath source, so for definitions A then B the
        // order is A, B, classpath, and A wins on shared keys.
        for (PropertiesDefinition definition : getPropertiesDefinitions()) {
            doInitialize(environment.resolvePlaceholders(definition.getUri()), definition.getName(), propertySources);
        }
    }

    protected abstract List<PropertiesDefinition> getPropertiesDefinitions();

    private void doInitialize(String uri, String name, MutablePropertySources propertySources) {
        final ResourcePropertySource propertySource = loadProperties(uri, name);
        if (propertySource != null) {
            propertySources.addBefore(CLASSPATH_PROPERTIES_NAME, propertySource);
            log.info("Properties {} loaded.", uri);
        }
    }

    private ResourcePropertySource loadProperties(String uri, String name) {
        try {
            log.info("Loading properties {}...", uri);
            if (uri.startsWith("file:/") && !uri.startsWith("file:///")) {
                String filePath = uri.substring("file:".length());
                File file = new File(filePath);
                if (file.exists()) {
                    return new ResourcePropertySource(name, new FileSystemResource(file));
                }

                log.debug("Properties {} not found. Skipping...", uri);
                return null;
            } else {
                return new ResourcePropertySource(name, uri);
            }
        } catch (FileNotFoundException e) {
            log.debug("Properties {} not found. Skipping...", uri);
        } catch (IOException e) {
            log.warn("An error occurred while loading properties {}.", uri, e);
        }

        return null;
    }

    @Getter
    @AllArgsConstructor
    protected static class PropertiesDefinition {
        private final String uri;
        private final String name;
    }

}
