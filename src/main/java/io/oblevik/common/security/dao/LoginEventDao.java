/*
 * Reads login events as lists, either all of them or those of one user id.
 */
package io.oblevik.common.security.dao;

import io.oblevik.common.security.domain.LoginEvent;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface LoginEventDao extends CrudRepository<LoginEvent, Integer> {

    @Override
    List<LoginEvent> findAll();

    List<LoginEvent> findByUserId(Integer userId);
}
