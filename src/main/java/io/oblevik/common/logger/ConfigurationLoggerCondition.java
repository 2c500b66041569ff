package io.oblevik.common.logger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * Loggers are active unless oblevik.info.logging-enabled is set to something other than "true"; a
 * missing property counts as enabled.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@ConditionalOnProperty(prefix = "oblevik.info", name = "logging-enabled", havingValue = "true", matchIfMissing = true)
public @interface ConfigurationLoggerCondition {
}
