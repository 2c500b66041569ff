/*
 * Stores password reset tokens and finds them by email, by token together with status, or by
 * status, with one cleanup delete.
 */
package io.oblevik.common.security.dao;

import io.oblevik.common.security.domain.ResetPasswordStatus;
import io.oblevik.common.security.domain.ResetPasswordToken;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.repository.CrudRepository;

public interface ResetPasswordDao extends CrudRepository<ResetPasswordToken, Integer> {

    @Override
    List<ResetPasswordToken> findAll();

    ResetPasswordToken findByEmail(String email);

    ResetPasswordToken findByTokenAndStatus(String token, ResetPasswordStatus status);

    List<ResetPasswordToken> findAllByStatus(ResetPasswordStatus status);

    /**
     * Removes tokens created before the given time or carrying the given status, either condition
     * being enough, and returns the removed entities.
     */
    @Modifying
    List<ResetPasswordToken> deleteByCreateDateBeforeOrStatus(LocalDateTime createDate, ResetPasswordStatus status);
}
