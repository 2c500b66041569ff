/*
 * Reads Spring properties. When the returned value consists only of ${NAME} placeholders, it is
 * replaced by the operating-system environment variable NAME. getProperty logs a warning and
 * returns blank or missing values as they are, while getOptionalProperty turns them, and unset
 * variables, into an empty Optional.
 */
package io.oblevik.common.utils;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor
public class PropertyProvider {

    /**
     * Matches a whole value built from zero or more ${...} groups, for example "${DB_URL}" but not
     * "jdbc:${HOST}".
     */
    private static final String ENVIRONMENT_VARIABLE_REGEX = "^(\\$\\{.+\\})*$";

    private final Environment environment;

    public String getProperty(String propName) {
        final String propertyValue = environment.getProperty(propName);
        if (StringUtils.isBlank(propertyValue)) {
            log.warn("property not found: {}", propName);
            return propertyValue;
        }

        return resolve(propertyValue);
    }

    public Optional<String> getOptionalProperty(String propName) {
        final String propertyValue = environment.getProperty(propName);
        if (StringUtils.isBlank(propertyValue)) {
            return Optional.empty();
        }

        return Optional.ofNullable(resolve(propertyValue));
    }

    private String resolve(String propertyValue) {
        return propertyValueIsEnvironmentVariable(propertyValue) ? getEnvironmentValue(propertyValue) : propertyValue;
    }

    private boolean propertyValueIsEnvironmentVariable(String propertyValue) {
        return propertyValue.matches(ENVIRONMENT_VARIABLE_REGEX);
    }

    private String getEnvironmentValue(String value) {
        // Takes the text between the first "${" and the next "}", so "${A}${B}" looks up only A.
        final String environmentVariable = StringUtils.substringBetween(value, "${", "}");
        log.debug("looking for environment variable: {}", environmentVariable);

        // Yields null when the variable is not set.
        final String environmentValue = System.getenv(environmentVariable);
        log.debug("found environment value: {}", environmentValue);
        return environmentValue;
    }
}
