/*
 * Data holder for a user as it passes to and from the user services, including roles and
 * preferences. nothingChanged tells whether an import would alter anything, comparing the imported
 * fields and the role codes. print gives a form for log lines.
 */
package io.oblevik.common.security.dto;

import io.oblevik.common.security.domain.PasswordStatus;
import io.oblevik.common.security.domain.UserStatus;

import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SystemUser {

    private int id;
    private String login;
    private String password;
    private PasswordStatus passwordStatus;
    private String firstName;
    private String lastName;
    private String email;
    private Date createDate;
    private UserStatus status;
    private boolean externallyManaged;
    private Set<SystemRole> roles = new HashSet<>();
    private Set<SystemUserPreference> preferences = new HashSet<>();

    public void addRole(SystemRole role) {
        roles.add(role);
    }

    public Set<String> getRoleCodes() {
        // Collects codes into a set, so order and repeated codes do not matter; a role with a null
        // code contributes null.
        return roles.stream().map(SystemRole::getCode).collect(Collectors.toSet());
    }

    /**
     * True when every field that importUser imports is the same in the other user.
     */
    public boolean nothingChanged(SystemUser other) {
        // other must not be null. Ids, dates, password status and preferences are not compared,
        // and roles are compared by code only, so the same codes under different role ids count as
        // unchanged.
        return Objects.equals(login, other.login)
                && Objects.equals(password, other.password)
                && Objects.equals(firstName, other.firstName)
                && Objects.equals(lastName, other.lastName)
                && Objects.equals(email, other.email)
                && status == other.status
                && externallyManaged == other.externallyManaged
                && getRoleCodes().equals(other.getRoleCodes());
    }

    /**
     * The user for a log line, without the password.
     */
    public String print() {
        return "SystemUser [id=" + id + ", login=" + login + ", firstName=" + firstName + ", lastName=" + lastName
                + ", email=" + email + ", status=" + status + ", externallyManaged=" + externallyManaged
                + ", roles=" + getRoleCodes() + "]";
    }
}
