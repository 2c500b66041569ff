/*
 * Loads a user's id, right codes and preferences into a UserCacheEntry with plain JDBC, and reads
 * the newest user update time; each call runs inside a profiler monitor named userCache. SQL is
 * written with @ and $ markers and is passed through dialect.parse before it runs.
 * getUserPreferences reads the entry's id, so getUserRights must have filled it first.
 */
package io.oblevik.common.security.dao;

import io.oblevik.common.profiler.Profiler;
import io.oblevik.common.profiler.ProfilerManager;
import io.oblevik.common.security.cache.UserCacheEntry;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.util.Date;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class UserJdbcDao {
    private JdbcTemplate jdbcTemplate;
    private static final int MAX_LAST_UPDATE_QUERY_TIMEOUT_SECONDS = 8;
    private static final String USER_PROFILER_NAME = "userCache";

    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    @Autowired
    public UserJdbcDao(@Qualifier("dataSource") DataSource dataSource) {
        setDataSource(dataSource);
    }

    /**
     * Only the data source is taken from the stored template; other settings on that template,
     * such as a timeout, do not reach these queries.
     */
    private JdbcTemplate jdbc() {
        // A fresh template per call, so a timeout set on one call's template never applies to
        // another.
        return new JdbcTemplate(getDataSource());
    }
    /**
     * Retrieve users rights
     * @param login user login, beware - it is matched exactly (case sensitive), it is not lowered, not trimmed and so on.
     * @return UserCacheEntry with ID and rights set
     */
    public UserCacheEntry getUserRights(String login) {
        try(Profiler.Monitor monit = ProfilerManager.startProfile(USER_PROFILER_NAME, "getUserRights")) {
            log.trace("enter getUserRights(login={})", login);
            // Inner joins from user to roles to rights give one row per right held, so an unknown
            // login or a user with no rights yields no rows and an entry this method never fills.
            String statement = "select us.id as userid, ri.$code as rightCode from @systemuserjpa us " +
                    "join @systemuserjpa_systemrolejpa us_ro on us_ro.users_id=us.id " +
                    " join @systemrolejpa_systemrightjpa ro_ri on ro_ri.roles_id = us_ro.roles_id " +
                    " join @systemrightjpa ri on ri.id = ro_ri.rights_id " +
                    " where us.login=?";
            String sql = dialect.parse(statement);
            UserCacheEntry result = new UserCacheEntry();

            // Every row carries the same user id, so setting it on each row is harmless; a right
            // reached through two roles arrives twice.
            jdbc().query(sql, rs -> {
                result.setId(rs.getInt("userid"));
                result.addRight(rs.getString("rightCode"));
            }, login);

            return result;
        }
    }

    public Date getLastUpdate() {
        JdbcTemplate jdbcTemplate = jdbc();
        try(Profiler.Monitor monit = ProfilerManager.startProfile(USER_PROFILER_NAME, "getLastUpdate")) {
            log.trace("enter getLastUpdate()");
            // Set on this call's own template, so it applies to this query alone.
            jdbcTemplate.setQueryTimeout(MAX_LAST_UPDATE_QUERY_TIMEOUT_SECONDS);
            // The max runs over all users; an empty user table gives a null Date, not an
            // exception.
            return jdbcTemplate.queryForObject(
                    dialect.parse(
                            "select max(lastupdate) from @systemuserjpa"),
                    Date.class);
        }

    }

    public void getUserPreferences(UserCacheEntry dto) {
        // Cleared before querying so that a reload replaces the old preferences instead of merging
        // with them; if the query fails, the entry is left empty.
        dto.clearPreferences();
        try (Profiler.Monitor monit = ProfilerManager.startProfile(USER_PROFILER_NAME, "getUserPreferences");) {
            log.trace("enter getUserPreferences(dto={})", dto);
            String sql = dialect.parse("select usp.$key_name, usp.$value from @systemuserpreferencejpa usp where usp.user_id=?");
            jdbc().query(sql,
                    (rs, rowNum) -> {
                        String value = dialect.getString(rs, "value");
                        String key = dialect.getString(rs, "key_name");
                        // Rows with a null value are skipped, so such a key is absent from the
                        // entry.
                        if (value != null) {
                            dto.addPreference(key, value);
                        }
                        return null;
                    },
                    dto.getId());
        }
    }

    public void setDataSource(DataSource dataSource) {
        // The template is rebuilt only when the source changes, so passing the current source
        // again keeps the existing template.
        if (jdbcTemplate == null || dataSource != jdbcTemplate.getDataSource()) {
            jdbcTemplate = new JdbcTemplate(dataSource);
        }
    }

    public DataSource getDataSource() {
        return jdbcTemplate != null ? jdbcTemplate.getDataSource() : null;
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }
}
