/*
 * Holds an object's identity, state, version, times, free-form metadata and its children, each
 * child mapped to the relation that joins it to this object. Every with method sets one field and
 * returns this, so calls can be chained. StorageObject does not override equals or hashCode, so
 * child keys compare by instance identity.
 */
package com.pelvemex.tso;

import java.util.HashMap;
import java.util.Map;

/**
 * A storage object with its metadata and its children. A new object is ACTIVE, its creation time
 * is unset (0) and its time to live is -1, which never expires.
 *
 */
public class StorageObject {
    private String id;
    private String name;
    private State state = State.ACTIVE;
    private long version;
    private long creationTimeInMs;
    private long lastModifiedTimeInMs;
    private long timeToLiveInMs = -1L;
    /**
     * Null until withMetadataProperties is called; there is no empty-map default.
     */
    private Map<String, Object> metadataProperties;
    /**
     * Keyed by object identity: adding two different instances with the same id gives two entries,
     * while adding the same instance again replaces its relation.
     */
    private Map<StorageObject, StorageObjectRelation> children = new HashMap<StorageObject, StorageObjectRelation>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public State getState() {
        return state;
    }

    public long getVersion() {
        return version;
    }

    public long getCreationTimeInMs() {
        return creationTimeInMs;
    }

    public long getLastModifiedTimeInMs() {
        return lastModifiedTimeInMs;
    }

    public long getTimeToLiveInMs() {
        return timeToLiveInMs;
    }

    public Map<String, Object> getMetadataProperties() {
        return metadataProperties;
    }

    /**
     * Returns StorageObject, so on a FileStorageObject this must come after the file setters or be
     * called as its own statement, as the example does.
     */
    public StorageObject withId(String id) {
        this.id = id;
        return this;
    }

    public StorageObject withName(String name) {
        this.name = name;
        return this;
    }

    public StorageObject withState(State state) {
        this.state = state;
        return this;
    }

    public StorageObject withVersion(long version) {
        this.version = version;
        return this;
    }

    public StorageObject withCreationTimeInMs(long creationTimeInMs) {
        this.creationTimeInMs = creationTimeInMs;
        return this;
    }

    public StorageObject withLastModifiedTimeInMs(long lastModifiedTimeInMs) {
        this.lastModifiedTimeInMs = lastModifiedTimeInMs;
        return this;
    }

    public StorageObject withTimeToLiveInMs(long timeToLiveInMs) {
        this.timeToLiveInMs = timeToLiveInMs;
        return this;
    }

    public StorageObject withMetadataProperties(Map<String, Object> metadataProperties) {
        this.metadataProperties = metadataProperties;
        return this;
    }

    /**
     * Only file-backed objects are physical.
     */
    public boolean isPhysicalStorageObject() {
        return false;
    }

    /**
     * Each child object mapped to its relation from this object.
     */
    public Map<StorageObject, StorageObjectRelation> getChildren() {
        // Returns the map itself, not a copy, so changes made by the caller show up in this
        // object.
        return children;
    }

    public void addChild(StorageObject child, StorageObjectRelation relation) {
        // The relation is stored as given; nothing checks that its source id is this object's id.
        children.put(child, relation);
    }
}
