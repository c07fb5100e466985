/*
 * Represents one directed link from a source object to a destination object, with its own state,
 * version, times and property map. The constructor stamps both times with the current clock, and
 * withCreationInMs and withLastModifiedTimeInMs can then override them for values read back.
 * equals and hashCode use only the two ids, so an ACTIVE and a DELETED relation between the same
 * pair count as equal. The tests build fresh relations and compare them with stored ones on the
 * strength of this.
 */
package com.pelvemex.tso;

import java.util.Map;
import java.util.Objects;

/**
 * A parent/child relation from a source object to a destination object. A new relation is ACTIVE,
 * and both its times are the time it was made. Two relations are equal when they join the same
 * source and destination ids.
 *
 */
public class StorageObjectRelation {
    private String sourceObjId;
    private String destinationObjId;
    /**
     * New relations start ACTIVE and at version 0.
     */
    private State state = State.ACTIVE;
    private long version;
    private long creationTimeInMs;
    private long lastModifiedTimeInMs;
    private Map<String, Object> relationshipProperties;

    public StorageObjectRelation(String sourceObjId, String destinationObjId, Map<String, Object> relationshipProperties) {
        this.sourceObjId = sourceObjId;
        this.destinationObjId = destinationObjId;
        this.relationshipProperties = relationshipProperties;
        this.creationTimeInMs = System.currentTimeMillis();
        // Uses the same reading for both times, so creation and last-modified times are equal
        // right after construction.
        this.lastModifiedTimeInMs = creationTimeInMs;
    }

    public String getSourceObjId() {
        return sourceObjId;
    }

    public String getDestinationObjId() {
        return destinationObjId;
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

    public Map<String, Object> getRelationshipProperties() {
        return relationshipProperties;
    }

    /**
     * State and properties are not part of equals or hashCode, so changing them leaves a
     * relation's hash unchanged while it sits in a HashSet.
     */
    public void setState(State state) {
        this.state = state;
    }

    public void setRelationshipProperties(Map<String, Object> relationshipProperties) {
        this.relationshipProperties = relationshipProperties;
    }

    public void setLastModifiedTimeInMs(long lastModifiedTimeInMs) {
        this.lastModifiedTimeInMs = lastModifiedTimeInMs;
    }

    public StorageObjectRelation withState(State state) {
        this.state = state;
        return this;
    }

    public StorageObjectRelation withVersion(long version) {
        this.version = version;
        return this;
    }

    /**
     * Sets only the creation time; the last-modified time keeps the constructor's clock value.
     */
    public StorageObjectRelation withCreationInMs(long creationTimeInMs) {
        this.creationTimeInMs = creationTimeInMs;
        return this;
    }

    public StorageObjectRelation withLastModifiedTimeInMs(long lastModifiedTimeInMs) {
        this.lastModifiedTimeInMs = lastModifiedTimeInMs;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(obj instanceof StorageObjectRelation)) {
            return false;
        }
        StorageObjectRelation other = (StorageObjectRelation) obj;
        return Objects.equals(sourceObjId, other.sourceObjId) && Objects.equals(destinationObjId, other.destinationObjId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal relations have equal hashes.
        return Objects.hash(sourceObjId, destinationObjId);
    }
}
