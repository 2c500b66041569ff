/*
 * Implements JwtTokenMapper by copying each token field in turn. The nested user is handed to the
 * injected SystemUserMapper, whose declared mappings ignore the user's roles and preferences, so a
 * token's user carries only its own scalar fields in either direction.
 */
package io.oblevik.common.security.mapper;

import io.oblevik.common.security.domain.JwtToken;
import io.oblevik.common.security.dto.JwtTokenDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JwtTokenMapperImpl implements JwtTokenMapper {

  @Autowired
  private SystemUserMapper systemUserMapper;

  @Override
  public JwtToken toModel(JwtTokenDto dto) {
    if ( dto == null ) {
      return null;
    }

    JwtToken jwtToken = new JwtToken();

    // The id is copied only when non-null. A null DTO id therefore leaves whatever the JwtToken
    // constructor set, whereas toDto copies the id unconditionally.
    if ( dto.getId() != null ) {
      jwtToken.setId( dto.getId() );
    }
    jwtToken.setToken( dto.getToken() );
    jwtToken.setCreateDate( dto.getCreateDate() );
    jwtToken.setExpirationDate( dto.getExpirationDate() );
    jwtToken.setTokenType( dto.getTokenType() );
    // A null user stays null, because SystemUserMapperImpl.toModel returns null for null input.
    jwtToken.setUser( systemUserMapper.toModel( dto.getUser() ) );

    return jwtToken;
  }

  @Override
  public JwtTokenDto toDto(JwtToken model) {
    if ( model == null ) {
      return null;
    }

    JwtTokenDto jwtTokenDto = new JwtTokenDto();

    jwtTokenDto.setId( model.getId() );
    jwtTokenDto.setToken( model.getToken() );
    jwtTokenDto.setCreateDate( model.getCreateDate() );
    jwtTokenDto.setExpirationDate( model.getExpirationDate() );
    jwtTokenDto.setUser( systemUserMapper.toDto( model.getUser() ) );
    jwtTokenDto.setTokenType( model.getTokenType() );

    return jwtTokenDto;
  }
}
