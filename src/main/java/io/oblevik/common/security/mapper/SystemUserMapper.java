/*
 * Declares a flat user conversion that leaves roles and preferences out in both directions.
 * JwtTokenMapper and SystemRoleFullMapper use it to embed a user without pulling in that user's
 * roles.
 */
package io.oblevik.common.security.mapper;

import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.dto.SystemUser;

import java.util.List;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(componentModel = "spring")
public interface SystemUserMapper {

  @Mappings({
          // createDate is copied into a new Date, so the entity must have one. roleCodes is left
          // unset on the DTO.
          @Mapping(target = "createDate", expression = "java( new java.util.Date(model.getCreateDate().getTime()) )"),
          @Mapping(target = "roles", ignore = true),
          @Mapping(target = "preferences", ignore = true),
          @Mapping(target = "roleCodes", ignore = true)
  })
  SystemUser toDto(SystemUserJPA model);

  /**
   * The inverse reuses the field pairs of toDto but again ignores roles and preferences.
   * createDate goes back as it stands.
   */
  @InheritInverseConfiguration
  @Mappings({
          @Mapping(target = "roles", ignore = true),
          @Mapping(target = "preferences", ignore = true)
  })
  SystemUserJPA toModel(SystemUser dto);

  List<SystemUserJPA> toModel(List<SystemUser> dto);
}
