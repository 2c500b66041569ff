/*
 * JPA entity for an issued JWT. It holds the token text, its creation and expiry times, the user
 * it belongs to and its type, under an id drawn from the sequence SEQ_JWT_TOKEN.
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

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class JwtToken extends BaseEntity {

    @Id
    @SequenceGenerator(name = "jwttoken_id_generator", sequenceName = "SEQ_JWT_TOKEN")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "jwttoken_id_generator")
    private int id;

    /**
     * The column length comes from the inherited LONG_FIELD_LENGTH; a token longer than that does
     * not fit.
     */
    @Column(length = LONG_FIELD_LENGTH)
    private String token;

    private LocalDateTime createDate;

    private LocalDateTime expirationDate;

    @ManyToOne
    private SystemUserJPA user;

    /**
     * Stored as the constant's name, so renaming a TokenType constant leaves existing rows that no
     * longer map.
     */
    @Enumerated(EnumType.STRING)
    private TokenType tokenType;

}
