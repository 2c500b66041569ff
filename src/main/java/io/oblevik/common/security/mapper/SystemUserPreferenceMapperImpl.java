/*
 * Copies id, key and value between SystemUserPreferenceJPA and SystemUserPreference, and nothing
 * else.
 */
package io.oblevik.common.security.mapper;

import io.oblevik.common.security.domain.SystemUserPreferenceJPA;
import io.oblevik.common.security.dto.SystemUserPreference;

import org.springframework.stereotype.Component;

@Component
public class SystemUserPreferenceMapperImpl implements SystemUserPreferenceMapper {

  @Override
  public SystemUserPreferenceJPA toModel(SystemUserPreference dto) {
    if ( dto == null ) {
      return null;
    }

    SystemUserPreferenceJPA systemUserPreferenceJPA = new SystemUserPreferenceJPA();

    // The entity's user is left unset, so a preference entity built here has no owning user until
    // something assigns one. SystemUserFullMapperImpl calls this once per preference.
    systemUserPreferenceJPA.setId( dto.getId() );
    systemUserPreferenceJPA.setKey( dto.getKey() );
    systemUserPreferenceJPA.setValue( dto.getValue() );

    return systemUserPreferenceJPA;
  }

  @Override
  public SystemUserPreference toDto(SystemUserPreferenceJPA model) {
    if ( model == null ) {
      return null;
    }

    SystemUserPreference systemUserPreference = new SystemUserPreference();

    // All three fields are copied even when null, and null input gives null output.
    systemUserPreference.setId( model.getId() );
    systemUserPreference.setKey( model.getKey() );
    systemUserPreference.setValue( model.getValue() );

    return systemUserPreference;
  }
}
