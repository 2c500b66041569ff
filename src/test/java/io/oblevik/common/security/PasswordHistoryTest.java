/*
 * Checks the password history repository against a real database. Entries for one user are saved
 * with fixed creation times, then read back newest first and pruned. The entry helper persists
 * each record through the repository, so every id in the assertions comes from a stored row.
 */
package io.oblevik.common.security;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.common.DatabaseTest;
import io.oblevik.common.security.dao.PasswordHistoryRepository;
import io.oblevik.common.security.domain.PasswordHistory;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.transaction.support.TransactionTemplate;

class PasswordHistoryTest extends DatabaseTest {

    @Autowired
    private PasswordHistoryRepository repository;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Sets only the user id and the creation date. Times are milliseconds since the epoch, so
     * 1_000, 2_000 and 3_000 give a strict oldest-to-newest order.
     */
    private PasswordHistory entry(int userId, long time) {
        PasswordHistory entry = new PasswordHistory();
        entry.setUserId(userId);
        entry.setCreateDate(new Date(time));
        return repository.save(entry);
    }

    @Test
    void queriesTheNewestEntriesAndDeletesTheRest() {
        int userId = user(unique("historic")).getId();
        PasswordHistory oldest = entry(userId, 1_000);
        PasswordHistory middle = entry(userId, 2_000);
        PasswordHistory newest = entry(userId, 3_000);
        // This entry has a different user id and the latest time of all. The newest-entry query
        // must therefore filter by user as well as sort by date.
        PasswordHistory otherUser = entry(userId + 1, 4_000);

        assertThat(repository.findTopByUserIdOrderByCreateDateDesc(userId).getId()).isEqualTo(newest.getId());
        assertThat(repository.findTopByUserIdOrderByCreateDateDesc(-1)).isNull();
        assertThat(repository.findByUserIdOrderByCreateDateDesc(userId, PageRequest.of(0, 2)))
                .extracting(PasswordHistory::getId).containsExactly(newest.getId(), middle.getId());

        // The bulk delete runs in its own transaction from the template. With newest and middle
        // kept, oldest is the only one of this user's three entries left to delete, and the other
        // user's entry must survive.
        transactionTemplate.executeWithoutResult(status ->
                repository.deleteAllByUserIdExceptIds(userId, List.of(newest.getId(), middle.getId())));
        assertThat(repository.findById(oldest.getId())).isEmpty();
        assertThat(repository.findById(middle.getId())).isPresent();
        assertThat(repository.findById(otherUser.getId())).isPresent();
    }
}
