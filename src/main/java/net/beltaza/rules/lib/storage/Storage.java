/*
 * Key-value rows grouped in namespaces; each row is a map of text fields.
 */
package net.beltaza.rules.lib.storage;

import java.util.Map;

public interface Storage {
    /** All rows of one namespace, by key. */
    Map<String, Map<String, String>> readAll(String namespace);

    void write(String namespace, String key, Map<String, String> fields);

    void delete(String namespace, String key);

    /** Writes what has changed to disk. */
    void flush();

    void close();
}
