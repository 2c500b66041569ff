/*
 * Declares two-way conversion between JwtToken and JwtTokenDto as a Spring bean. The nested user
 * field is delegated to SystemUserMapper.
 */
package io.oblevik.common.security.mapper;

import io.oblevik.common.security.domain.JwtToken;
import io.oblevik.common.security.dto.JwtTokenDto;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;

@Mapper(componentModel = "spring", uses = {SystemUserMapper.class })
public interface JwtTokenMapper {

  JwtToken toModel(JwtTokenDto dto);

  @InheritInverseConfiguration
  JwtTokenDto toDto(JwtToken model);
}
