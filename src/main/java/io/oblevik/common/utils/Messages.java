/*
 * Looks up text in the io.oblevik.common.messages resource bundle and can fill in placeholders. A
 * missing key is logged and returned wrapped in exclamation marks, for example "!foo!".
 */
package io.oblevik.common.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class Messages {

    private static final String BUNDLE_NAME = "io.oblevik.common.messages";

    /**
     * Loaded once when the class initialises, so a missing bundle stops the class from loading.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
        throw new IllegalStateException();
    }

    private static String getMessageFromBundle(String key, ResourceBundle bundle) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            log.error("", e);
            return '!' + key + '!';
        }
    }

    public static String message(String key, Object... params) {
        try {
            return MessageFormat.format(RESOURCE_BUNDLE.getString(key), params);
        } catch (MissingResourceException e) {
            log.error("", e);
            return '!' + key + '!';
        }
    }

    /**
     * Skips MessageFormat, so braces and apostrophes in the text come back unchanged.
     */
    public static String message(String key) {
        return getMessageFromBundle(key, RESOURCE_BUNDLE);
    }
}
