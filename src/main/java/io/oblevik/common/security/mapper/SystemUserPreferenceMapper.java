/*
 * Declares preference conversion in both directions. The user link is ignored when an entity is
 * built, and toDto inherits the inverse field pairs.
 */
package io.oblevik.common.security.mapper;

import io.oblevik.common.security.domain.SystemUserPreferenceJPA;
import io.oblevik.common.security.dto.SystemUserPreference;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(componentModel = "spring")
public interface SystemUserPreferenceMapper {

  @Mapping(target = "user", ignore = true)
  SystemUserPreferenceJPA toModel(SystemUserPreference dto);

  @InheritInverseConfiguration
  SystemUserPreference toDto(SystemUserPreferenceJPA model);
}
