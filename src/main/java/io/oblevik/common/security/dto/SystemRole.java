/*
 * Holds a security role as plain data: a code, a description, a creation date, and sets of users
 * and rights. Equality and hashing use only the id, so the sets and any hashed collection of roles
 * treat two roles with the same id as one.
 */
package io.oblevik.common.security.dto;

import jakarta.validation.constraints.Size;

import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class SystemRole {

    /**
     * Sorts roles by code in natural String order, so "ADMIN" comes before "USER".
     */
    public static final Comparator<SystemRole> ROLE_BY_CODE_ORDER = Comparator.comparing(SystemRole::getCode);

    private static final int MAX_DESCRIPTION_LENGTH = 255;

    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_DESCRIPTION = "description";
    public static final String PROPERTY_CREATE_DATE = "createDate";

    public static final String PROPERTY_USERS = "users";
    public static final String PROPERTY_RIGHTS = "rights";
    @Getter
    @Setter
    private int id;

    @Getter
    @Setter
    @Size(min = 1, max = 100, message = "{common.incorrect.name.length}")
    private String code = "";

    @Getter
    @Setter
    @Size(max = MAX_DESCRIPTION_LENGTH, message = "{common.incorrectDescription}")
    private String description = "";

    @Getter
    @Setter
    private Date createDate;

    @Getter
    @Setter
    private Set<SystemUser> users = new HashSet<>();

    @Getter
    @Setter
    private Set<SystemRightDto> rights = new HashSet<>();

    /**
     * Adds to the role's own set, so a user equal to one already present is ignored.
     */
    public void addUser(SystemUser userDto) {
        users.add(userDto);
    }

    public void addRight(SystemRightDto rightDto) {
        rights.add(rightDto);
    }

    /**
     * An id of 0, the int default, marks a role that has not been given an id.
     */
    public boolean isNewObject() {
        return getId() == 0;
    }

    /**
     * Follows the 31-based pattern over id alone, so id 5 gives 31 * 1 + 5 = 36.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    /**
     * Two unsaved roles both have id 0 and so compare equal, which means a HashSet keeps only one
     * of them.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SystemRole other = (SystemRole) obj;
        if (id != other.id)
            return false;
        return true;
    }

    /**
     * Copies the id, code, description and createDate but leaves users and rights as new empty
     * sets.
     */
    public SystemRole copy() {
        SystemRole sr = new SystemRole();
        sr.setId(id);
        sr.setCode(code);
        sr.setDescription(description);
        sr.setCreateDate(createDate);
        return sr;
    }
}
