/*
 * Converts storage objects to and from their persistence form, and that form to and from JSON
 * strings. fromStorageObject copies the common fields, plus the file fields for physical objects,
 * and toStorageObject reverses the mapping. The JSON methods chain these conversions with Gson.
 * getInstance hands out one lazily created adapter, while the static builder is shared by every
 * call and each call creates a fresh Gson from it.
 */
package com.pelvemex.persistence.tso;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvemex.oms.StorageObjectDataCollection;
import com.pelvemex.tso.FileStorageObject;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.tso.StorageObjectRelation;
import com.pelvemex.util.RepositoryUtil;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Utility class used to serialize/de-serialize repository persistence entities
 * and storage objects, before/after persisting them into underlying store.
 *
 */
public class StorageObjectAdapter {
    /*
     * Singleton instance of the adapter.
     */
    private static StorageObjectAdapter instance = null;

    /* Factory to create GSON objects */
    private static GsonBuilder gsonBuilder = RepositoryUtil.getGsonBuilder();

    /*
     * Default constructor.
     */
    private StorageObjectAdapter() {
    }

    /**
     * Get instance of StorageObjectAdapter object.
     *
     */
    public static synchronized StorageObjectAdapter getInstance() {
        // The method is synchronized on the class, so concurrent first calls create only one
        // instance.
        if (instance == null) {
            instance = new StorageObjectAdapter();
        }

        return instance;
    }

    /**
     * Converts the storage object into a persistable storage object.
     *
     */
    public PersistenceStorageObject fromStorageObject(StorageObject obj) {
        PersistenceStorageObject persistenceObj = new PersistenceStorageObject();
        persistenceObj.setId(obj.getId());
        persistenceObj.setName(obj.getName());
        persistenceObj.setState(obj.getState());
        persistenceObj.setVersion(obj.getVersion());
        persistenceObj.setCreationTimeInMs(obj.getCreationTimeInMs());
        persistenceObj.setLastModifiedTimeInMs(obj.getLastModifiedTimeInMs());
        persistenceObj.setTimeToLiveInMs(obj.getTimeToLiveInMs());
        persistenceObj.setMetadataProperties(obj.getMetadataProperties());

        // The cast relies on physical objects being FileStorageObject instances; any other type
        // here would throw ClassCastException.
        if (obj.isPhysicalStorageObject()) {
            FileStorageObject fileObj = (FileStorageObject) obj;
            persistenceObj.setPath(fileObj.getPath());
            persistenceObj.setRelativePath(fileObj.getRelativePath());
            persistenceObj.setContainerPath(fileObj.getContainerPath());

            persistenceObj.setIsDirectory(fileObj.isDirectory());
            persistenceObj.setExistsInFs(fileObj.isExistsInFs());
            // Size is copied only for files, so directories leave sizeInBytes unset. This is why
            // toStorageObject maps a missing size to 0.
            if (!persistenceObj.isDirectory()) {
                persistenceObj.setSizeInBytes(fileObj.getSizeInBytes());
            }
        }

        return persistenceObj;
    }

    /**
     * Convert to persist object and retain children relations to the same state
     * as storage object.
     */
    public PersistenceStorageObject fromStorageObjectWithRelations(StorageObject obj) {
        PersistenceStorageObject persistenceObj = fromStorageObject(obj);
        // Only child relations are carried over; parent relations are not copied.
        for (StorageObjectRelation childRelation : obj.getChildren().values()) {
            persistenceObj.addChildRelation(childRelation);
        }
        return persistenceObj;
    }

    /**
     * Converts a persistable storage entry into an actual storage object. Note:
     * Does NOT set children or parent relations.
     *
     */
    public StorageObject toStorageObject(PersistenceStorageObject persistenceObj) {
        StorageObject obj = null;
        // The persisted physical flag chooses the subtype. Non-physical entries become a plain
        // StorageObject and their file fields are ignored.
        if (persistenceObj.isPhysicalStorageObject()) {
            obj = new FileStorageObject().withPath(persistenceObj.getPath()).withRelativePath(persistenceObj.getRelativePath())
                    .withContainerPath(persistenceObj.getContainerPath()).withExistsInFs(persistenceObj.isExistsInFs())
                    .withIsDirectory(persistenceObj.isDirectory())
                    .withSize(persistenceObj.getSizeInBytes() != null ? persistenceObj.getSizeInBytes() : 0);
        } else {
            obj = new StorageObject();
        }

        // The common fields are applied to whichever object was built above. Children and parent
        // relations are left empty.
        return obj.withId(persistenceObj.getId()).withName(persistenceObj.getName()).withState(persistenceObj.getState())
                .withVersion(persistenceObj.getVersion()).withCreationTimeInMs(persistenceObj.getCreationTimeInMs())
                .withLastModifiedTimeInMs(persistenceObj.getLastModifiedTimeInMs()).withTimeToLiveInMs(persistenceObj.getTimeToLiveInMs())
                .withMetadataProperties(persistenceObj.getMetadataProperties());
    }

    /**
     * Serialize persistence storage objects into a storage object data
     * collection.
     *
     */
    public StorageObjectDataCollection toStorageObjectDataCollection(Collection<PersistenceStorageObject> persistenceStorageObjects) {
        // CollectionUtils.isEmpty treats null as empty, so both null and empty input throw
        // IllegalArgumentException.
        if (CollectionUtils.isEmpty(persistenceStorageObjects)) {
            throw new IllegalArgumentException("Collection of persistence storage objects cannot be empty");
        }

        List<String> storageObjectIds = Lists.newArrayList();
        List<String> storageObjectJsonStrings = Lists.newArrayList();
        List<Long> lastModifiedTimestamps = Lists.newArrayList();

        Gson gson = gsonBuilder.create();
        // The three lists are filled in the same pass, so index i of each refers to the same
        // object. For example, objects A then B give ids [A, B], JSON [jsonA, jsonB] and
        // timestamps [tA, tB].
        for (PersistenceStorageObject pStorageObj : persistenceStorageObjects) {
            storageObjectJsonStrings.add(gson.toJson(pStorageObj));
            storageObjectIds.add(pStorageObj.getId());
            lastModifiedTimestamps.add(pStorageObj.getLastModifiedTimeInMs());
        }

        return new StorageObjectDataCollection(storageObjectIds, storageObjectJsonStrings, lastModifiedTimestamps);
    }

    /**
     * Each string is parsed into the persistence form and then rebuilt via toStorageObject, so the
     * result follows the input's iteration order and carries no relations. Null or empty input
     * throws IllegalArgumentException, and Gson throws on malformed JSON.
     */
    public List<StorageObject> toStorageObjectFromJson(Collection<String> objectJsonStrings) {
        if (CollectionUtils.isEmpty(objectJsonStrings)) {
            throw new IllegalArgumentException("Collection of storage object json strings cannot be empty");
        }

        List<StorageObject> storageObjects = Lists.newArrayList();

        Gson gson = gsonBuilder.create();
        for (String objectJsonString : objectJsonStrings) {
            PersistenceStorageObject pStorageObj = gson.fromJson(objectJsonString, PersistenceStorageObject.class);
            storageObjects.add(toStorageObject(pStorageObj));
        }

        return storageObjects;
    }

    public String toStorageObjectJson(StorageObject object) {
        // A null object yields an empty string rather than null or a JSON "null".
        String result = "";
        if (object != null) {
            PersistenceStorageObject pStorageObj = fromStorageObject(object);
            if (pStorageObj != null) {
                result = gsonBuilder.create().toJson(pStorageObj);
            }
        }
        return result;
    }

}
