/*
 * Exercises the right management service against the database. It covers linking rights to roles,
 * code lookup, import, and the tag and profile rights that are built from a name. Roles and users
 * are created through the base class helpers with unique codes, so tests do not collide. Most
 * tests follow a right through a role to a user and then ask whether that user's tokens were
 * revoked.
 */
package io.oblevik.common.security;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.common.DatabaseTest;
import io.oblevik.common.security.dto.SystemRightDto;
import io.oblevik.common.security.dto.SystemRole;

import java.util.Set;

import org.junit.jupiter.api.Test;

class RightsTest extends DatabaseTest {

    /**
     * Reads the role back by code and collects its right codes into a set, so assertions see what
     * is stored, not the in-memory role object.
     */
    private Set<String> rightsOf(SystemRole role) {
        return roleService.getRoleByCode(role.getCode()).getRights().stream()
                .map(SystemRightDto::getCode).collect(java.util.stream.Collectors.toSet());
    }

    @Test
    void saveLinksRolesAndRevokesOnlyUsersOfRolesThatLostTheRight() {
        String code = unique("RIGHT_");
        SystemRole keep = role(unique("KEEP_"));
        SystemRole lose = role(unique("LOSE_"));
        String keeper = user(unique("keeper"), keep).getLogin();
        String loser = user(unique("loser"), lose).getLogin();

        // First save: the right names both roles and the second argument is empty, so no role
        // loses anything and the test expects neither user to be revoked.
        SystemRightDto right = right(code);
        right.setRoles(Set.of(keep, lose));
        rightService.save(right, Set.of());
        assertThat(rightsOf(keep)).containsExactly(code);
        assertThat(rightsOf(lose)).containsExactly(code);
        assertThat(revoked(keeper)).isFalse();
        assertThat(revoked(loser)).isFalse();

        // Second save: the reloaded right keeps only keep, while both roles are passed as the
        // second argument. Only lose drops the right, so only loser is expected to be revoked.
        right = rightService.getRight(code);
        right.setRoles(Set.of(keep));
        rightService.save(right, Set.of(keep, lose));
        assertThat(rightsOf(keep)).containsExactly(code);
        assertThat(rightsOf(lose)).isEmpty();
        assertThat(revoked(keeper)).isFalse();
        assertThat(revoked(loser)).isTrue();
    }

    @Test
    void listsFindsChecksCodesAndDeletes() {
        String code = unique("LISTED_");
        SystemRightDto right = right(code);
        SystemRole role = role(unique("HOLDER_"), right);
        String holder = user(unique("holder"), role).getLogin();

        assertThat(rightService.getRights()).extracting(SystemRightDto::getCode).contains(code);
        // When the code is checked against the right's own id, the result is false, so a right
        // does not clash with itself. With a null id, any existing right using the code counts as
        // a clash.
        assertThat(rightService.isCodeUsed(code, null)).isTrue();
        assertThat(rightService.isCodeUsed(code, right.getId())).isFalse();
        assertThat(rightService.isCodeUsed(unique("FREE_"), null)).isFalse();

        // Deleting the right is expected to unlink it from the role that held it and to revoke
        // that role's user.
        rightService.delete(right.getId());
        assertThat(rightService.getRight(code)).isNull();
        assertThat(rightsOf(role)).isEmpty();
        assertThat(revoked(holder)).isTrue();
    }

    @Test
    void importRightAddsOrUpdatesTheDescription() {
        String code = unique("IMPORTED_");
        // The same code is imported twice with different descriptions. The second import must
        // update the existing right rather than add a duplicate.
        SystemRightDto right = new SystemRightDto(code);
        right.setDescription("first");
        rightService.importRight(right);
        right.setDescription("second");
        rightService.importRight(right);
        assertThat(rightService.getRight(code).getDescription()).isEqualTo("second");
    }

    @Test
    void tagRightsAreAddedRenamedWithRevocationAndDeleted() {
        String tag = unique("TAG");
        String renamed = unique("TAG");
        // A tag yields two rights, a read right prefixed PAR_R_CAT_ and a write right prefixed
        // PAR_W_CAT_, each with a generated description naming the tag.
        rightService.addTagAccessRights(tag);
        SystemRightDto read = rightService.getRight("PAR_R_CAT_" + tag);
        assertThat(read.getDescription()).isEqualTo("Read access to tag " + tag);
        assertThat(rightService.getRight("PAR_W_CAT_" + tag)).isNotNull();
        SystemRole role = role(unique("TAGGED_"), read);
        String reader = user(unique("reader"), role).getLogin();

        // Renaming the tag moves both rights to the new name. The role that held the old read
        // right ends up holding the renamed one, and its user is revoked.
        rightService.changeTagAccessRights(tag, renamed);
        assertThat(rightService.getRight("PAR_R_CAT_" + tag)).isNull();
        assertThat(rightService.getRight("PAR_W_CAT_" + renamed).getDescription()).isEqualTo("Write access to tag " + renamed);
        assertThat(rightsOf(role)).containsExactly("PAR_R_CAT_" + renamed);
        assertThat(revoked(reader)).isTrue();

        rightService.deleteTagAccessRights(renamed);
        assertThat(rightService.getRight("PAR_R_CAT_" + renamed)).isNull();
        assertThat(rightService.getRight("PAR_W_CAT_" + renamed)).isNull();
        assertThat(rightsOf(role)).isEmpty();
    }

    @Test
    void aTagRenamedInLetterCaseOnlyRevokesItsUsers() {
        String tag = unique("CASE");
        rightService.addTagAccessRights(tag);
        SystemRole role = role(unique("CASED_"), rightService.getRight("PAR_R_CAT_" + tag));
        String reader = user(unique("reader"), role).getLogin();

        // The new name differs from the old one only in letter case, and the test still expects
        // the holder's tokens to be revoked.
        rightService.changeTagAccessRights(tag, tag.toLowerCase());
        assertThat(revoked(reader)).isTrue();
    }

    @Test
    void profileRightsAreAddedRenamedAndDeleted() {
        String profile = unique("PROFILE");
        String renamed = unique("PROFILE");
        // A profile yields a PROD_R_ and a PROD_W_ right. Renaming and deleting move or remove
        // both.
        rightService.addProfileRights(profile);
        assertThat(rightService.isRightsForProfile(profile)).isTrue();
        assertThat(rightService.getRight("PROD_W_" + profile).getDescription()).isEqualTo("Write access to profile " + profile);

        rightService.changeProfileRights(profile, renamed);
        assertThat(rightService.isRightsForProfile(profile)).isFalse();
        assertThat(rightService.isRightsForProfile(renamed)).isTrue();
        assertThat(rightService.getRight("PROD_R_" + renamed).getDescription()).isEqualTo("Read access to profile " + renamed);

        rightService.deleteProfileAccessRights(renamed);
        assertThat(rightService.isRightsForProfile(renamed)).isFalse();
        assertThat(rightService.getRight("PROD_R_" + renamed)).isNull();
    }

    @Test
    void profileRightsCountOnlyWhenBothExist() {
        String profile = unique("HALF");
        // Only the read half is imported, so the profile check, which needs both rights, reports
        // false.
        rightService.importRight(new SystemRightDto("PROD_R_" + profile));
        assertThat(rightService.isRightsForProfile(profile)).isFalse();
    }
}
