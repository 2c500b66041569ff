/*
 * Data holder for a system right: its id, code, description, creation date and the roles that hold
 * it. The one-argument constructor sets only the code, which is the form used to import a right
 * that is not saved yet.
 */
package io.oblevik.common.security.dto;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SystemRightDto {

    /**
     * Null for a right not saved yet.
     */
    private Integer id;
    private String code;
    private String description;
    private Date createDate;
    private Set<SystemRole> roles = new HashSet<>();

    public SystemRightDto(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "SystemRightDto [id=" + id + ", code=" + code + "]";
    }
}
