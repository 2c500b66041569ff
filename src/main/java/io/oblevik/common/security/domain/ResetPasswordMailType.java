/*
 * Distinguishes the two kinds of mail a reset token is sent with.
 */
package io.oblevik.common.security.domain;

public enum ResetPasswordMailType {
    ACTIVATE_ACCOUNT,
    RESET_PASSWORD
}
