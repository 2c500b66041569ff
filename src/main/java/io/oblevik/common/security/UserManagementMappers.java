/*
 * Groups the user, role and preference mappers behind one Spring service, so user management code
 * needs a single dependency. Each method delegates to exactly one injected mapper or converter and
 * adds no logic of its own.
 */
package io.oblevik.common.security;

import io.oblevik.common.security.domain.SystemRoleJPA;
import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.domain.SystemUserPreferenceJPA;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.common.security.dto.SystemUserPreference;
import io.oblevik.common.security.mapper.SystemRoleMapper;
import io.oblevik.common.security.mapper.SystemUserFullMapper;
import io.oblevik.common.security.mapper.SystemUserMapper;
import io.oblevik.common.security.mapper.SystemUserPreferenceMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserManagementMappers {

    private final SystemUserMapper userMapper;
    private final SystemUserFullMapper userFullMapper;
    private final SystemRoleMapper roleMapper;
    private final SystemUserPreferenceMapper preferenceMapper;
    private final SystemRoleConverter systemRoleConverter;

    @Autowired
    public UserManagementMappers(
            SystemUserMapper userMapper,
            SystemUserFullMapper userFullMapper,
            SystemRoleMapper roleMapper, SystemUserPreferenceMapper preferenceMapper,
            SystemRoleConverter systemRoleConverter) {

        this.userMapper = userMapper;
        this.userFullMapper = userFullMapper;
        this.roleMapper = roleMapper;
        this.preferenceMapper = preferenceMapper;
        this.systemRoleConverter = systemRoleConverter;
    }

    /**
     * Conversion methods are package-private, so only classes in this package can call them; the
     * simple and full user conversions use different mappers.
     */
    SystemUser simpleUserToDto(SystemUserJPA model) {
        return userMapper.toDto(model);
    }

    SystemUser fullUserToDto(SystemUserJPA model) {
        return userFullMapper.toDto(model);
    }

    /**
     * Only the full mapper is used for the user DTO-to-entity direction here.
     */
    SystemUserJPA fullUserToModel(SystemUser dto) {
        return userFullMapper.toModel(dto);
    }

    SystemRoleJPA simpleRoleToModel(SystemRole dto) {
        return roleMapper.toModel(dto);
    }

    /**
     * This role conversion goes through SystemRoleConverter, while simpleRoleToModel uses
     * SystemRoleMapper.
     */
    SystemRoleJPA complexRoleToModel(SystemRole dto) {
        return systemRoleConverter.toModel(dto);
    }

    SystemUserPreferenceJPA simplePreferenceToModel(SystemUserPreference dto) {
        return preferenceMapper.toModel(dto);
    }

}
