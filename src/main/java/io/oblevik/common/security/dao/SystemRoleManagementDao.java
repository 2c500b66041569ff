/*
 * Reads system roles, by code or all at once, and the ids of the rights linked to a role.
 */
package io.oblevik.common.security.dao;

import io.oblevik.common.security.domain.SystemRoleJPA;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface SystemRoleManagementDao extends CrudRepository<SystemRoleJPA, Integer>{

    @Override
    List<SystemRoleJPA> findAll();

    SystemRoleJPA findByCode(String code);

    /**
     * Joins the role to its rights; an unknown role or a role without rights gives an empty set.
     */
    @Query("select ri.id from SystemRoleJPA ro join ro.rights ri where ro.id = :roleId")
    Set<Integer> findRightIds(@Param("roleId") int roleId);

}
