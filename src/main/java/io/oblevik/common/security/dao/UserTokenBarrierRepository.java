/*
 * Stores per-login token barriers that carry an expiration time, finds the live ones and purges
 * the expired ones.
 */
package io.oblevik.common.security.dao;

import io.oblevik.common.security.domain.UserTokenBarrier;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface UserTokenBarrierRepository extends JpaRepository<UserTokenBarrier, Integer> {
    UserTokenBarrier findByLogin(String login);
    /**
     * Both bounds are strict: a barrier expiring exactly at the given time is neither returned
     * here nor removed by deleteExpired called with the same time.
     */
    List<UserTokenBarrier> findByExpirationAfter(LocalDateTime expirationTime);
    @Modifying
    @Query("delete from UserTokenBarrier b where b.expiration < :now")
    int deleteExpired(@Param("now") LocalDateTime now);
}
