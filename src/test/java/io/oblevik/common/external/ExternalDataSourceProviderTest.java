/*
 * Checks ExternalDataSourceProvider, which takes a comma-separated list of codes and builds a
 * pooled data source from the oblevik.runtime.external-datasource.sql.<code>.* properties. The
 * environment defines five codes: two complete ones, one without a username, one with an Oracle
 * URL and one with a non-numeric min pool size. Only the first two are expected to get pools. Each
 * test calls configure before any lookup, and close after each test releases the pools.
 */
package io.oblevik.common.external;

import static org.assertj.core.api.Assertions.assertThat;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import io.oblevik.common.utils.PropertyProvider;
import io.oblevik.runtime.profiler.jdbc.proxy.DataSourceProxy;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.env.MockEnvironment;

class ExternalDataSourceProviderTest {

    private final MockEnvironment environment = new MockEnvironment()
            .withProperty("oblevik.runtime.external-datasource.sql.first.url", "jdbc:h2:mem:first")
            .withProperty("oblevik.runtime.external-datasource.sql.first.username", "sa")
            .withProperty("oblevik.runtime.external-datasource.sql.second.url", "jdbc:h2:mem:second")
            .withProperty("oblevik.runtime.external-datasource.sql.second.username", "sa")
            .withProperty("oblevik.runtime.external-datasource.sql.second.max-pool-size", "2")
            .withProperty("oblevik.runtime.external-datasource.sql.incomplete.url", "jdbc:h2:mem:incomplete")
            .withProperty("oblevik.runtime.external-datasource.sql.unknown.url", "jdbc:oracle:thin:@db:1521:x")
            .withProperty("oblevik.runtime.external-datasource.sql.unknown.username", "sa")
            .withProperty("oblevik.runtime.external-datasource.sql.badsize.url", "jdbc:h2:mem:badsize")
            .withProperty("oblevik.runtime.external-datasource.sql.badsize.username", "sa")
            .withProperty("oblevik.runtime.external-datasource.sql.badsize.min-pool-size", "many");

    /**
     * The spaces around the codes must not matter, so "first, second" still yields the codes
     * "first" and "second".
     */
    private final ExternalDataSourceProvider provider = new ExternalDataSourceProvider(
            "first, second,incomplete, unknown, badsize", new PropertyProvider(environment));

    @AfterEach
    void close() {
        // Closing after each test removes this test's c3p0 pools from C3P0Registry, so the
        // registry check in another test sees only its own pools.
        provider.close();
    }

    /**
     * Proves that a connection can be opened and queried; try-with-resources closes the result set
     * and then the connection.
     */
    private static int selectOne(DataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             ResultSet resultSet = connection.createStatement().executeQuery("select 1")) {
            resultSet.next();
            return resultSet.getInt(1);
        }
    }

    @Test
    void createsOnePoolPerCompleteCode() throws SQLException {
        DataSource standard = new DriverManagerDataSource("jdbc:h2:mem:standard");
        // The data source passed to configure is the one returned for a blank code.
        provider.configure(standard);

        assertThat(provider.getDataSourceNames()).containsExactly("first", "second");
        assertThat(provider.hasExternalDataSourceWith("first")).isTrue();
        assertThat(provider.hasExternalDataSourceWith("incomplete")).isFalse();
        assertThat(provider.getDataSource(" ")).isSameAs(standard);
        // "unknown" is listed and has a URL and a username, but its Oracle URL leaves it without a
        // pool, so the lookup gives null.
        assertThat(provider.getDataSource("unknown")).isNull();
        assertThat(selectOne(provider.getDataSource("first"))).isEqualTo(1);
        ComboPooledDataSource second = pool("second");
        // The driver class comes from the h2 JDBC URL.
        assertThat(second.getDriverClass()).isEqualTo("org.h2.Driver");
        assertThat(second.getMaxPoolSize()).isEqualTo(2);
        // Only the max pool size is set, so the min pool size falls back to 1.
        assertThat(second.getMinPoolSize()).isEqualTo(1);
        assertThat(provider.isNormalizeMatcherCells()).isFalse();
        // The flag is read from the environment on each call, so a later change shows up, and the
        // value "TRUE" matches regardless of case.
        environment.setProperty(ExternalDataSourceProvider.PROPERTY_NORMALIZE_MATCHER_CELLS, "TRUE");
        assertThat(provider.isNormalizeMatcherCells()).isTrue();
    }

    @Test
    void closeClosesEveryPool() throws SQLException {
        // A null default still lets the external pools be built.
        provider.configure(null);
        // Opening a connection on each pool makes sure both are in use before the registry is
        // checked.
        selectOne(provider.getDataSource("first"));
        selectOne(provider.getDataSource("second"));
        ComboPooledDataSource first = pool("first");
        ComboPooledDataSource second = pool("second");
        assertThat(C3P0Registry.getPooledDataSources()).contains(first, second);

        provider.close();
        assertThat(C3P0Registry.getPooledDataSources()).doesNotContain(first, second);
    }

    private ComboPooledDataSource pool(String code) {
        // Lookups return a DataSourceProxy, so the pool is unwrapped to read its settings.
        return (ComboPooledDataSource) ((DataSourceProxy) provider.getDataSource(code)).getDataSource();
    }
}
