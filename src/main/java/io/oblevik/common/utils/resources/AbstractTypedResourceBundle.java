package io.oblevik.common.utils.resources;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * {@link ResourceBundle} with typed values and loading method.
 * {@link AbstractTypedResourceBundle.AbstractTypedControl} has to be implemented
 * @param <T> type of values in resource
 */
public abstract class AbstractTypedResourceBundle<T> extends ResourceBundle {

    @Override
    protected abstract T handleGetObject(String key);

    @Override
    public Enumeration<String> getKeys() {
        // Lists keySet(), which merges the keys of this bundle with those of every parent bundle,
        // not just handleKeySet().
        return Collections.enumeration(keySet());
    }

    @Override
    protected abstract Set<String> handleKeySet();

    /**
     *
     * @param key of {@link T} value
     * @return {@link T} value for key
     */
    public T getValue(String key) {
        // The cast is unchecked, so a wrong type only fails where the caller uses the value.
        // getObject searches the parent chain and throws MissingResourceException when no bundle
        // has the key.
        return (T) getObject(key);
    }

    /**
     *
     * @param baseName name of resource bundle
     * @param control resource loading method
     * @return loaded instance of {@link V}
     * @param <U> type of value
     * @param <V> type of bundle
     */
    public static <U, V extends AbstractTypedResourceBundle<U> > V getTypedBundle(final String baseName,
                                                                                 AbstractTypedControl<U, V> control) {
        // Uses the default locale. The cast holds only because every bundle this control creates
        // is a V. getBundle throws MissingResourceException when no candidate resource exists.
        return (V) ResourceBundle.getBundle(baseName, control);
    }

    /**
     *
     * @param baseName name of resource bundle
     * @param control resource loading method
     * @param locale see {@link Locale}
     * @return loaded instance of {@link V}
     * @param <U> type of value
     * @param <V> type of bundle
     */
    public static <U, V extends AbstractTypedResourceBundle<U>> V getTypedBundle(final String baseName,
                                                                                AbstractTypedControl<U, V> control,
                                                                                Locale locale) {
        return (V) ResourceBundle.getBundle(baseName, locale, control);
    }

    /**
     * Base control for resource bundle loading.
     * Overrides {@link Control} behavior allowing to read resource with {@link T} typed values
     * @param <T> type of value
     * @param <R> type of resource bundle to return
     */
    public static abstract class AbstractTypedControl<T, R extends AbstractTypedResourceBundle<T>>
            extends Control {

        /**
         * Stored by reference. getFormats and the format check in newBundle both read this same
         * list.
         */
        private final List<String> supportedFormats;

        /**
         * The only constructor
         * @param formats supported formats list
         */
        protected AbstractTypedControl(List<String> formats) {
            this.supportedFormats = formats;
        }

        @Override
        public List<String> getFormats(String baseName) {
            // null typed baseName check
            if (baseName == null) {
                // Control.getFormats must throw NullPointerException for a null base name.
                throw new NullPointerException();
            }
            return supportedFormats;
        }

        @Override
        public R newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
                throws IOException, InstantiationException, IllegalAccessException {
            // This matches the Control.newBundle contract, which requires NullPointerException for
            // any null argument.
            if (baseName == null || locale == null
                    || format == null || loader == null) {
                throw new NullPointerException();
            }
            // Returning null for an unhandled format lets getBundle try the next format or
            // candidate locale.
            if (supportedFormats.contains(format)) {
                return getTypedBundle(baseName, locale, format, loader, reload);
            }
            return null;
        }

        private R getTypedBundle(final String baseName, final Locale locale,
                                 final String format, final ClassLoader loader,
                                 final boolean reload)
                throws IOException, IllegalAccessException, InstantiationException {
            // For example, base "msg" and locale pl_PL give "msg_pl_PL", then resource
            // "msg_pl_PL.yml". toResourceName turns dots in the bundle name into slashes.
            final String bundleName = toBundleName(baseName, locale);
            final String resourceName = toResourceName(bundleName, format);
            final URL url = loader.getResource(resourceName);
            if (url == null) {
                // A missing resource is not an error. getBundle moves on to the next candidate.
                return null;
            }
            final URLConnection connection = url.openConnection();
            if (connection == null) {
                return null;
            }
            // reload is true only when a cached bundle has expired. Bypassing URL caching then
            // avoids reading stale, for example jar-cached, content.
            if (reload) {
                // Disable caches to get fresh data for
                // reloading.
                connection.setUseCaches(false);
            }
            try (InputStream stream = connection.getInputStream()){
                if (stream == null) {
                    return null;
                }
                return readBundle(new BufferedInputStream(stream), format);
            } catch (IOException | IllegalAccessException | InstantiationException e) {
                throw e;
            } catch (Exception e) { // To handle exceptions incompatible with method throw clause (from closable stream)
                throw new IOException(e);
            }
        }

        /**
         * Resource bundle reading logic implementation.
         * Has to consume given {@link BufferedInputStream}
         * @param inputStream stream to read
         * @param format resource format used by this implementation
         * @return newly created resource bundle instance
         * @throws IOException in case of stream IO errors
         * @throws IllegalAccessException in case of reflection errors (can be result of incompatible class in deserialization)
         * @throws InstantiationException in case of instantiation errors
         */
        protected abstract R readBundle(final BufferedInputStream inputStream, final String format)
                throws IOException, IllegalAccessException, InstantiationException;
    }
}
