/*
 * Reads the domain deduplication settings from Spring properties, each with a default. Both
 * switches default to false, the job interval text to "30m" and the matrix minimum size to 100.
 */
package io.oblevik.common.security.configuration;

import io.oblevik.runtime.evict.IntervalParser;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Configuration properties for domain deduplication (hardlinks).
 */
@Component
@Getter
public class HardlinkProperties {

  /**
   * Public so other beans can inject the same placeholder and default.
   */
  public static final String JOB_INTERVAL_PROPERTY = "${oblevik.studio.deduplication.job.interval:30m}";

  @Value("${oblevik.studio.deduplication.enabled:false}")
  private boolean enabled;

  @Value("${oblevik.studio.deduplication.job.enabled:false}")
  private boolean jobEnabled;

  /** Job interval text, parsed by IntervalParser. */
  @Value(JOB_INTERVAL_PROPERTY)
  private String jobIntervalText;

  @Value("${oblevik.studio.deduplication.matrix.min-size:100}")
  private int matrixMinSize;

  /**
   * The text is parsed again on every call, so an invalid value fails here rather than at startup.
   */
  public long getJobIntervalMillis() {
    return IntervalParser.parse(jobIntervalText);
  }
}
