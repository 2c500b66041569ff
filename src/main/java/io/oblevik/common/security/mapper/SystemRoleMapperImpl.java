/*
 * Copies id, code, description and createDate between SystemRoleJPA and SystemRole, and nothing
 * else. Users and rights on the result stay as their constructors leave them.
 */
package io.oblevik.common.security.mapper;

import io.oblevik.common.security.domain.SystemRoleJPA;
import io.oblevik.common.security.dto.SystemRole;

import org.springframework.stereotype.Component;

@Component
public class SystemRoleMapperImpl implements SystemRoleMapper {

  @Override
  public SystemRole toDto(SystemRoleJPA model) {
    if ( model == null ) {
      return null;
    }

    SystemRole systemRole = new SystemRole();

    // No collection is touched here, so this mapper never recurses. SystemRightMapperImpl and
    // SystemUserFullMapperImpl can call it per element without looping back through users or
    // rights.
    systemRole.setId( model.getId() );
    systemRole.setCode( model.getCode() );
    systemRole.setDescription( model.getDescription() );
    systemRole.setCreateDate( model.getCreateDate() );

    return systemRole;
  }

  @Override
  public SystemRoleJPA toModel(SystemRole role) {
    if ( role == null ) {
      return null;
    }

    SystemRoleJPA systemRoleJPA = new SystemRoleJPA();

    // The id is copied even when null. createDate is passed as the getter returns it, unlike the
    // user mappers, which wrap it in a new Date.
    systemRoleJPA.setId( role.getId() );
    systemRoleJPA.setCode( role.getCode() );
    systemRoleJPA.setDescription( role.getDescription() );
    systemRoleJPA.setCreateDate( role.getCreateDate() );

    return systemRoleJPA;
  }
}
