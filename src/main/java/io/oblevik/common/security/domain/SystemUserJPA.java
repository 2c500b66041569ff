/*
 * JPA entity for a user account: a unique login, the password and its status, names, email, status
 * and an externally managed flag. It also holds its roles, as the owning side of the user-role
 * join table, and its preferences, owned through cascade and orphan removal. The PrePersist and
 * PreUpdate callback stamps lastUpdate on every insert and update, and that stamp is the value the
 * cache watcher reads. addPreference sets the back reference itself, because the preference side
 * holds the foreign key.
 */
package io.oblevik.common.security.domain;

import io.oblevik.common.persistence.jpa.BaseEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.SequenceGenerator;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class SystemUserJPA extends BaseEntity {

    @Id
    @SequenceGenerator(name = "systemuserjpa_id_generator", sequenceName = "SEQ_SYSTEM_USER_JPA")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "systemuserjpa_id_generator")
    private int id;

    @Column(nullable = false, unique = true)
    private String login;

    private String password;

    @Enumerated(EnumType.STRING)
    private PasswordStatus passwordStatus;

    private String firstName;

    private String lastName;

    private String email;

    private Date createDate;

    @Enumerated(EnumType.STRING)
    private UserStatus status;

    private boolean externallyManaged;

    /**
     * Read by the user cache watcher through max(lastupdate); moved by onUpdate and by
     * UserManagementDao.updateLastUpdateViaRoles.
     */
    private Date lastUpdate;

    /**
     * Owning side; the join table and its columns are the ones UserJdbcDao's SQL reads.
     */
    @ManyToMany
    @JoinTable(name = "systemuserjpa_systemrolejpa",
            joinColumns = @JoinColumn(name = "users_id"),
            inverseJoinColumns = @JoinColumn(name = "roles_id"))
    private Set<SystemRoleJPA> roles = new HashSet<>();

    /**
     * Replaced by clear() and re-adding, so preferences left out are deleted.
     */
    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<SystemUserPreferenceJPA> preferences = new HashSet<>();

    @PrePersist
    @PreUpdate
    public void onUpdate() {
        // The stamp is taken from the JVM clock, not the database's.
        lastUpdate = new Date();
    }

    public void addRole(SystemRoleJPA role) {
        roles.add(role);
    }

    public void addPreference(SystemUserPreferenceJPA preference) {
        // Must come first: preferences is mapped by user, so the link is written only from the
        // preference's side and would otherwise be lost.
        preference.setUser(this);
        preferences.add(preference);
    }

    @Override
    public String toString() {
        // Only id and login, so neither the password nor the lazy collections are read.
        return "SystemUserJPA [ id=" + id + ", login=" + login + "]";
    }
}
