/*
 * Opens classpath resources through the class loader that loaded ResourceUtils, as a raw stream,
 * an optional URL, or a reader. Every reader variant is built on getInputStream.
 */
package io.oblevik.common.utils.resources;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Optional;

public class ResourceUtils {

    /**
     * Throwing here also stops instances made through reflection.
     */
    private ResourceUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static InputStream getInputStream(String resourceFilename) {
        return ResourceUtils.class.getClassLoader().getResourceAsStream(resourceFilename);
    }


    public static Optional<URL> getResource(String resourceFileName) {
        return Optional.ofNullable(ResourceUtils.class.getClassLoader().getResource(resourceFileName));
    }

    public static Reader getReader(String resourceFilename) {
        // No charset is given, so bytes decode with the platform default; a missing resource
        // yields a null stream, which InputStreamReader rejects with a NullPointerException.
        return new InputStreamReader(getInputStream(resourceFilename));
    }

    public static BufferedReader getBufferedReader(String resourceFilename) {
        return new BufferedReader(getReader(resourceFilename));
    }

    public static BufferedReader getBufferedReader(String resourceFilename, int bufferSize) {
        return new BufferedReader(getReader(resourceFilename), bufferSize);
    }


}
