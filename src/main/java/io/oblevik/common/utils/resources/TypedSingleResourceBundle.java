/*
 * Exposes at most one key/value pair as a ResourceBundle, with a non-null key marking that a value
 * is present. TypedSingleControl reads one entry from the resource stream through readSingleEntry
 * and hands it to the two-argument constructor, which keeps the pair only when the value is
 * non-null.
 */
package io.oblevik.common.utils.resources;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resource bundle containing typed single value.
 * If you need multiple entries `T` see {@link TypedResourceBundle} for details
 * @param <T> typed value class
 */
public class TypedSingleResourceBundle<T> extends AbstractTypedResourceBundle<T> {

    private String key;
    private T value;

    public TypedSingleResourceBundle() {
    }

    public TypedSingleResourceBundle(String key, T value) {
        // A null value leaves both fields null even when a key is given, so ("a", null) produces
        // an empty bundle with no keys.
        if (value != null) {
            if (key == null) {
                throw new IllegalArgumentException("Attempt to create " +
                        TypedSingleResourceBundle.class.getSimpleName() +
                        " with null key and non-null value");
            }
            this.key = key;
            this.value = value;
        }
    }

    @Override
    protected T handleGetObject(String key) {
        // hasValue guards this.key against null; a lookup with any other key, including null,
        // fails equals and returns null.
        if (hasValue() && this.key.equals(key)) {
            return value;
        }
        return null;
    }

    @Override
    protected Set<String> handleKeySet() {
        // Emptiness is judged by the key alone, matching hasValue, so the two methods always
        // return opposite results.
        if (isEmpty()) {
            return Collections.emptySet();
        }
        return Collections.singleton(key);
    }

    public T getValue() {
        return value;
    }

    public boolean hasValue() {
        return key != null;
    }

    public boolean isEmpty() {
        return key == null;
    }

    public static abstract class TypedSingleControl<T> extends AbstractTypedControl<T, TypedSingleResourceBundle<T>> {
        /**
         * The only constructor
         *
         * @param formats supported formats list
         */
        public TypedSingleControl(List<String> formats) {
            super(formats);
        }

        @Override
        protected final TypedSingleResourceBundle<T> readBundle(BufferedInputStream inputStream, String format)
                throws IOException, IllegalAccessException, InstantiationException {
            Map.Entry<String, T> entry = readSingleEntry(inputStream);
            // An entry whose value is null becomes an empty bundle through the constructor's
            // null-value rule.
            return new TypedSingleResourceBundle<>(entry.getKey(), entry.getValue());
        }

        protected abstract Map.Entry<String, T> readSingleEntry(BufferedInputStream inputStream)
                throws IOException, IllegalAccessException, InstantiationException;
    }
}
