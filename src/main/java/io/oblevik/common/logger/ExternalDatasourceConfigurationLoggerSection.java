/*
 * Configuration log section that reads the external data source names property directly and
 * reports it along with each listed name's url and username. No password is read, and missing
 * values appear as empty strings.
 */
package io.oblevik.common.logger;

import com.google.common.base.Splitter;

import io.oblevik.common.external.ExternalDataSourceProvider;
import io.oblevik.common.utils.PropertyProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
class ExternalDatasourceConfigurationLoggerSection implements ConfigurationLoggerSection {

    private final PropertyProvider propertyProvider;

    @Override
    public String getName() {
        return "External datasource";
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = new LinkedHashMap<>();

        String datasourceNames = StringUtils.defaultString(
                propertyProvider.getProperty(ExternalDataSourceProvider.PROPERTY_SQL_NAMES)
        );
        properties.put("Configured external datasource's names", datasourceNames);

        // Trims like ExternalDataSourceProvider does, so "crm, erp" yields lines for crm and erp.
        // Names are listed from configuration even when their pool was never created.
        List<String> splitDatasourceNames = Splitter.on(",")
                .trimResults()
                .splitToList(datasourceNames);

        for (String datasourceName : splitDatasourceNames) {
            String url = propertyProvider.getProperty("oblevik.runtime.external-datasource.sql.%s.url".formatted(datasourceName));
            String user = propertyProvider.getProperty("oblevik.runtime.external-datasource.sql.%s.username".formatted(datasourceName));

            // Keys include the name, so each data source gets its own URL and username lines.
            properties.put("Datasource %s URL".formatted(datasourceName), StringUtils.defaultString(url));
            properties.put("Datasource %s username".formatted(datasourceName), StringUtils.defaultString(user));
        }

        return properties;
    }
}
