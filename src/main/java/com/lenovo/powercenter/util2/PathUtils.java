package com.lenovo.powercenter.util2;

/**
 * Define public static utility method which related to path.
 * <p/>
 * Note: all defined methods are safe to use, without check null.
 */
public final class PathUtils {

    /**
     * Returns the given path unchanged.
     *
     * @return the given path
     */
    public static String normalizePath(String path) {
        // No normalization is done; any input, null included, is returned unchanged.
        return path;
    }

}
