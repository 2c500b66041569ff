/*
 * A Spring condition that passes only when the oblevik.runtime-rest.security.type property is
 * present with any value.
 */
package io.oblevik.common.security.configuration;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class RuntimeRestSecurityCondition implements Condition {

  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    return context.getEnvironment().getProperty("oblevik.runtime-rest.security.type") != null;
  }
}
