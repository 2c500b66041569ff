package io.oblevik.common.utils.resources;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Typed resource bundle based on {@link ResourceBundle}.
 * Provides access to typed values from all storage formats.
 *
 * To read {@link TypedResourceBundle} instance one must use {@link #getTypedBundle(String, AbstractTypedControl)}
 * or {@link #getTypedBundle(String, AbstractTypedControl, Locale)}. The first parameter is the base name of bundle data file.
 * The second parameter is control implementation. This implementation defines logic of bundle data reading
 * (and it also defines handled formats, see {@link TypedControl} for the details)
 * The optional third parameter is the locale. One must be aware of default behaviour of {@link Locale} if this
 * parameter wasn't specified.
 * @param <T> type of values
 */
public class TypedResourceBundle<T> extends AbstractTypedResourceBundle<T> {

    /**
     * Never null. It is empty for the no-argument constructor.
     */
    private final Map<String, T> props;

    public TypedResourceBundle() {
        props = Collections.emptyMap();
    }

    public TypedResourceBundle(Map<String, T> content) {
        // Read-only view over content. Later changes made through the caller's map still show
        // here, and a null content throws NullPointerException.
        props = Collections.unmodifiableMap(content);
    }

    @Override
    protected T handleGetObject(String key) {
        // ResourceBundle.getObject already rejects null keys. This keeps the same contract for
        // direct callers.
        if (key == null) {
            throw new NullPointerException();
        }
        // A null result for a missing key makes ResourceBundle fall back to the parent bundle.
        return props.get(key);
    }

    @Override
    protected Set<String> handleKeySet() {
        // Only this bundle's own keys. Parent keys are added by keySet().
        return props.keySet();
    }

    /**
     * Returns bundle entries
     * @return map of bundle entries
     */
    public Map<String, T> getMap() {
        // The returned map is read-only, so put or remove throw UnsupportedOperationException.
        return props;
    }

    /**
     * Control for {@link TypedResourceBundle} loading
     * @param <T> typed value
     */
    public static abstract class TypedControl<T> extends AbstractTypedControl<T, TypedResourceBundle<T>> {

        /**
         * The only constructor
         * @param formats supported formats
         */
        public TypedControl(List<String> formats) {
            super(formats);
        }

        /**
         * Final, so subclasses supply only readMap. The format argument is ignored.
         */
        @Override
        protected final TypedResourceBundle<T> readBundle(final BufferedInputStream inputStream,
                                                          final String format)
                throws IOException, IllegalAccessException, InstantiationException {
            Map<String, T> propertiesMap = readMap(inputStream);
            return new TypedResourceBundle<T>(propertiesMap);
        }

        /**
         * Bundle entries reader method.
         * This method has to consume given stream and return bundle entries
         * @param inputStream raw bundle data stream
         * @return bundle entries
         * @throws IOException in case of IO errors
         * @throws IllegalAccessException in case of errors in bundle data
         * @throws InstantiationException in case of instantiation errors
         */
        protected abstract Map<String, T> readMap(final BufferedInputStream inputStream)
                throws IOException, IllegalAccessException, InstantiationException;
    }

}
