/*
 * Manages system roles and their rights as a transactional Spring service. DTOs are mapped to JPA
 * entities through SystemRoleMapper and checked for a clashing code. They are then given rights
 * looked up by id and saved through the role DAO, after which users holding the role get their
 * last-update value touched through UserManagementDao. Reads map entities back with
 * SystemRoleFullMapper. Modifying a role compares right ids before and after and revokes the
 * tokens of the role's users if any right was removed, while the import methods create or extend
 * roles by code and right code.
 */
package io.oblevik.common.security;

import io.oblevik.common.security.dao.SystemRightJPADao;
import io.oblevik.common.security.dao.SystemRoleManagementDao;
import io.oblevik.common.security.dao.UserLoginId;
import io.oblevik.common.security.dao.UserManagementDao;
import io.oblevik.common.security.domain.SystemRightJPA;
import io.oblevik.common.security.domain.SystemRoleJPA;
import io.oblevik.common.security.dto.SystemRightDto;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.mapper.SystemRoleFullMapper;
import io.oblevik.common.security.mapper.SystemRoleMapper;
import io.oblevik.common.utils.Messages;
import io.oblevik.runtime.exception.ImportException;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class SystemRoleManagementServiceImpl implements SystemRoleManagementService {

    private final SystemRoleManagementDao dao;
    private final SystemRightJPADao rightDao;
    private final UserManagementDao userDao;
    private final SystemRoleMapper systemRoleMapper;
    private final SystemRoleFullMapper systemRoleFullMapper;
    private final UserTokenRevocationService tokenRevocationService;

    @Override
    @Transactional(readOnly = true)
    public List<SystemRole> getRoles() {
        log.trace("fetching all roles");
        Collection<SystemRoleJPA> allRoles = dao.findAll();
        log.trace("fetched {} roles", allRoles.size());
        return allRoles.stream()
                .map(systemRoleFullMapper::toDto)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public SystemRole getRoleByCode(String code) {
        // There is no existence check here; the DAO result goes directly to the full mapper.
        return systemRoleFullMapper.toDto(dao.findByCode(code));
    }

    @Override
    @Transactional
    public void add(SystemRole dto) {
        log.info("creating role: {}", dto.getCode());
        SystemRoleJPA newRole = systemRoleMapper.toModel(dto);
        // The creation date is set on the entity and later copied back to the DTO, so the caller
        // sees the stored value.
        newRole.setCreateDate(new Date());
        // Runs before any save, so a duplicate code aborts before rights are attached or users are
        // touched.
        throwIfRoleExists(newRole.getCode(), newRole.getId());
        setRights(dto, newRole);
        dao.save(newRole);
        // Called after save so the role id used is the stored one.
        userDao.updateLastUpdateViaRoles(Collections.singletonList(newRole.getId()));
        // Writes the id and date back into the caller's DTO, which therefore serves as output as
        // well as input.
        dto.setId(newRole.getId());
        dto.setCreateDate(newRole.getCreateDate());
        log.debug("role {} created", dto.getCode());
    }

    @Override
    @Transactional
    public void modify(SystemRole dto) {
        log.info("modifying role: {}", dto.getCode());
        SystemRoleJPA role = systemRoleMapper.toModel(dto);
        throwIfRoleExists(role.getCode(), role.getId());
        // Read before setRights and save, because afterwards the stored rights would already match
        // the new set and a removal could not be detected.
        Set<Integer> oldRightIds = dao.findRightIds(role.getId());
        setRights(dto, role);
        dao.save(role);
        userDao.updateLastUpdateViaRoles(Collections.singletonList(role.getId()));

        // revoke tokens of the role's users when any right was taken away
        Set<Integer> newRightIds = role.getRights().stream().map(SystemRightJPA::getId).collect(Collectors.toSet());
        // Example: old rights {1, 2, 3} and new {1, 2} fail containsAll, so tokens are revoked;
        // new {1, 2, 3, 4} keeps every old id and nothing is revoked, so adding rights alone never
        // revokes.
        if (!newRightIds.containsAll(oldRightIds)) {
            // Builds a login-to-id map from the role's users; two entries with the same login make
            // Collectors.toMap throw IllegalStateException.
            tokenRevocationService.revokeAll(userDao.findLoginsByRoleId(role.getId()).stream()
                    .collect(Collectors.toMap(UserLoginId::login, UserLoginId::id)));
        }

        log.debug("role {} modified", dto.getCode());
    }

    private void setRights(SystemRole dto, SystemRoleJPA role) {
        // An empty right list skips the lookup entirely; otherwise only the rights returned by the
        // id lookup are added to the entity.
        if (!dto.getRights().isEmpty()) {
            List<Integer> rightsIds = findRightsIds(dto);
            Iterable<SystemRightJPA> rightsJPA = rightDao.findAllById(rightsIds);
            for (SystemRightJPA systemRightJPA : rightsJPA) {
                role.addRight(systemRightJPA);
            }
        }
    }

    private void throwIfRoleExists(String code, int newRoleId) {
        SystemRoleJPA roleFromBase = dao.findByCode(code);
        // A role with the same code passes only when it is the entity being saved. Example: saving
        // id 5 with code ADMIN while the stored ADMIN has id 5 passes, but if it has id 7,
        // SystemRoleExistsException is thrown.
        if (roleFromBase != null && roleFromBase.getId() != newRoleId) {
            log.info("role {} exists. Aborting", code);
            throw new SystemRoleManagementService.SystemRoleExistsException();
        }
    }

    @Override
    @Transactional
    public void remove(int id) {
        log.info("deleting role with id: {}", id);
        // An unknown id passes this check, and deleteById still runs.
        throwIfRoleIsUsed(id);
        dao.deleteById(id);
        log.debug("role with id {} deleted", id);
    }

    private void throwIfRoleIsUsed(int id) {
        Optional<SystemRoleJPA> roleOpt = dao.findById(id);
        if (roleOpt.isPresent()) {
            SystemRoleJPA role = roleOpt.get();
            // Deletion is refused while any user is still linked to the role.
            if (!role.getUsers().isEmpty()) {
                log.info("role {} is being used. Aborting", role.getCode());
                throw new SystemRoleManagementService.SystemRoleIsUsedException();
            }
        }
    }

    @Override
    public void importRole(SystemRole role) {
        SystemRoleJPA roleJpa = dao.findByCode(role.getCode());
        // Returns without saving when the code exists and the description already matches;
        // StringUtils.equals treats two null descriptions as equal.
        if (roleJpa != null && StringUtils.equals(role.getDescription(), roleJpa.getDescription())) {
            return;
        }
        if (roleJpa == null) {
            // A new role gets only a code and description; rights are attached separately through
            // importRoleRight.
            roleJpa = new SystemRoleJPA();
            roleJpa.setCode(role.getCode());
        }
        roleJpa.setDescription(role.getDescription());
        dao.save(roleJpa);
    }

    @Transactional
    @Override
    public void importRoleRight(String roleCode, String rightCode) {
        SystemRoleJPA roleJpa = dao.findByCode(roleCode);
        if (roleJpa == null) {
            throw new ImportException(Messages.message("roles.import.noRole", roleCode));
        }
        SystemRightJPA rightJpa = rightDao.getByCode(rightCode);
        if (rightJpa == null) {
            throw new ImportException(Messages.message("roles.import.noRight", rightCode));
        }
        // Skips the save when the role already holds the right, so repeated imports of the same
        // pair change nothing.
        if (roleJpa.getRights().contains(rightJpa)) {
            return;
        }
        roleJpa.addRight(rightJpa);
        dao.save(roleJpa);
    }

    /**
     * Collects right ids in DTO order for the batch lookup in setRights.
     */
    private List<Integer> findRightsIds(SystemRole dto) {
        return dto.getRights().stream()
                .map(SystemRightDto::getId)
                .collect(Collectors.toList());
    }
}
