/*
 * Declares role conversion that, unlike SystemRoleMapper, also carries the role's users and
 * rights. It delegates users to SystemUserMapper and rights to SystemRightMapper.
 */
package io.oblevik.common.security.mapper;

import io.oblevik.common.security.domain.SystemRoleJPA;
import io.oblevik.common.security.dto.SystemRole;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;

@Mapper(componentModel = "spring", uses = {SystemUserMapper.class, SystemRightMapper.class})
public interface SystemRoleFullMapper {

  SystemRole toDto(SystemRoleJPA model);

  @InheritInverseConfiguration
  SystemRoleJPA toModel(SystemRole role);
}
