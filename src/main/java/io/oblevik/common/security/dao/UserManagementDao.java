/*
 * Reads and updates system users through Spring Data, including case-insensitive lookups, logins
 * by status, role-based login lists and bulk updates of the last-update time and the password.
 */
package io.oblevik.common.security.dao;

import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.domain.UserStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UserManagementDao extends JpaRepository<SystemUserJPA, Integer>{

    @Override
    List<SystemUserJPA> findAll();

    SystemUserJPA findByLogin(String login);

    /**
     * Only the stored login is lowered, so the argument must already be lowercase: a stored Admin
     * matches admin but not Admin. findByEmail below works the same way.
     */
    @Query("select su from SystemUserJPA su where LOWER(su.login) = :login")
    Optional<SystemUserJPA> findByLoginWithIgnoreCase(@Param("login")String login);

    @Query("select su from SystemUserJPA su where LOWER(su.email) = :email")
    SystemUserJPA findByEmail(@Param("email") String email);

    @Query("select login from SystemUserJPA where status = :status ")
    List<String> getLogins(@Param("status")UserStatus status);

    /**
     * Role-based search - get all logins that have given role assigned
     * @param roleId ID to find
     * @return list of logins with user ids
     */
    @Query("select new io.oblevik.common.security.dao.UserLoginId(su.login, su.id) from SystemUserJPA su join su.roles ro where ro.id = :roleId")
    List<UserLoginId> findLoginsByRoleId(@Param("roleId") int roleId);

    /**
     * Stamps the current time on every user holding any of the listed roles, which raises the
     * max(lastupdate) that UserJdbcDao.getLastUpdate reads.
     */
    @Modifying
    @Query("update SystemUserJPA us set lastUpdate = CURRENT_TIMESTAMP where exists (select ro from us.roles ro where ro.id in (:roles))")
    void updateLastUpdateViaRoles(@Param("roles") List<Integer> roleIds);

    /**
     * Stores the given string as is, in a bulk update.
     */
    @Modifying
    @Query("update SystemUserJPA us set us.password = :password where us.id = :id")
    void updatePassword(@Param("password") String password, @Param("id") int id);

}
