/*
 * Keeps each user's past passwords ordered by create date, so callers can read the newest entries
 * and prune the rest.
 */
package io.oblevik.common.security.dao;

import io.oblevik.common.security.domain.PasswordHistory;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface PasswordHistoryRepository extends JpaRepository<PasswordHistory, Integer> {
    PasswordHistory findTopByUserIdOrderByCreateDateDesc(int userId);

    List<PasswordHistory> findByUserIdOrderByCreateDateDesc(int userId, Pageable pageable);

    /**
     * Deletes a user's history entries except the listed ids; passing the ids that
     * findByUserIdOrderByCreateDateDesc returns for a page of size 5 keeps the newest five.
     */
    @Modifying
    @Query("DELETE FROM PasswordHistory ph WHERE ph.userId = :userId AND ph.id NOT IN :ids")
    void deleteAllByUserIdExceptIds(@Param("userId") int userId, @Param("ids") List<Integer> ids);
}
