/*
 * Converts system roles between the persistent entity and the DTO, copying id, code, description
 * and create date field by field. Each user and right in the role's collections is converted
 * through the user and right mappers and added one at a time to a freshly built object. toDto maps
 * a null entity to null.
 */
package io.oblevik.common.security;

import io.oblevik.common.security.domain.SystemRightJPA;
import io.oblevik.common.security.domain.SystemRoleJPA;
import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.dto.SystemRightDto;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.common.security.mapper.SystemRightMapper;
import io.oblevik.common.security.mapper.SystemUserMapper;

import org.springframework.stereotype.Component;

@Component
public class SystemRoleConverter {

    private final SystemUserMapper systemUserMapper;
    private final SystemRightMapper systemRightMapper;

    public SystemRoleConverter(final SystemUserMapper systemUserMapper, SystemRightMapper systemRightMapper) {
        this.systemUserMapper = systemUserMapper;
        this.systemRightMapper = systemRightMapper;
    }

    public SystemRole toDto(SystemRoleJPA model) {
        if (model == null) {
            return null;
        }
        final SystemRole dto = new SystemRole();
        dto.setId(model.getId());
        dto.setCode(model.getCode());
        dto.setDescription(model.getDescription());
        dto.setCreateDate(model.getCreateDate());
        // Every nested user and right is converted as well, so the cost grows with the size of
        // both collections.
        for (SystemUserJPA userJPA : model.getUsers()) {
            SystemUser systemUser = systemUserMapper.toDto(userJPA);
            dto.addUser(systemUser);
        }
        for (SystemRightJPA rightJPA : model.getRights()) {
            SystemRightDto rightDto = systemRightMapper.toDto(rightJPA);
            dto.addRight(rightDto);
        }
        return dto;
    }

    /**
     * There is no null check here, so a null DTO throws NullPointerException at getId. Nested
     * users and rights become new entity objects built by the mappers.
     */
    public SystemRoleJPA toModel(SystemRole dto) {
        final SystemRoleJPA model = new SystemRoleJPA();
        model.setId(dto.getId());
        model.setCode(dto.getCode());
        model.setDescription(dto.getDescription());
        model.setCreateDate(dto.getCreateDate());
        for (SystemUser systemUser : dto.getUsers()) {
            SystemUserJPA systemUserJPA = systemUserMapper.toModel(systemUser);
            model.addUser(systemUserJPA);
        }
        for (SystemRightDto systemRightDto : dto.getRights()) {
            SystemRightJPA systemRightJPA = systemRightMapper.toEntity(systemRightDto);
            model.addRight(systemRightJPA);
        }
        return model;
    }

}
