/*
 * JPA entity for a role: a unique code, a description and a creation date. It joins many-to-many
 * to users as the inverse side and to rights as the owning side. Only the rights set is written to
 * a join table from here; role membership is stored from SystemUserJPA.roles, so addUser on its
 * own changes memory only. Equality and hash use the id alone, so before saving, every role has id
 * 0 and any two unsaved roles compare equal.
 */
package io.oblevik.common.security.domain;

import io.oblevik.common.persistence.jpa.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.SequenceGenerator;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.StreamSupport;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class SystemRoleJPA extends BaseEntity {

    @Id
    @SequenceGenerator(name = "systemrolejpa_id_generator", sequenceName = "SEQ_SYSTEM_ROLE_JPA")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "systemrolejpa_id_generator")
    private int id;

    @Column(nullable = false, unique = true)
    private String code;

    private String description;

    private Date createDate;

    /**
     * Inverse side of SystemUserJPA.roles.
     */
    @ManyToMany(mappedBy = "roles")
    private Set<SystemUserJPA> users = new HashSet<>();

    /**
     * Owning side; the join table and its columns are the ones UserJdbcDao's SQL reads.
     */
    @ManyToMany
    @JoinTable(name = "systemrolejpa_systemrightjpa",
            joinColumns = @JoinColumn(name = "roles_id"),
            inverseJoinColumns = @JoinColumn(name = "rights_id"))
    private Set<SystemRightJPA> rights = new HashSet<>();

    public void addUser(SystemUserJPA user) {
        users.add(user);
    }

    public void addRight(SystemRightJPA right) {
        rights.add(right);
    }

    /**
     * The codes of the roles, for log lines.
     */
    public static List<String> getRolesCodes(Iterable<SystemRoleJPA> roles) {
        // Keeps the input's order and duplicates; Stream.toList returns an unmodifiable list.
        return StreamSupport.stream(roles.spliterator(), false).map(SystemRoleJPA::getCode).toList();
    }

    @Override
    public String toString() {
        // Reads only id and code, so printing touches neither lazy collection.
        return "SystemRoleJPA [ id=" + id + ", code=" + code + "]";
    }

    /**
     * Identity is the id alone, as in SystemRightJPA, so a freshly mapped role removes the stored
     * one from a collection.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares getClass rather than using instanceof, so an instance of a subclass, such as a
        // JPA proxy class, never equals a plain instance.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return id == ((SystemRoleJPA) o).id;
    }

    @Override
    public int hashCode() {
        // The hash changes when persist assigns the id. A role added to a HashSet before its first
        // save is filed under hash 0 and is not found there after the id is set.
        return id;
    }
}
