package io.oblevik.common.security;

import io.oblevik.common.security.domain.SystemRights;

import java.util.Optional;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Valids the authorization for users
 */
@Slf4j
public class UserRoleChecker {

    /**
     * Throws so the class cannot be instantiated even through reflection.
     */
    private UserRoleChecker() {
        throw new UnsupportedOperationException();
    }

    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     *
     * @param right the right to check
     * @return if the current user has the given right or not
     */
    public static boolean hasRight(SystemRights right) {
        return hasRight(right.name());
    }

    /**
     *
     * @param right the right to check
     * @return if the current user has the given right or not
     */
    public static boolean hasRight(String right) {
        // With no authenticated user every check answers false rather than throwing.
        return currentUser()
                .map(details -> details.hasRight(right))
                .orElse(false);
    }
    
    /**
    *
    * @return if the current user has global parameter read rights
    */
    public static boolean hasGlobalParamReadRight() {
        return checkRightOnCurrentUser(MppUserDetails::hasGlobalParamReadRight);
    }

    /**
     *
     * @return if the current user has any rule elements read access
     */
    public static boolean hasAnyRuleElementsReadAccess() {
        return checkRightOnCurrentUser(MppUserDetails::hasAnyRuleElementsReadAccess);
    }

    /**
     *
     * @return if the current user has any rule elements write access
     */
    public static boolean hasAnyRuleElementsWriteAccess() {
        return checkRightOnCurrentUser(MppUserDetails::hasAnyRuleElementsWriteAccess);
    }

    /**
     *
     * @return if the current user has global parameter write rights
     */
    public static boolean hasGlobalParamWriteRight() {
        return checkRightOnCurrentUser(MppUserDetails::hasGlobalParamWriteRight);
    }

    /**
     * Checks the right of the current user given with a predicate
     *
     * @param predicate predicate to test on the current user's details
     * @return is the check successful
     */
    private static boolean checkRightOnCurrentUser(Predicate<MppUserDetails> predicate) {
        return currentUser()
                .map(predicate::test)
                .orElse(false);
    }

    /**
     * Empty for no authentication or an anonymous one. Any other principal type throws instead of
     * being treated as no rights.
     */
    public static Optional<MppUserDetails> currentUser() {
        Authentication auth = getAuthentication();
        if (auth == null || auth instanceof AnonymousAuthenticationToken) {
            log.trace("Cannot authorize, authentication is {}.",
                    auth == null ? "null" : auth.getClass().getName());
            return Optional.empty();
        }
        final Object principal = auth.getPrincipal();
        if (principal instanceof MppUserDetails details) {
            return Optional.of(details);
        }
        throw new IllegalStateException("Illegal authentication class: " + auth.getClass());
    }

    public static boolean hasTagWriteRight(String tagName) {
        // The right name is the prefix followed by the tag as given, so tag "X" checks
        // "PAR_W_CAT_X".
        return hasRight(SystemRights.PAR_W_CAT_.name() + tagName);
    }

}
