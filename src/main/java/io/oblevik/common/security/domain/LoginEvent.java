/*
 * Records one login attempt as a persisted row: when it happened, the user it concerns and its
 * outcome as one of four Type values.
 */
package io.oblevik.common.security.domain;

import io.oblevik.common.persistence.jpa.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class LoginEvent extends BaseEntity {

    public enum Type {
        SUCCESS, BAD_CREDENTIALS, UNAUTHORIZED_ACCESS, ACCOUNT_INACTIVE
    }

    @Id
    @SequenceGenerator(name = "loginevent_id_generator", sequenceName = "SEQ_LOGIN_EVENT")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "loginevent_id_generator")
    private int id;

    /**
     * The field is named date but is stored in a column called eventDate.
     */
    @Column(name = "eventDate")
    private Date date;

    @ManyToOne
    private SystemUserJPA user;

    /**
     * Stored by ordinal position, so reordering or inserting Type constants changes how rows
     * already saved are read back.
     */
    @Enumerated(EnumType.ORDINAL)
    private Type result;

}
