/*
 * Mirrors a StorageObject as a flat bean for JSON storage, with the file fields of a
 * FileStorageObject folded into the same class. The file fields are boxed types, so null tells an
 * absent field apart from false or 0, and isPhysicalStorageObject decides from these nulls whether
 * the document came from a file object. Child relations are kept as a plain list of
 * StorageObjectRelation values rather than as a map.
 */
package com.pelvemex.persistence.tso;

import com.pelvemex.tso.State;
import com.pelvemex.tso.StorageObjectRelation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The JSON document stored for each storage object. The field names are the JSON keys that the
 * repository SQL reads. The file fields are set only for file-backed objects, so their presence
 * marks a physical storage object.
 *
 */
public class PersistenceStorageObject {
    private String id;
    private String name;
    private State state;
    /**
     * Primitive, so an unset version or time is 0 rather than null.
     */
    private long version;
    private long creationTimeInMs;
    private long lastModifiedTimeInMs;
    private long timeToLiveInMs;
    private Map<String, Object> metadataProperties;
    /**
     * Starts as an empty list, so addChildRelation works on a freshly built object. Gson calls the
     * no-argument constructor, so a JSON document without this key also leaves the list empty.
     */
    private List<StorageObjectRelation> childRelations = new ArrayList<StorageObjectRelation>();

    private String path;
    private String relativePath;
    private String containerPath;
    /**
     * Boxed so that an unset value stays null; for a directory built in the test, sizeInBytes
     * stays null and its JSON has no sizeInBytes key.
     */
    private Boolean isDirectory;
    private Boolean existsInFs;
    private Long sizeInBytes;

    /**
     * Gson needs this constructor to run the field initializers.
     */
    public PersistenceStorageObject() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getCreationTimeInMs() {
        return creationTimeInMs;
    }

    public void setCreationTimeInMs(long creationTimeInMs) {
        this.creationTimeInMs = creationTimeInMs;
    }

    public long getLastModifiedTimeInMs() {
        return lastModifiedTimeInMs;
    }

    public void setLastModifiedTimeInMs(long lastModifiedTimeInMs) {
        this.lastModifiedTimeInMs = lastModifiedTimeInMs;
    }

    public long getTimeToLiveInMs() {
        return timeToLiveInMs;
    }

    public void setTimeToLiveInMs(long timeToLiveInMs) {
        this.timeToLiveInMs = timeToLiveInMs;
    }

    public Map<String, Object> getMetadataProperties() {
        return metadataProperties;
    }

    public void setMetadataProperties(Map<String, Object> metadataProperties) {
        this.metadataProperties = metadataProperties;
    }

    public List<StorageObjectRelation> getChildRelations() {
        return childRelations;
    }

    public void setChildRelations(List<StorageObjectRelation> childRelations) {
        this.childRelations = childRelations;
    }

    public void addChildRelation(StorageObjectRelation childRelation) {
        // Adds without a duplicate check, so the same source and destination pair can appear
        // twice.
        childRelations.add(childRelation);
    }

    public void removeChildRelation(StorageObjectRelation childRelation) {
        // List.remove uses StorageObjectRelation.equals, so this removes the first entry with the
        // same source and destination ids, whatever its state or properties.
        childRelations.remove(childRelation);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getContainerPath() {
        return containerPath;
    }

    public void setContainerPath(String containerPath) {
        this.containerPath = containerPath;
    }

    public boolean isDirectory() {
        // Boolean.TRUE.equals turns a missing value into false instead of throwing on unboxing.
        return Boolean.TRUE.equals(isDirectory);
    }

    /**
     * The setter takes a primitive, so any call, even with false, makes the field non-null and the
     * object physical.
     */
    public void setIsDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public boolean isExistsInFs() {
        return Boolean.TRUE.equals(existsInFs);
    }

    public void setExistsInFs(boolean existsInFs) {
        this.existsInFs = existsInFs;
    }

    /**
     * Null when no size was set, as for a directory.
     */
    public Long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(Long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    public boolean isPhysicalStorageObject() {
        // True as soon as any one file field is non-null; for example, calling only
        // setExistsInFs(false) makes this return true.
        return path != null || relativePath != null || containerPath != null || isDirectory != null || existsInFs != null
                || sizeInBytes != null;
    }
}
