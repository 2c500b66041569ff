package io.oblevik.common.utils.resources;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.dataformat.yaml.YAMLMapper;

/**
 * Control for YAML resources.
 * This is map-like control.
 * See {@link TypedResourceBundle.TypedControl} and {@link TypedResourceBundle} javadoc for the details.
 * @param <T> type of bundle values
 */
public class YAMLBundleControl<T> extends TypedResourceBundle.TypedControl<T> {

    /**
     * Only ".yml" resources are looked up. A ".yaml" file is never found.
     */
    private static final List<String> YAML_FORMATS = Collections.singletonList("yml");

    private Class<T> targetClass;

    public YAMLBundleControl(Class<T> targetClass) {
        super(YAML_FORMATS);
        this.targetClass = targetClass;
    }

    @Override
    protected Map<String, T> readMap(final BufferedInputStream inputStream) throws IOException {
        ObjectMapper yamlMapper = YAMLMapper.builder().build();
        // Each top-level value must be a YAML mapping. A plain ObjectMapper then converts that
        // mapping into targetClass.
        Map<String, Map> props = yamlMapper.readValue(inputStream, new TypeReference<Map<String, Map>>() {});
        ObjectMapper tMapper = new ObjectMapper();
        // A top-level key with no content is skipped, as Collectors.toMap takes no null value.
        // Duplicate keys throw IllegalStateException.
        return props.entrySet().stream()
                .filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey,
                        e -> tMapper.convertValue(e.getValue(), targetClass)));
    }


}
