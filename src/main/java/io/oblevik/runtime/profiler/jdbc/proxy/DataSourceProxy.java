/*
 * Takes the wrapped data source in its constructor and exposes it through getDataSource. Each of
 * the nine DataSource methods passes its arguments, results and SQLExceptions through without
 * change.
 */
package io.oblevik.runtime.profiler.jdbc.proxy;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A DataSource handed out in place of the one it wraps; every call goes to that data source.
 */
@RequiredArgsConstructor
public class DataSourceProxy implements DataSource {

    @Getter
    private final DataSource dataSource;

    @Override
    public Connection getConnection() throws SQLException {
        // The Connection returned is the wrapped source's own, not wrapped again here.
        return dataSource.getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return dataSource.getConnection(username, password);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return dataSource.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        dataSource.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        dataSource.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return dataSource.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Throws SQLFeatureNotSupportedException whenever the wrapped source does.
        return dataSource.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Asks only the wrapped source, never this proxy's own type. Use getDataSource to reach
        // the wrapped source itself.
        return dataSource.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return dataSource.isWrapperFor(iface);
    }

}
