/*
 * Converts system rights between entity and DTO form, singly or as a list. Going to the DTO, each
 * right's roles are converted by the injected SystemRoleMapper, which copies only the role's own
 * fields, so the object graph stops there. Going to the entity, roles are left unset.
 */
package io.oblevik.common.security.mapper;

import io.oblevik.common.security.domain.SystemRightJPA;
import io.oblevik.common.security.domain.SystemRoleJPA;
import io.oblevik.common.security.dto.SystemRightDto;
import io.oblevik.common.security.dto.SystemRole;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemRightMapperImpl implements SystemRightMapper {

  @Autowired
  private SystemRoleMapper systemRoleMapper;

  @Override
  public List<SystemRightDto> toDto(List<SystemRightJPA> model) {
    if ( model == null ) {
      return null;
    }

    List<SystemRightDto> list = new ArrayList<>( model.size() );
    for ( SystemRightJPA systemRightJPA : model ) {
      // Each element goes through the single-item toDto. A null element becomes a null entry, and
      // the size and order match the input.
      list.add( toDto( systemRightJPA ) );
    }

    return list;
  }

  @Override
  public SystemRightDto toDto(SystemRightJPA model) {
    if ( model == null ) {
      return null;
    }

    SystemRightDto systemRightDto = new SystemRightDto();

    systemRightDto.setId( model.getId() );
    systemRightDto.setCode( model.getCode() );
    systemRightDto.setDescription( model.getDescription() );
    systemRightDto.setCreateDate( model.getCreateDate() );
    // The roles set is rebuilt element by element into a new set. A null set on the entity stays
    // null on the DTO rather than becoming empty.
    systemRightDto.setRoles( systemRoleJPASetToSystemRoleSet( model.getRoles() ) );

    return systemRightDto;
  }

  @Override
  public SystemRightJPA toEntity(SystemRightDto dto) {
    if ( dto == null ) {
      return null;
    }

    SystemRightJPA systemRightJPA = new SystemRightJPA();

    // A null id is not copied, which leaves the entity's own default in place.
    if ( dto.getId() != null ) {
      systemRightJPA.setId( dto.getId() );
    }
    systemRightJPA.setCode( dto.getCode() );
    systemRightJPA.setDescription( dto.getDescription() );
    systemRightJPA.setCreateDate( dto.getCreateDate() );

    return systemRightJPA;
  }

  protected Set<SystemRole> systemRoleJPASetToSystemRoleSet(Set<SystemRoleJPA> set) {
    if ( set == null ) {
      return null;
    }

    // The capacity is sized so that the set does not rehash under the default 0.75 load factor,
    // with a floor of 16. For 20 roles: 20 / 0.75 = 26.67, cast to 26, plus 1 gives 27.
    // LinkedHashSet keeps the source's iteration order.
    Set<SystemRole> set1 = new LinkedHashSet<>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
    for ( SystemRoleJPA systemRoleJPA : set ) {
      set1.add( systemRoleMapper.toDto( systemRoleJPA ) );
    }

    return set1;
  }
}
