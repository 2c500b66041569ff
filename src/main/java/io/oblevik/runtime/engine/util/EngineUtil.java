package io.oblevik.runtime.engine.util;

import org.apache.commons.lang3.StringUtils;

public final class EngineUtil {

    private EngineUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * Splits on every occurrence of the separator, keeping empty tokens: "a,,b" gives "a", "" and
     * "b". A null text gives null.
     */
    public static String[] split(String text, char separator) {
        return StringUtils.splitPreserveAllTokens(text, separator);
    }

}
