/*
 * Persists a reset-password token tied to an email address, with its status, its mail type and its
 * creation time. Email and token are validated as non-empty, and the mail type column is required.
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
import jakarta.persistence.SequenceGenerator;
import jakarta.validation.constraints.NotEmpty;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class ResetPasswordToken extends BaseEntity {

    @Id
    @SequenceGenerator(name = "resetpasswordtoken_id_generator", sequenceName = "SEQ_RESET_PASSWORD_TOKEN")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "resetpasswordtoken_id_generator")
    private int id;

    /**
     * The unique constraint allows at most one token row per email address, so creating a second
     * one for the same address fails at the database.
     */
    @NotEmpty
    @Column(unique = true)
    private String email;

    @Enumerated(EnumType.STRING)
    private ResetPasswordStatus status;

    @NotEmpty
    private String token;

    @Enumerated(EnumType.STRING)
    @Column(name = "email_type", nullable = false, length = 40)
    private ResetPasswordMailType emailType;

    /**
     * Set when the object is constructed, not when it is persisted, and a setter can still
     * overwrite it.
     */
    @Column(name = "create_date")
    private LocalDateTime createDate = LocalDateTime.now();
}
