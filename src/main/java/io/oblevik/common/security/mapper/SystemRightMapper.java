/*
 * Declares conversions between SystemRightJPA entities and SystemRightDto, including a list form.
 * Roles reach the DTO through the flat SystemRoleMapper but are ignored when an entity is built.
 */
package io.oblevik.common.security.mapper;

import io.oblevik.common.security.domain.SystemRightJPA;
import io.oblevik.common.security.dto.SystemRightDto;

import java.util.List;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.NullValuePropertyMappingStrategy;

@Mapper(uses = SystemRoleMapper.class, componentModel = "spring")
public interface SystemRightMapper {

  List<SystemRightDto> toDto(List<SystemRightJPA> model);

  @Mapping(target = "id", nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.SET_TO_DEFAULT)
  SystemRightDto toDto(SystemRightJPA model);

  @Mapping(target = "roles", ignore = true)
  @InheritInverseConfiguration
  SystemRightJPA toEntity(SystemRightDto dto);
}
