/*
 * Checks a SystemUser during external authentication: first name, surname and email must be
 * non-empty, and the email must not belong to a different user, which is looked up through
 * UserManagementService.
 */
package io.oblevik.common.security;

import static io.oblevik.common.utils.Messages.message;

import io.oblevik.common.security.activedirectory.exception.NotUniqueEmailException;
import io.oblevik.common.security.dto.SystemUser;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SystemUserValidator {

    private final UserManagementService userManagementService;

    /**
     * Fields are checked in a fixed order and the first missing one throws; StringUtils.isEmpty
     * rejects null and empty strings but lets whitespace-only values through.
     */
    public void validate(SystemUser systemUser) {
        String firstName = systemUser.getFirstName();
        if (StringUtils.isEmpty(firstName)) {
            throw new SystemUserAttributeNotFoundException(
                    message("authentication.external.error.attributeNotFound", "firstname"));
        }
        String surname = systemUser.getLastName();
        if (StringUtils.isEmpty(surname)) {
            throw new SystemUserAttributeNotFoundException(
                    message("authentication.external.error.attributeNotFound", "surname"));
        }
        String mail = systemUser.getEmail();
        if (StringUtils.isEmpty(mail)) {
            throw new SystemUserAttributeNotFoundException(
                    message("authentication.external.error.attributeNotFound", "mail"));
        }

        validateUniqueMail(systemUser);
    }

    private void validateUniqueMail(SystemUser systemUser){
        SystemUser userByMail = userManagementService.getUserByEmail(systemUser.getEmail());
        // A null lookup means no user holds this email, so the value is accepted.
        if (Objects.isNull(userByMail)) {
            return;
        }
        // A match with the same id is the user itself. Example: an email found on user 12 while
        // validating user 12 passes, but if it is found on user 30, NotUniqueEmailException is
        // thrown.
        if(userByMail.getId() != systemUser.getId()) {
            throw new NotUniqueEmailException(message("authentication.external.error.notUniqueMail"));
        }
    }

}
