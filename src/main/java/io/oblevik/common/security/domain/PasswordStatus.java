/*
 * Enumerates the three states a user's password can be in.
 */
package io.oblevik.common.security.domain;

public enum PasswordStatus {

    PRE_SET,
    GENERATED,
    SET

}
