/*
 * The three lifecycle states a reset-password token passes through.
 */
package io.oblevik.common.security.domain;

public enum ResetPasswordStatus {

    NEW, ACTIVE, CLOSED

}
