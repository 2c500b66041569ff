/*
 * Builds and holds extra pooled JDBC data sources, one per code in a comma-separated property,
 * next to a standard data source passed in at setup. configure must run first. It stores the
 * standard source, splits and trims the code list, and reads each code's url, username and
 * password. For each complete setting it creates a c3p0 pool, resolves driver and test query from
 * the dialect found in the url, wraps the pool in a DataSourceProxy and registers it under the
 * code. getDataSource then serves a registered source by code, or the standard one for a blank
 * code, and close unwraps each proxy to shut down its pool.
 */
package io.oblevik.common.external;

import static io.oblevik.runtime.sql.dialect.DialectParser.getDatabaseDialect;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import io.oblevik.common.utils.PropertyProvider;
import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.profiler.jdbc.proxy.DataSourceProxy;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.RuntimeDialect;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ExternalDataSourceProvider {

	public static final String PROPERTY_SQL_NAMES = "oblevik.runtime.external-datasource.sql.names";
	public static final String PROPERTY_NORMALIZE_MATCHER_CELLS = "oblevik.runtime.external-datasource.normalize-matcher-cells";

	private final String externalDataSourceNames;

	private final PropertyProvider propertyProvider;

	/**
	 * Insertion-ordered registry keyed by code; codes whose setup is incomplete or fails are never
	 * added, so looking them up returns null.
	 */
	@Getter private final Map<String, DataSource> dataSources = new LinkedHashMap<>();
	/**
	 * Set only by configure; until then a blank-code lookup returns null.
	 */
	private DataSource standardDataSource;

	/**
	 * The empty default in the placeholder lets startup work without the names property; configure
	 * then skips creation because the value is blank.
	 */
	public ExternalDataSourceProvider(@Value("${" + PROPERTY_SQL_NAMES + ":}") String externalDataSourceNames, PropertyProvider propertyProvider) {
		this.externalDataSourceNames = externalDataSourceNames;
		this.propertyProvider = propertyProvider;
	}

	public void configure(DataSource dataSource) {

		standardDataSource = dataSource;
		// A blank list still leaves the standard source stored above.
		if (isNotBlank(externalDataSourceNames)) {
			String[] codes = getDataSourceNames(externalDataSourceNames);
			log.info("creating external datasources: {}", Arrays.toString(codes));
			// Each code is handled on its own; a failure is logged inside createDataSource and the
			// loop goes on with the next code.
			for (String token : codes) {
				createDataSource(token);
			}
		}
	}

	/**
	 * A null, empty or whitespace code selects the standard source; an unregistered code gives
	 * null.
	 */
	public DataSource getDataSource(String code) {
		if (isBlank(code)) {
			return standardDataSource;
		} else {
			return dataSources.get(code);
		}
	}

	/**
	 * Read from the properties on every call; false when the property is unset.
	 */
	public boolean isNormalizeMatcherCells() {
		return getBooleanProp(PROPERTY_NORMALIZE_MATCHER_CELLS, false);
	}

	/**
	 * Closes the sources in registration order but leaves the map filled, so getDataSource still
	 * returns the closed sources afterwards.
	 */
	public void close() {
		for (Entry<String, DataSource> e : dataSources.entrySet()) {
			String code = e.getKey();
			DataSource dataSource = e.getValue();
			log.info("closing external datasource: {}", code);
			close(dataSource);
		}
	}

	/**
	 * Returns a copy, so callers cannot change the registry through it.
	 */
	public Collection<String> getDataSourceNames() {
		return new ArrayList<>(dataSources.keySet());
	}

	public boolean hasExternalDataSourceWith(String externalSourceCode) {
		return dataSources.containsKey(externalSourceCode);
	}

	private String[] getDataSourceNames(String names) {
		String[] tokens = EngineUtil.split(names, ',');
		// Trimming in place keeps spaces around commas out of the codes, so "crm, erp" yields
		// "crm" and "erp".
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = tokens[i].trim();
		}
		return tokens;
	}

	private void createDataSource(String dataSourceCode) {
		log.info("creating datasource: {}", dataSourceCode);
		String url = getProp("oblevik.runtime.external-datasource.sql.%s.url", dataSourceCode);
		String user = getProp("oblevik.runtime.external-datasource.sql.%s.username", dataSourceCode);
		String pass = getProp("oblevik.runtime.external-datasource.sql.%s.password", dataSourceCode);
		// Both url and username are required; a blank password is accepted.
		if (!isBlank(url) && !isBlank(user)) {
			createDataSource(dataSourceCode, url, user, pass);
		} else {
			log.warn("datasource {} - incomplete configuration, skipping...", dataSourceCode);
		}
	}

	private void createDataSource(String dataSourceCode, String url, String user, String pass) {
		try {
			log.info("creating datasource with url: {}, user: {}", url, user);
			DataSource dataSource = create(dataSourceCode, url, user, pass);
			register(dataSourceCode, dataSource);
		} catch (PropertyVetoException | RuntimeException e) {
			log.error("failed to create datasource: {}", dataSourceCode, e);
		}
	}

	private DataSource create(String dataSourceCode, String url, String user, String pass) throws PropertyVetoException {
		ComboPooledDataSource ds = new ComboPooledDataSource();
		// The url decides the dialect, which supplies the driver class and the test query below.
		RuntimeDialect runtimeDialect = getExternalSourceDialect(url);
		// Without per-code properties the pool holds 1 to 8 connections; setting crm's
		// max-pool-size to 20 raises the upper bound for crm only.
		int minPoolSize = getOptionalProp("oblevik.runtime.external-datasource.sql.%s.min-pool-size", dataSourceCode).map(Integer::valueOf).orElse(1);
		int maxPoolSize = getOptionalProp("oblevik.runtime.external-datasource.sql.%s.max-pool-size", dataSourceCode).map(Integer::valueOf).orElse(8);
		ds.setDriverClass(runtimeDialect.jdbcDriverClassName());
		ds.setJdbcUrl(url);
		ds.setUser(user);
		ds.setPassword(pass);
		ds.setInitialPoolSize(1);
		ds.setMinPoolSize(minPoolSize);
		ds.setMaxPoolSize(maxPoolSize);
		ds.setPreferredTestQuery(runtimeDialect.validationQuery());
		// c3p0 reads these two in seconds: idle connections are tested every 20 s and replaced
		// once 600 s (10 min) old.
		ds.setIdleConnectionTestPeriod(20);
		ds.setMaxConnectionAge(600);
		// This one is in milliseconds, so 120 * 1000 waits up to 2 minutes for a free connection.
		ds.setCheckoutTimeout(120 * 1000);
		ds.setUnreturnedConnectionTimeout(7200); // 2h
		// Callers receive the proxy, not the pool; close depends on this wrapping to find the
		// pool.
		return new DataSourceProxy(ds);
	}

	private RuntimeDialect getExternalSourceDialect(String url) {
		String databaseDialect = getDatabaseDialect(url);
		log.debug("resolved dialect:{} from url:{}", databaseDialect, url);
		return DialectRegistry.getDialectFor(databaseDialect);
	}

	private void register(String code, DataSource dataSource) {
		log.info("registering datasource: {} -> {}", code, dataSource);
		dataSources.put(code, dataSource);
	}

	private void close(DataSource dataSource) {
		// Registered sources are proxies; the pool is the data source behind each.
		if (dataSource instanceof DataSourceProxy proxy) {
			dataSource = proxy.getDataSource();
		}
		// Only c3p0 pools get closed; a failing close is logged so the remaining sources are still
		// closed.
		if (dataSource instanceof ComboPooledDataSource pool) {
			try {
				pool.close();
			} catch (RuntimeException e) {
				log.error("failed to close external datasource", e);
			}
		}
	}

	/**
	 * The %s in the pattern is replaced by the code, e.g. code "crm" gives
	 * oblevik.runtime.external-datasource.sql.crm.url.
	 */
	private String getProp(String pattern, String dataSourceCode) {
		String propName = String.format(pattern, dataSourceCode);
		return propertyProvider.getProperty(propName);
	}

	/**
	 * An absent property yields an empty Optional, letting create fall back to its pool-size
	 * defaults.
	 */
	private Optional<String> getOptionalProp(String pattern, String dataSourceCode) {
		String propName = String.format(pattern, dataSourceCode);
		return propertyProvider.getOptionalProperty(propName);
	}

	/**
	 * Boolean.parseBoolean turns every value except "true", in any case, into false; the default
	 * applies only when the property is absent.
	 */
	private boolean getBooleanProp(String propName, boolean defaultValue) {
		return propertyProvider.getOptionalProperty(propName).map(Boolean::parseBoolean).orElse(defaultValue);
	}

}
