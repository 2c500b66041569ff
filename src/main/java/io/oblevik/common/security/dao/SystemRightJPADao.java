/*
 * Queries and updates system rights keyed by their code string, with count queries that let
 * callers check that a code is unique before saving.
 */
package io.oblevik.common.security.dao;

import io.oblevik.common.security.domain.SystemRightJPA;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface SystemRightJPADao extends CrudRepository<SystemRightJPA, Integer>{

    @Override
    List<SystemRightJPA> findAll();

    @Query("select count(*) from SystemRightJPA where code=:code")
    long countByCode(@Param("code")String code);

    /**
     * Counts other rights using the code by excluding the one with the given id, so an edited
     * right that keeps its own code gives 0.
     */
    @Query("select count(*) from SystemRightJPA where id<>:id and code=:code")
    long countByCodeWithoutOne(@Param("code")String code, @Param("id")int id);

    @Modifying
    @Query("update SystemRightJPA set code=:newCode where code=:previousCode")
    void updateCode(@Param("previousCode")String previousCode, @Param("newCode")String newCode);

    @Modifying
    @Query("update SystemRightJPA set description=:description where code=:code")
    void updateDescription(@Param("description")String description, @Param("code")String code);

    @Query("from SystemRightJPA where code=:code")
    SystemRightJPA getByCode(@Param("code")String code);

    /**
     * Counts stored rights whose code is in the list; duplicates in the list are not counted
     * twice, so [A, B, A] with A and B stored gives 2, not 3.
     */
    @Query("select count(*) from SystemRightJPA where code in (:codes)")
    long countByCodes(@Param("codes")List<String> codes);

}
