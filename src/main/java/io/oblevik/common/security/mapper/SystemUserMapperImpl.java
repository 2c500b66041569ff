/*
 * Copies a user's scalar fields between SystemUserJPA and SystemUser, singly or as a list toward
 * entities, without touching roles or preferences. It has no injected dependencies, so it sits at
 * the bottom of the mapper graph and cannot recurse into other mappers.
 */
package io.oblevik.common.security.mapper;

import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.dto.SystemUser;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SystemUserMapperImpl implements SystemUserMapper {

  @Override
  public SystemUser toDto(SystemUserJPA model) {
    if ( model == null ) {
      return null;
    }

    SystemUser systemUser = new SystemUser();

    systemUser.setPassword( model.getPassword() );

    systemUser.setEmail( model.getEmail() );
    systemUser.setId( model.getId() );
    systemUser.setLogin( model.getLogin() );
    systemUser.setPasswordStatus( model.getPasswordStatus() );
    systemUser.setFirstName( model.getFirstName() );
    systemUser.setLastName( model.getLastName() );
    systemUser.setStatus( model.getStatus() );
    systemUser.setExternallyManaged( model.isExternallyManaged() );
    // A new Date is built from getTime(). An entity with a null createDate makes this line throw
    // NullPointerException instead of returning a DTO.
    systemUser.setCreateDate( new java.util.Date(model.getCreateDate().getTime()) );

    return systemUser;
  }

  @Override
  public SystemUserJPA toModel(SystemUser dto) {
    if ( dto == null ) {
      return null;
    }

    SystemUserJPA systemUserJPA = new SystemUserJPA();

    systemUserJPA.setId( dto.getId() );
    systemUserJPA.setLogin( dto.getLogin() );
    systemUserJPA.setPassword( dto.getPassword() );
    systemUserJPA.setPasswordStatus( dto.getPasswordStatus() );
    systemUserJPA.setFirstName( dto.getFirstName() );
    systemUserJPA.setLastName( dto.getLastName() );
    systemUserJPA.setEmail( dto.getEmail() );
    // Toward the entity, createDate is set as the DTO returns it, so null passes through. The id
    // is also set even when null.
    systemUserJPA.setCreateDate( dto.getCreateDate() );
    systemUserJPA.setStatus( dto.getStatus() );
    systemUserJPA.setExternallyManaged( dto.isExternallyManaged() );

    return systemUserJPA;
  }

  @Override
  public List<SystemUserJPA> toModel(List<SystemUser> dto) {
    if ( dto == null ) {
      return null;
    }

    List<SystemUserJPA> list = new ArrayList<>( dto.size() );
    for ( SystemUser systemUser : dto ) {
      // Null elements become null entries, and an empty list gives an empty list.
      list.add( toModel( systemUser ) );
    }

    return list;
  }
}
