package io.oblevik.common.security;

import io.oblevik.common.security.dto.SystemRightDto;
import io.oblevik.common.security.dto.SystemRole;

import java.util.List;
import java.util.Set;

/**
 * Manages system rights, including the read/write right pairs created, renamed and deleted for
 * each tag and profile.
 */
public interface SystemRightService {
	List<SystemRightDto> getRights();
	SystemRightDto getRight(String code);
	void delete(Integer rightId);
	/**
	 * @param systemRight A new system right data that will be saved (created) to the database
	 * 
	 * @param primaryRole A list of roles that were previously associated with the primaryRight 
	 * (without consideration of the action of adding/removing roles from rights in UI)
	 */
	void save(SystemRightDto systemRight, Set<SystemRole> primaryRole);
	/**
	 * True when another right already uses code. A non-null id is left out of the count, so an
	 * edited right does not clash with its own code.
	 */
	boolean isCodeUsed(String code, Integer id);
	void addTagAccessRights(String tag);
	void changeTagAccessRights(String previousCode, String name);
	void deleteTagAccessRights(String name);
	void importRight(SystemRightDto right);
	void changeProfileRights(String previousCode, String name);
	void addProfileRights(String profile);
	void deleteProfileAccessRights(String code);
	boolean isRightsForProfile(String profile);
}
