/*
 * Contract for checking the current user's read and write rights for a named profile.
 */
package io.oblevik.common.security;

public interface AccessByProfileService {

    boolean isNoReadRight(String profileName);

    boolean isWriteRight(String profileName);

}
