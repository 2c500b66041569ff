/*
 * Persists one key/value preference belonging to a user, stored as plain strings. Each row points
 * to its user through a user_id foreign key, so a user can own many preferences. The id comes from
 * a dedicated sequence.
 */
package io.oblevik.common.security.domain;

import io.oblevik.common.persistence.jpa.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class SystemUserPreferenceJPA extends BaseEntity {

    @Id  @SequenceGenerator(name="systemuserpreferencejpa_id_generator", sequenceName="SEQ_SYSTEM_USER_PREFERENCE_JPA") @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "systemuserpreferencejpa_id_generator")

    private int id;

    /**
     * The key is stored in a column named key_name rather than key.
     */
    @Column(name = "key_name")
    private String key;

    private String value;

    @ManyToOne
    @JoinColumn(name = "user_id")
    private SystemUserJPA user;

    @Override
    public String toString() {
        // Prints id, key and value only, leaving out the linked user.
        return "SystemUserPreferenceJPA[ id=" + getId() + ", key=" + getKey() + " ,value=" + getValue() + "]";
    }
}
