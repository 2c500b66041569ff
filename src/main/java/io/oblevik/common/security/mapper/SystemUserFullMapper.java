/*
 * Declares user conversion that also carries roles and preferences, plus a list form toward
 * entities. Roles use the flat SystemRoleMapper.
 */
package io.oblevik.common.security.mapper;

import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.dto.SystemUser;

import java.util.List;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(uses = {SystemRoleMapper.class, SystemUserPreferenceMapper.class, JwtTokenMapper.class}, componentModel = "spring")
public interface SystemUserFullMapper {

  @Mappings({
          // createDate is rebuilt as a new java.util.Date from its millisecond time, so
          // model.getCreateDate() must not be null. roleCodes is never filled from the entity.
          @Mapping(target = "createDate", expression = "java( new java.util.Date(model.getCreateDate().getTime()) )"),
          @Mapping(target = "roleCodes", ignore = true)
  })
  SystemUser toDto(SystemUserJPA model);

  @InheritInverseConfiguration(name ="toDto")
  SystemUserJPA toModel(SystemUser dto);

  List<SystemUserJPA> toModel(List<SystemUser> dto);
}
