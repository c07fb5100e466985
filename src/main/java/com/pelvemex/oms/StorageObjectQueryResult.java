/*
 * Returns one page of a search: the matching objects, the count of all matches and the offset the
 * page starts at. totalRecords counts every match, so it can be larger than the size of the set.
 */
package com.pelvemex.oms;

import com.pelvemex.tso.StorageObject;

import java.util.Set;

/**
 * One page of storage objects, with the total number of matches and the offset of the page.
 *
 */
public class StorageObjectQueryResult {
    /**
     * A Set, so the page keeps no sort order of its own.
     */
    private Set<StorageObject> storageObjects;
    private Integer totalRecords;
    private Integer offset;

    public StorageObjectQueryResult(Set<StorageObject> storageObjects, Integer totalRecords, Integer offset) {
        this.storageObjects = storageObjects;
        this.totalRecords = totalRecords;
        this.offset = offset;
    }

    public Set<StorageObject> getStorageObjects() {
        return storageObjects;
    }

    public Integer getTotalRecords() {
        return totalRecords;
    }

    public Integer getOffset() {
        return offset;
    }
}
