/*
 * JPA entity for one password history entry: the user it belongs to and when it was created, under
 * an id drawn from SEQ_PASSWORD_HISTORY.
 */
package io.oblevik.common.security.domain;

import io.oblevik.common.persistence.jpa.BaseEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class PasswordHistory extends BaseEntity {

    @Id
    @SequenceGenerator(name = "passwordhistory_id_generator", sequenceName = "SEQ_PASSWORD_HISTORY")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "passwordhistory_id_generator")
    private int id;

    /**
     * A plain id column, not a relation, so JPA neither loads nor cascades to the user through it.
     */
    private int userId;

    private Date createDate;

}
