/*
 * Converts a role together with its users and rights, in both directions. Each user goes through
 * SystemUserMapper and each right through SystemRightMapper, so nesting is one level deep. Users
 * come across without roles or preferences. Rights going to the DTO carry roles stripped of users
 * and rights, and rights going to the entity carry no roles. Null sets stay null; otherwise a new
 * LinkedHashSet keeps the source order.
 */
package io.oblevik.common.security.mapper;

import io.oblevik.common.security.domain.SystemRightJPA;
import io.oblevik.common.security.domain.SystemRoleJPA;
import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.dto.SystemRightDto;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.dto.SystemUser;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemRoleFullMapperImpl implements SystemRoleFullMapper {

  @Autowired
  private SystemUserMapper systemUserMapper;
  @Autowired
  private SystemRightMapper systemRightMapper;

  @Override
  public SystemRole toDto(SystemRoleJPA model) {
    if ( model == null ) {
      return null;
    }

    SystemRole systemRole = new SystemRole();

    systemRole.setId( model.getId() );
    systemRole.setCode( model.getCode() );
    systemRole.setDescription( model.getDescription() );
    systemRole.setCreateDate( model.getCreateDate() );
    // Users are mapped by SystemUserMapper.toDto, which rebuilds createDate from getTime(). Every
    // user in the set therefore needs a non-null createDate.
    systemRole.setUsers( systemUserJPASetToSystemUserSet( model.getUsers() ) );
    systemRole.setRights( systemRightJPASetToSystemRightDtoSet( model.getRights() ) );

    return systemRole;
  }

  @Override
  public SystemRoleJPA toModel(SystemRole role) {
    if ( role == null ) {
      return null;
    }

    SystemRoleJPA systemRoleJPA = new SystemRoleJPA();

    // Unlike SystemRightMapperImpl.toEntity, the id here is copied even when null.
    systemRoleJPA.setId( role.getId() );
    systemRoleJPA.setCode( role.getCode() );
    systemRoleJPA.setDescription( role.getDescription() );
    systemRoleJPA.setCreateDate( role.getCreateDate() );
    systemRoleJPA.setUsers( systemUserSetToSystemUserJPASet( role.getUsers() ) );
    systemRoleJPA.setRights( systemRightDtoSetToSystemRightJPASet( role.getRights() ) );

    return systemRoleJPA;
  }

  protected Set<SystemUser> systemUserJPASetToSystemUserSet(Set<SystemUserJPA> set) {
    if ( set == null ) {
      return null;
    }

    // For example, 3 users: 3 / 0.75 = 4, plus 1 is 5, and the floor raises it to 16. A set only
    // grows past 16 buckets once it holds more than 11 elements.
    Set<SystemUser> set1 = new LinkedHashSet<>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
    for ( SystemUserJPA systemUserJPA : set ) {
      set1.add( systemUserMapper.toDto( systemUserJPA ) );
    }

    return set1;
  }

  protected Set<SystemRightDto> systemRightJPASetToSystemRightDtoSet(Set<SystemRightJPA> set) {
    if ( set == null ) {
      return null;
    }

    Set<SystemRightDto> set1 = new LinkedHashSet<>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
    for ( SystemRightJPA systemRightJPA : set ) {
      set1.add( systemRightMapper.toDto( systemRightJPA ) );
    }

    return set1;
  }

  protected Set<SystemUserJPA> systemUserSetToSystemUserJPASet(Set<SystemUser> set) {
    if ( set == null ) {
      return null;
    }

    Set<SystemUserJPA> set1 = new LinkedHashSet<>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
    for ( SystemUser systemUser : set ) {
      // Going back, each user entity is built without roles or preferences, because
      // SystemUserMapper ignores them.
      set1.add( systemUserMapper.toModel( systemUser ) );
    }

    return set1;
  }

  protected Set<SystemRightJPA> systemRightDtoSetToSystemRightJPASet(Set<SystemRightDto> set) {
    if ( set == null ) {
      return null;
    }

    Set<SystemRightJPA> set1 = new LinkedHashSet<>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
    for ( SystemRightDto systemRightDto : set ) {
      // Right entities built here have no roles, since SystemRightMapper ignores roles on this
      // path.
      set1.add( systemRightMapper.toEntity( systemRightDto ) );
    }

    return set1;
  }
}
