/*
 * Exercises the role management service against the database. It covers adding and finding roles,
 * changing their rights, rejecting duplicate codes, refusing removal of a role in use, and the
 * import path. Roles, rights and users come from the base class helpers with unique codes.
 * Revocation checks show that a member's tokens are revoked only when the role loses a right.
 */
package io.oblevik.common.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.common.DatabaseTest;
import io.oblevik.common.security.dto.SystemRightDto;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.runtime.exception.ImportException;

import org.junit.jupiter.api.Test;

class RolesTest extends DatabaseTest {

    @Test
    void addsListsAndFindsRolesWithTheirRights() {
        SystemRightDto right = right(unique("ROLE_RIGHT_"));
        SystemRole added = role(unique("ROLE_"), right);
        // A saved role is expected to come back with a positive generated id, a creation date and
        // the rights it was built with.
        assertThat(added.getId()).isPositive();
        assertThat(added.getCreateDate()).isNotNull();
        assertThat(added.getRights()).extracting(SystemRightDto::getCode).containsExactly(right.getCode());
        assertThat(roleService.getRoles()).extracting(SystemRole::getCode).contains(added.getCode());
        assertThat(roleService.getRoleByCode(unique("NO_ROLE_"))).isNull();
    }

    @Test
    void modifyRevokesOnlyWhenARightIsTakenAway() {
        SystemRightDto first = right(unique("FIRST_"));
        SystemRightDto second = right(unique("SECOND_"));
        SystemRole role = role(unique("CHANGED_"), first);
        String member = user(unique("member"), role).getLogin();

        // Adding a second right is a gain, not a loss, so the member must stay unrevoked.
        role.addRight(second);
        roleService.modify(role);
        assertThat(roleService.getRoleByCode(role.getCode()).getRights()).hasSize(2);
        assertThat(revoked(member)).isFalse();

        role = roleService.getRoleByCode(role.getCode());
        // The role is reloaded, then the first right is removed and the description changed in one
        // modify call. Losing a right revokes the member.
        role.getRights().removeIf(right -> right.getCode().equals(first.getCode()));
        role.setDescription("changed");
        roleService.modify(role);
        SystemRole modified = roleService.getRoleByCode(role.getCode());
        assertThat(modified.getRights()).extracting(SystemRightDto::getCode).containsExactly(second.getCode());
        assertThat(modified.getDescription()).isEqualTo("changed");
        assertThat(revoked(member)).isTrue();
    }

    @Test
    void aDuplicateCodeIsRefused() {
        SystemRole existing = role(unique("TAKEN_"));
        SystemRole duplicate = new SystemRole();
        duplicate.setCode(existing.getCode());
        // A new role reusing an existing code is refused on add. Below, an existing role renamed
        // to a taken code is refused on modify.
        assertThatThrownBy(() -> roleService.add(duplicate))
                .isInstanceOf(SystemRoleManagementService.SystemRoleExistsException.class);

        SystemRole other = role(unique("OTHER_"));
        other.setCode(existing.getCode());
        assertThatThrownBy(() -> roleService.modify(other))
                .isInstanceOf(SystemRoleManagementService.SystemRoleExistsException.class);
    }

    @Test
    void removeIsRefusedWhileTheRoleIsUsed() {
        SystemRole used = role(unique("USED_"));
        user(unique("user"), used);
        // The role still has a user, so removal is refused with the in-use exception.
        assertThatThrownBy(() -> roleService.remove(used.getId()))
                .isInstanceOf(SystemRoleManagementService.SystemRoleIsUsedException.class);

        // An unused role is removed even though it still has a right linked to it.
        SystemRole unused = role(unique("UNUSED_"), right(unique("KEPT_")));
        roleService.remove(unused.getId());
        assertThat(roleService.getRoleByCode(unused.getCode())).isNull();
    }

    @Test
    void importsRolesAndTheirRights() {
        String code = unique("IMPORTED_ROLE_");
        SystemRole imported = new SystemRole();
        imported.setCode(code);
        imported.setDescription("first");
        roleService.importRole(imported);
        imported.setDescription("second");
        // A second import with the same code updates the description in place.
        roleService.importRole(imported);
        assertThat(roleService.getRoleByCode(code).getDescription()).isEqualTo("second");

        SystemRightDto right = right(unique("IMPORTED_RIGHT_"));
        // Importing the same role-right link twice leaves a single link.
        roleService.importRoleRight(code, right.getCode());
        roleService.importRoleRight(code, right.getCode());
        assertThat(roleService.getRoleByCode(code).getRights()).extracting(SystemRightDto::getCode)
                .containsExactly(right.getCode());
    }

    @Test
    void importingAnUnknownRoleOrRightFails() {
        String role = role(unique("KNOWN_")).getCode();
        String right = right(unique("KNOWN_RIGHT_")).getCode();
        String missing = unique("MISSING_");
        // An unknown role or right code fails with an ImportException, and the message names
        // whichever code was missing.
        assertThatThrownBy(() -> roleService.importRoleRight(missing, right))
                .isInstanceOf(ImportException.class).hasMessage("Import failed: there is no role " + missing + ".");
        assertThatThrownBy(() -> roleService.importRoleRight(role, missing))
                .isInstanceOf(ImportException.class).hasMessage("Import failed: there is no right " + missing + ".");
    }
}
