/*
 * Static registry of GrantedAuthority objects keyed by right code, filled from SystemRights when
 * the class loads and extended on demand, so each code maps to one shared instance.
 */
package io.oblevik.common.security;

import io.oblevik.common.security.domain.SystemRights;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

final class AuthoritiesCache {

    private static final Map<String, GrantedAuthority> authoritiesByCode;

    static {
        authoritiesByCode = new ConcurrentHashMap<>();
        for (SystemRights value : SystemRights.values()) {
            // The two category-prefix rights are skipped when filling; getAuthority still creates
            // them on request.
            if (isNotAccessControlTagRight(value)){
                authoritiesByCode.put(value.name(), new SimpleGrantedAuthority(value.name()));
            }
        }
    }

    private static boolean isNotAccessControlTagRight(SystemRights value) {
        return !SystemRights.PAR_W_CAT_.equals(value) && !SystemRights.PAR_R_CAT_.equals(value);
    }

    private AuthoritiesCache() {
        // Thrown so that even reflective instantiation fails.
        throw new UnsupportedOperationException();
    }

    static GrantedAuthority getAuthority(String rightsCode) {
        // Unknown codes are created once and kept, atomically per key on ConcurrentHashMap; a null
        // code throws NullPointerException.
        return authoritiesByCode.computeIfAbsent(rightsCode, SimpleGrantedAuthority::new);
    }
}
