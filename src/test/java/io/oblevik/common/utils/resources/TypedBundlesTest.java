/*
 * Tests typed resource bundles. YAML bundles bind each key to a record and fall back from a locale
 * file to the base one, while single bundles hold one value read by a caller-supplied control.
 * Missing bundles, missing keys and a null key all raise exceptions.
 */
package io.oblevik.common.utils.resources;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import org.junit.jupiter.api.Test;

class TypedBundlesTest {

    /**
     * The type each YAML entry is bound to.
     */
    public record Color(String hex, int code) {
    }

    /**
     * A caller's control reading a whole text resource as the one value.
     */
    static class TextControl extends TypedSingleResourceBundle.TypedSingleControl<String> {
        TextControl() {
            // Only resources with the txt extension are looked up.
            super(List.of("txt"));
        }

        @Override
        protected Map.Entry<String, String> readSingleEntry(BufferedInputStream inputStream) throws IOException {
            // The whole stream is read as UTF-8 and trimmed, then stored under the fixed key text.
            return Map.entry("text", new String(inputStream.readAllBytes(), StandardCharsets.UTF_8).trim());
        }
    }

    @Test
    void yamlBundlesHoldTypedValuesWithLocaleFallback() {
        TypedResourceBundle<Color> colors = AbstractTypedResourceBundle.getTypedBundle("bundles.colors",
                new YAMLBundleControl<>(Color.class), Locale.ROOT);
        assertThat(colors.getValue("red")).isEqualTo(new Color("#ff0000", 1));
        assertThat(colors.getMap()).containsOnlyKeys("red", "green");
        assertThatThrownBy(() -> colors.getValue("blue")).isInstanceOf(MissingResourceException.class);

        // The Polish file overrides red, while green falls back to the base file.
        TypedResourceBundle<Color> polish = AbstractTypedResourceBundle.getTypedBundle("bundles.colors",
                new YAMLBundleControl<>(Color.class), new Locale("pl"));
        assertThat(polish.getValue("red")).isEqualTo(new Color("#ee0000", 11));
        assertThat(polish.getValue("green")).isEqualTo(new Color("#00ff00", 2));
        assertThat(polish.keySet()).containsExactlyInAnyOrder("red", "green");
        // A base name with no file for any locale raises MissingResourceException.
        assertThatThrownBy(() -> AbstractTypedResourceBundle.getTypedBundle("bundles.none", new YAMLBundleControl<>(Color.class)))
                .isInstanceOf(MissingResourceException.class);
    }

    @Test
    void singleBundlesHoldOneValue() {
        TypedSingleResourceBundle<String> greeting = AbstractTypedResourceBundle.getTypedBundle("bundles.greeting", new TextControl());
        assertThat(greeting.getValue()).isEqualTo("hello");
        assertThat(greeting.getValue("text")).isEqualTo("hello");
        assertThat(greeting.keySet()).containsExactly("text");

        // A null value gives an empty bundle, but a null key is rejected.
        assertThat(new TypedSingleResourceBundle<>("ignored", null).isEmpty()).isTrue();
        assertThatThrownBy(() -> new TypedSingleResourceBundle<>(null, "value")).isInstanceOf(IllegalArgumentException.class);
    }
}
