/*
 * Persists, per login, two required timestamps named barrier and expiration. The constructor sets
 * all three, and only barrier and expiration can be changed afterwards.
 */
package io.oblevik.common.security.domain;

import io.oblevik.common.persistence.jpa.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;

import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@EqualsAndHashCode
@NoArgsConstructor
public class UserTokenBarrier extends BaseEntity {

    /**
     * The id is assigned from its sequence on persist and has no setter.
     */
    @Id
    @SequenceGenerator(name="user_token_barrier_id_generator", sequenceName="SEQ_USER_TOKEN_BARRIER")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "user_token_barrier_id_generator")
    private int id;

    @Column(name = "login", nullable = false)
    private String login;

    @Setter
    @Column(name = "barrier", nullable = false)
    private LocalDateTime barrier;

    @Setter
    @Column(name = "expiration", nullable = false)
    private LocalDateTime expiration;

    /**
     * Used by callers to build a new barrier; the no-argument constructor is the one the
     * persistence provider uses when it loads rows.
     */
    public UserTokenBarrier(String login, LocalDateTime barrier, LocalDateTime expiration) {
        this.login = login;
        this.barrier = barrier;
        this.expiration = expiration;
    }
}
