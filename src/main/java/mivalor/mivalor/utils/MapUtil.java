package mivalor.mivalor.utils;

import java.util.LinkedHashMap;

/**
 * Builds request argument maps in one expression, e.g.
 * MapUtil.asMap("username", name).add("password", pass).
 */
public class MapUtil {

    public static ChainedMap asMap(String key, String value) {
        return new ChainedMap().add(key, value);
    }

    /**
     * A Map whose add returns the map itself. Keeps the order in which the pairs were added.
     */
    public static class ChainedMap extends LinkedHashMap<String, String> {
        public ChainedMap add(String key, String value) {
            put(key, value);
            return this;
        }
    }
}
