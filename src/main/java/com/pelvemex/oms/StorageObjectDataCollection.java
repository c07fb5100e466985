/*
 * Carries storage objects in serialized form as three parallel lists, where index i of each list
 * belongs to the same object. The constructor keeps the given lists themselves, and the getters
 * return them as they are.
 */
package com.pelvemex.oms;

import java.util.List;

/**
 * Serialized storage objects: their ids, JSON strings and last modified times, aligned by index.
 *
 */
public class StorageObjectDataCollection {
    private List<String> storageObjectIds;
    private List<String> storageObjectJsonStrings;
    private List<Long> lastModifiedTimestamps;

    /**
     * The caller must pass lists of equal length in matching order; nothing here checks that.
     */
    public StorageObjectDataCollection(List<String> storageObjectIds, List<String> storageObjectJsonStrings, List<Long> lastModifiedTimestamps) {
        this.storageObjectIds = storageObjectIds;
        this.storageObjectJsonStrings = storageObjectJsonStrings;
        this.lastModifiedTimestamps = lastModifiedTimestamps;
    }

    public List<String> getStorageObjectIds() {
        return storageObjectIds;
    }

    public List<String> getStorageObjectJsonStrings() {
        return storageObjectJsonStrings;
    }

    public List<Long> getLastModifiedTimestamps() {
        return lastModifiedTimestamps;
    }
}
