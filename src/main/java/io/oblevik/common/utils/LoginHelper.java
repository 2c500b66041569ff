package io.oblevik.common.utils;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public final class LoginHelper {

    private LoginHelper() {
        throw new UnsupportedOperationException();
    }

    /**
     * The login of the current authentication, or null when there is none.
     */
    public static String getCurrentUserName() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null ? null : authentication.getName();
    }

}
