package io.oblevik.common.security.dao;

import io.oblevik.common.security.domain.SystemUserPreferenceJPA;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

/**
 * Interface used to manage user preferences.
 * Uses Spring JPA automatic implementation.
 */
public interface SystemUserPreferenceJPADao extends CrudRepository<SystemUserPreferenceJPA, Integer>{

    /**
     * Changes every row of this user and key; nothing is inserted when no row exists.
     */
    @Modifying
    @Query("update SystemUserPreferenceJPA set value = :value where user.id = :id and key = :key")
    void updateValue(@Param("id") int id, @Param("key") String key, @Param("value") String value);

    /**
     * Finds the preferences of a user stored under the given key.
     * @param id user id
     * @param key preference key
     * @return matching preference JPA entities, empty if none are stored
     */
    @Query("select up from SystemUserPreferenceJPA up where up.user.id = :id and up.key = :key")
    List<SystemUserPreferenceJPA> findValue(@Param("id") int id, @Param("key") String key);

    /**
     * Removes all preferences of the user stored under the key; does nothing when none exist.
     */
    @Modifying
    @Query("delete from SystemUserPreferenceJPA where user.id = :id and key = :key")
    void removePreference(@Param("id") int id, @Param("key") String key);
}
