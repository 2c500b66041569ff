/*
 * Declares a flat role conversion that copies only the role's own fields and leaves users and
 * rights out in both directions. SystemRightMapper and SystemUserFullMapper use it to embed roles
 * without following links back.
 */
package io.oblevik.common.security.mapper;

import io.oblevik.common.security.domain.SystemRoleJPA;
import io.oblevik.common.security.dto.SystemRole;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(componentModel = "spring")
public interface SystemRoleMapper {

  @Mappings({
    @Mapping(target = "users", ignore = true),
    @Mapping(target = "rights", ignore = true)
  })
  SystemRole toDto(SystemRoleJPA model);

  @Mappings({
    @Mapping(target = "users", ignore = true),
    @Mapping(target = "rights", ignore = true)
  })
  @InheritInverseConfiguration
  SystemRoleJPA toModel(SystemRole role);

}
