/*
 * Lists the account states a system user can be in, each carrying a display caption.
 */
package io.oblevik.common.security.domain;

import static io.oblevik.common.utils.Messages.message;

public enum UserStatus {
    NEW_UNACTIVATED(message("domain.systemUser.status.newUnactivated")),
    ACTIVE(message("domain.systemUser.status.active")),
    SUSPENDED(message("domain.systemUser.status.blocked")),
    CLOSED(message("domain.systemUser.status.closed"));

    private String caption;

    /**
     * The caption is looked up through message once, when the enum class is initialised, and is
     * then fixed for every later toString call.
     */
    UserStatus(String caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return caption;
    }
}
