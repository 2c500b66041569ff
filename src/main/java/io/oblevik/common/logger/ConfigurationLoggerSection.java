/*
 * One titled block of log properties; priority orders blocks, and the default sorts last.
 */
package io.oblevik.common.logger;

import java.util.Map;

public interface ConfigurationLoggerSection {

    String getName();

    default int getPriority() {
        return Integer.MAX_VALUE;
    }

    Map<String, Object> getProperties();

}
