/*
 * Liquibase custom task that fills domaintypeattribute.grouporder. It reads every distinct
 * (type_id, groupname) pair sorted by type and then name, and walks them with a counter that
 * restarts at 1 whenever type_id changes, writing that counter into all rows of the pair. Setup,
 * file opener and validation do nothing, so execute carries all the work and commits once at the
 * end.
 */
package pl.dormezo.changes;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GroupOrderInit implements CustomTaskChange {

    public String getConfirmationMessage() {
        return "groupOrder has been updated";
    }

    public void setUp() throws SetupException {

    }

    public void setFileOpener(ResourceAccessor resourceAccessor) {

    }

    public ValidationErrors validate(Database database) {
        return new ValidationErrors();
    }

    // Numbers the groups of each type consecutively, starting from 1, in group name order
    public void execute(Database database) throws CustomChangeException {
        JdbcConnection databaseConnection = (JdbcConnection)database.getConnection();
        Statement statement = null;
        ResultSet resultSet = null;
        PreparedStatement updateStatement = null;
        PreparedStatement updateNullGroupStmnt = null;
        try {
            statement = databaseConnection.createStatement();
            statement.execute("select distinct type_id, groupname from domaintypeattribute order by type_id, groupname");
            resultSet = statement.getResultSet();
            // Starting at -1 makes the first row count as a type change and reset the counter,
            // unless that row's type_id is itself -1.
            int currentType = -1;
            int currentIndex = 1;
            updateStatement = databaseConnection.prepareStatement("update domaintypeattribute set grouporder=? where type_id=? and groupname=?");
            // Null group names need their own statement because "groupname=?" never matches a null
            // column in SQL.
            updateNullGroupStmnt = databaseConnection.prepareStatement("update domaintypeattribute set grouporder=? where type_id=? and groupname is null");
            while (resultSet.next()) {
                int typeId = resultSet.getInt("type_id");
                String currentGroup = resultSet.getString("groupname");
                // The sort order lets one pass suffice: rows (1,A), (1,B), (2,A) receive group
                // orders 1, 2 and 1.
                if (typeId != currentType) {
                    currentType = typeId;
                    currentIndex = 1;
                }
                // Where the null group falls in the numbering follows the database's own ordering
                // of nulls in the query.
                if (currentGroup != null) {
                    updateStatement.setInt(1, currentIndex);
                    updateStatement.setInt(2, currentType);
                    updateStatement.setString(3, currentGroup);
                    updateStatement.execute();
                } else {
                    updateNullGroupStmnt.setInt(1, currentIndex);
                    updateNullGroupStmnt.setInt(2, currentType);
                    updateNullGroupStmnt.execute();
                }
                currentIndex++;
            }
            // Errors are logged and rethrown, so Liquibase fails the change and does not record it
            // as run.
            databaseConnection.commit();
        } catch (DatabaseException | SQLException e) {
            log.error("", e);
            throw new CustomChangeException(e);
        } finally {
            // Each close runs even if an earlier one failed, because closeQuietly logs its
            // SQLException instead of throwing it.
            closeQuietly(updateStatement);
            closeQuietly(updateNullGroupStmnt);
            closeQuietly(resultSet);
            closeQuietly(statement);
        }
    }

    /**
     * A failure while closing is logged only, so it cannot replace an exception already leaving
     * execute.
     */
    private void closeQuietly(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            log.error("", e);
        }
    }

    private void closeQuietly(Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            log.error("", e);
        }
    }
}
