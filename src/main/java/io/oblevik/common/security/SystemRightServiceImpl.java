/*
 * Manages system rights and keeps the roles holding them consistent: it creates, saves, renames
 * and deletes rights, including the read/write pairs built from tag category names and profile
 * names. When delete, save or element deletion takes a right away from a role, or a tag right's
 * code changes, the users of the affected roles have all their tokens revoked and their last
 * update bumped through the user DAO. save persists the right first, then strips it from roles
 * that were dropped from the selection, then adds it to the selected roles.
 */
package io.oblevik.common.security;

import io.oblevik.common.security.dao.SystemRightJPADao;
import io.oblevik.common.security.dao.SystemRoleManagementDao;
import io.oblevik.common.security.dao.UserManagementDao;
import io.oblevik.common.security.domain.SystemRightJPA;
import io.oblevik.common.security.domain.SystemRights;
import io.oblevik.common.security.domain.SystemRoleJPA;
import io.oblevik.common.security.dto.SystemRightDto;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.mapper.SystemRightMapper;
import io.oblevik.common.utils.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class SystemRightServiceImpl implements SystemRightService {
	
	private final SystemRightJPADao rightDao;
	private final SystemRoleManagementDao roleDao;
	private final UserManagementDao userDao;
	private final SystemRightMapper systemRightMapper;
	/**
	 * Receives a map from login to user id and revokes the tokens of those users.
	 */
	private final UserTokenRevocationService tokenRevocationService;
	
	@Transactional(readOnly=true)
	@Override
	public List<SystemRightDto> getRights() {
		return systemRightMapper.toDto(rightDao.findAll());
	}

	@Transactional(readOnly=true)
	@Override
	public SystemRightDto getRight(String code) {
		return systemRightMapper.toDto(rightDao.getByCode(code));
	}
	
	@Transactional
	@Override
	public void delete(Integer rightId) {
		// An unknown id does nothing. The roles are copied into a new list so the loop and the
		// later revoke do not read right.getRoles() while the role side is being edited. Roles are
		// unlinked and saved before the right itself is deleted.
		rightDao.findById(rightId).ifPresent(right -> {
			List<SystemRoleJPA> roles = new ArrayList<>(right.getRoles());
			roles.forEach(role -> role.getRights().remove(right));
			roleDao.saveAll(roles);
			revokeAndTouch(roles);
			rightDao.delete(right);
		});
	}

	@Transactional
	@Override
	public void save(SystemRightDto systemRight, Set<SystemRole> primaryRole) {
		log.info("saving right {}", systemRight);
		// The persisted entity is kept because both role passes below link and unlink this
		// instance.
		SystemRightJPA savedRight = rightDao.save(systemRightMapper.toEntity(systemRight));
		processDeletedRoles(systemRight, primaryRole, savedRight);
		processUpdatedRoles(systemRight, savedRight);
		log.trace("right {} saved successfully", systemRight);
	}

	private void processUpdatedRoles(SystemRightDto dto, SystemRightJPA savedRight) {
		// Every selected role is listed here, including those that already held the right, so all
		// of them get their last update bumped, but none are revoked because they gain rather than
		// lose.
		List<Integer> toUpdate = dto.getRoles().stream().map(SystemRole::getId).collect(Collectors.toList());
		Iterable<SystemRoleJPA> rolesToUpdate = roleDao.findAllById(toUpdate);
		for (SystemRoleJPA systemRoleJPA : rolesToUpdate) {
			systemRoleJPA.addRight(savedRight);
		}
		log.info("adding right {} to roles {}", dto, SystemRoleJPA.getRolesCodes(rolesToUpdate));
		roleDao.saveAll(rolesToUpdate);

		// Skips the bulk update when no role is selected.
		if (!toUpdate.isEmpty()) {
            userDao.updateLastUpdateViaRoles(toUpdate);
		}
	}

	private void processDeletedRoles(SystemRightDto dto, Set<SystemRole> primaryRole, SystemRightJPA savedRight) {
		List<Integer> toDelete = new ArrayList<>();
		// Relies on SystemRole equality. Example: previous roles {A, B} and selected {B, C} give
		// toDelete = [A].
		for (SystemRole previous : primaryRole) {
			if(!dto.getRoles().contains(previous)){
				toDelete.add(previous.getId());
			}
		}
		
		Iterable<SystemRoleJPA> rolesToDelete = roleDao.findAllById(toDelete);
		//Only roles that actually lost the right get their users revoked;
		//some of them might never have had it.
        List<SystemRoleJPA> rolesThatLostRight = new ArrayList<>();
		for (SystemRoleJPA systemRoleJPA : rolesToDelete) {
			// remove returns true only when the role really held the right.
			if (systemRoleJPA.getRights().remove(savedRight)) {
                rolesThatLostRight.add(systemRoleJPA);
			}
		}
		log.info("deleting right {} from roles {}", dto, SystemRoleJPA.getRolesCodes(rolesToDelete));
		roleDao.saveAll(rolesToDelete);

		// Last update is bumped for every deselected role, even one that never held the right, but
		// only rolesThatLostRight are revoked.
		if (!toDelete.isEmpty()) {
            userDao.updateLastUpdateViaRoles(toDelete);
		}
        revokeUsersOfRoles(rolesThatLostRight);
	}

	@Override
	public boolean isCodeUsed(String code, Integer idToSkip) {
		if(idToSkip == null){
			return rightDao.countByCode(code) > 0;
		}
		else{
			return rightDao.countByCodeWithoutOne(code, idToSkip)>0;
		}
	}

	@Transactional
	@Override
	public void addTagAccessRights(String categoryName) {
		// Existing rights are left as they are; the flag false stops their descriptions from being
		// overwritten.
		addRightIfNotExists(createReadTagRight(categoryName), false);
		addRightIfNotExists(createWriteTagRight(categoryName), false);
	}

	@Transactional
	@Override
	public void changeTagAccessRights(String previousCode, String categoryName) {
		//Users of roles holding a right whose code actually changed get their tokens revoked
        //and their last update bumped.
        Set<SystemRoleJPA> rolesOfRenamedRights = new LinkedHashSet<>();
		// Read is renamed before write, and the roles of both are merged so one revoke-and-touch
		// pass covers them.
		rolesOfRenamedRights.addAll(renameReadTagRight(previousCode, categoryName));
		rolesOfRenamedRights.addAll(renameWriteTagRight(previousCode, categoryName));
        revokeAndTouch(rolesOfRenamedRights);
	}

	@Transactional
	@Override
	public void deleteTagAccessRights(String previousCode) {
		// Derives both codes by prefixing the category name with the read and write category
		// prefixes.
		deleteRightsForElement(SystemRights.PAR_R_CAT_ + previousCode, SystemRights.PAR_W_CAT_ + previousCode);
	}

	private void deleteRightsForElement(String previousCodeR, String previousCodeW) {
		SystemRightJPA rightR = rightDao.getByCode(previousCodeR);
		SystemRightJPA rightW = rightDao.getByCode(previousCodeW);
		// When neither right exists there is nothing to unlink or revoke.
		if(rightR == null && rightW == null){
			return;
		}

        //Collect all affected roles before removing rights, so they can be revoked later.
        Set<SystemRoleJPA> affectedRoles = new LinkedHashSet<>();
        if (rightR != null) {
            affectedRoles.addAll(rightR.getRoles());
        }
        if (rightW != null) {
            affectedRoles.addAll(rightW.getRoles());
        }

		// The rights are removed from each role's collection before the right entities are
		// deleted, so no role still refers to a deleted right. A role holding only one of the pair
		// is unaffected by the other removal.
		for (SystemRoleJPA role : affectedRoles) {
			if(rightR != null){
				role.getRights().remove(rightR);
			}
			if(rightW != null){
				role.getRights().remove(rightW);
			}
		}

        // Roles are gathered before the deletes, so revocation still sees their users.
        revokeAndTouch(affectedRoles);
		if(rightR != null){
			rightDao.delete(rightR);
		}
		if(rightW != null){
			rightDao.delete(rightW);
		}
	}

	@Override
	public void importRight(SystemRightDto right) {
		// Unlike the tag and profile paths, an existing right has its description overwritten when
		// it differs.
		addRightIfNotExists(right, true);
	}

	@Transactional
	@Override
	public void changeProfileRights(String previousCode, String name) {
		// Write is renamed before read. Unlike the tag rename, this path has no equal-code
		// shortcut, and it revokes no tokens and touches no users.
		updateWriteProfileRight(previousCode, name);
		updateReadProfileRight(previousCode, name);
	}

	@Override
	public void addProfileRights(String profile) {
		// Creates the PROD_R_ and PROD_W_ rights for the profile when they are missing; existing
		// ones keep their description.
		addRightIfNotExists(createReadProfileRight(profile), false);
		addRightIfNotExists(createWriteProfileRight(profile), false);
	}

	private static SystemRightDto createReadProfileRight(String code) {
		SystemRightDto systemRightDto = new SystemRightDto("PROD_R_" + code);
		systemRightDto.setDescription(Messages.message("create.profile.read.right.description", code));
		return systemRightDto;
	}

	private static SystemRightDto createWriteProfileRight(String code) {
		SystemRightDto systemRightDto = new SystemRightDto("PROD_W_" + code);
		systemRightDto.setDescription(Messages.message("create.profile.write.right.description", code));
		return systemRightDto;
	}

    private Collection<SystemRoleJPA> renameWriteTagRight(String previousCode, String categoryName) {
		String newWriteRightName = SystemRights.PAR_W_CAT_ + categoryName;
        Collection<SystemRoleJPA> roles = renameRight(SystemRights.PAR_W_CAT_ + previousCode, newWriteRightName);
		rightDao.updateDescription(Messages.message("create.tag.write.right.description", categoryName),
				newWriteRightName);
        return roles;
	}

    private Collection<SystemRoleJPA> renameReadTagRight(String previousCode, String categoryName) {
		String newReadRightName = SystemRights.PAR_R_CAT_ + categoryName;
        Collection<SystemRoleJPA> roles = renameRight(SystemRights.PAR_R_CAT_ + previousCode, newReadRightName);
		rightDao.updateDescription(Messages.message("create.tag.read.right.description", categoryName),
				newReadRightName);
        return roles;
	}

    private Collection<SystemRoleJPA> renameRight(String oldCode, String newCode) {
        // An unchanged code skips the update and returns no roles, so nobody is revoked.
        if (oldCode.equals(newCode)) {
            return List.of();
        }
		SystemRightJPA right = rightDao.getByCode(oldCode);
		// The roles are copied before updateCode. A change in case only, e.g. "PAR_R_CAT_abc" to
		// "PAR_R_CAT_ABC", changes the code too, so its roles are returned as well.
		List<SystemRoleJPA> roles = right != null ? new ArrayList<>(right.getRoles()) : List.of();
		// Runs even when no right with oldCode was found; the returned list is then empty.
		rightDao.updateCode(oldCode, newCode);
        return roles;
	}

    /** Revokes tokens of all users of the given roles and bumps their lastUpdate. */
    private void revokeAndTouch(Collection<SystemRoleJPA> roles) {
        // An empty collection skips both the revocation and the bulk update query.
        if (roles.isEmpty()) {
            return;
        }
        revokeUsersOfRoles(roles);
        userDao.updateLastUpdateViaRoles(roles.stream().map(SystemRoleJPA::getId).toList());
    }

    private void revokeUsersOfRoles(Collection<SystemRoleJPA> roles) {
        // Keyed by login, so a user found in several roles is revoked only once.
        Map<String, Integer> userIdsByLogin = new HashMap<>();
        for (SystemRoleJPA role : roles) {
            role.getUsers().forEach(user -> userIdsByLogin.put(user.getLogin(), user.getId()));
        }
        // No call is made when the roles have no users.
        if (!userIdsByLogin.isEmpty()) {
            tokenRevocationService.revokeAll(userIdsByLogin);
        }
    }

	private static SystemRightDto createReadTagRight(String categoryName) {
		SystemRightDto systemRightDto = new SystemRightDto(SystemRights.PAR_R_CAT_ + categoryName);
		systemRightDto.setDescription(Messages.message("create.tag.read.right.description", categoryName));
		return systemRightDto;
	}

	private static SystemRightDto createWriteTagRight(String categoryName) {
		SystemRightDto systemRightDto = new SystemRightDto(SystemRights.PAR_W_CAT_ + categoryName);
		systemRightDto.setDescription(Messages.message("create.tag.write.right.description", categoryName));
		return systemRightDto;
	}
	
	private void updateWriteProfileRight(String previousCode, String newProfileName) {
		String newWriteRightName = "PROD_W_" +newProfileName;
		rightDao.updateCode("PROD_W_" +previousCode,  newWriteRightName);
		rightDao.updateDescription(Messages.message("create.profile.write.right.description", newProfileName), newWriteRightName);
	}
	
	private void updateReadProfileRight(String previousCode, String newProfileName) {
		String newReadRightName = "PROD_R_" +newProfileName;
		rightDao.updateCode("PROD_R_" + previousCode,  newReadRightName);
		rightDao.updateDescription(Messages.message("create.profile.read.right.description", newProfileName), newReadRightName);
	}

	private void addRightIfNotExists(SystemRightDto right, boolean updateDescription) {
		String code = right.getCode();
		String description = right.getDescription();
        SystemRightJPA rightJpa = rightDao.getByCode(code);
		// A missing right is created with the given code and description. An existing one changes
		// only when updateDescription is set and the text differs.
		if (rightJpa == null) {
			rightDao.save(createRight(code, description));
		} else if (updateDescription && isDifferentDescription(description, rightJpa.getDescription())) {
            rightJpa.setDescription(description);
			rightDao.save(rightJpa);
		}
	}

	private SystemRightJPA createRight(String code, String description) {
		final SystemRightJPA systemRight = new SystemRightJPA();
		systemRight.setCode(code);
		systemRight.setDescription(description);
		return systemRight;
	}

	private boolean isDifferentDescription(String description, String jpaDescription) {
		// StringUtils.equals is null-safe: two nulls count as equal, while null against any text
		// counts as different.
		return !StringUtils.equals(description, jpaDescription);
	}

	@Transactional
	@Override
	public void deleteProfileAccessRights(String code) {
		deleteRightsForElement("PROD_R_" + code, "PROD_W_" + code);
	}
	
	@Override
	public boolean isRightsForProfile(String code) {
		List<String> codes = new ArrayList<>();
		codes.add("PROD_R_" + code);
		codes.add("PROD_W_" + code);
		// True only when both the read and the write right exist. For example, with only PROD_R_x
		// present the count is 1, so the result is false.
		return rightDao.countByCodes(codes) == 2;
	}
	

}
