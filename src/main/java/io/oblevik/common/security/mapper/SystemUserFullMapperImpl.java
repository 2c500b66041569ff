/*
 * Converts a user with its roles and preferences in both directions, plus lists of users toward
 * entities. Roles go through the flat SystemRoleMapper, so they arrive without users or rights.
 * Preferences go through SystemUserPreferenceMapper, which leaves each preference entity's user
 * unset. The user's own fields are copied directly, and roleCodes is never set on the DTO.
 */
package io.oblevik.common.security.mapper;

import io.oblevik.common.security.domain.SystemRoleJPA;
import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.domain.SystemUserPreferenceJPA;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.common.security.dto.SystemUserPreference;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemUserFullMapperImpl implements SystemUserFullMapper {

  @Autowired
  private SystemRoleMapper systemRoleMapper;
  /**
   * Both mappers are injected fields, so this bean works only once Spring has wired it.
   * Constructing it with new leaves them null, and the set conversions would then throw.
   */
  @Autowired
  private SystemUserPreferenceMapper systemUserPreferenceMapper;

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
    // A null roles or preferences set on the entity stays null on the DTO; it does not become an
    // empty set.
    systemUser.setRoles( systemRoleJPASetToSystemRoleSet( model.getRoles() ) );
    systemUser.setPreferences( systemUserPreferenceJPASetToSystemUserPreferenceSet( model.getPreferences() ) );
    // createDate is rebuilt from getTime(), so the DTO holds its own java.util.Date instance. A
    // null createDate throws NullPointerException here before the DTO is returned.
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
    // Toward the entity, createDate is set as the DTO returns it, with no copy and no null check.
    // The id is likewise set even when null.
    systemUserJPA.setCreateDate( dto.getCreateDate() );
    systemUserJPA.setStatus( dto.getStatus() );
    systemUserJPA.setExternallyManaged( dto.isExternallyManaged() );
    systemUserJPA.setRoles( systemRoleSetToSystemRoleJPASet( dto.getRoles() ) );
    // Each preference entity comes back with its user unset, as SystemUserPreferenceMapper ignores
    // that link.
    systemUserJPA.setPreferences( systemUserPreferenceSetToSystemUserPreferenceJPASet( dto.getPreferences() ) );

    return systemUserJPA;
  }

  @Override
  public List<SystemUserJPA> toModel(List<SystemUser> dto) {
    if ( dto == null ) {
      return null;
    }

    List<SystemUserJPA> list = new ArrayList<>( dto.size() );
    for ( SystemUser systemUser : dto ) {
      // Each element goes through the single-item toModel. A null element becomes a null entry,
      // and the size and order match the input.
      list.add( toModel( systemUser ) );
    }

    return list;
  }

  protected Set<SystemRole> systemRoleJPASetToSystemRoleSet(Set<SystemRoleJPA> set) {
    if ( set == null ) {
      return null;
    }

    // For example, 12 roles: 12 / 0.75 = 16, plus 1 gives 17, which beats the floor of 16. The set
    // then holds 12 entries without resizing, and the LinkedHashSet keeps the source order.
    Set<SystemRole> set1 = new LinkedHashSet<>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
    for ( SystemRoleJPA systemRoleJPA : set ) {
      set1.add( systemRoleMapper.toDto( systemRoleJPA ) );
    }

    return set1;
  }

  protected Set<SystemUserPreference> systemUserPreferenceJPASetToSystemUserPreferenceSet(Set<SystemUserPreferenceJPA> set) {
    if ( set == null ) {
      return null;
    }

    Set<SystemUserPreference> set1 = new LinkedHashSet<>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
    for ( SystemUserPreferenceJPA systemUserPreferenceJPA : set ) {
      set1.add( systemUserPreferenceMapper.toDto( systemUserPreferenceJPA ) );
    }

    return set1;
  }

  protected Set<SystemRoleJPA> systemRoleSetToSystemRoleJPASet(Set<SystemRole> set) {
    if ( set == null ) {
      return null;
    }

    Set<SystemRoleJPA> set1 = new LinkedHashSet<>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
    for ( SystemRole systemRole : set ) {
      // Roles converted back carry no users or rights, because SystemRoleMapper ignores both.
      set1.add( systemRoleMapper.toModel( systemRole ) );
    }

    return set1;
  }

  protected Set<SystemUserPreferenceJPA> systemUserPreferenceSetToSystemUserPreferenceJPASet(Set<SystemUserPreference> set) {
    if ( set == null ) {
      return null;
    }

    Set<SystemUserPreferenceJPA> set1 = new LinkedHashSet<>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
    for ( SystemUserPreference systemUserPreference : set ) {
      set1.add( systemUserPreferenceMapper.toModel( systemUserPreference ) );
    }

    return set1;
  }
}
