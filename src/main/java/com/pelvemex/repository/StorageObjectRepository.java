package com.pelvemex.repository;

import com.pelvemex.exception.ObjectRepositoryException;
import com.pelvemex.oms.StorageObjectDataCollection;
import com.pelvemex.oms.StorageObjectFilterSpec;
import com.pelvemex.oms.StorageObjectQueryResult;
import com.pelvemex.tso.State;
import com.pelvemex.tso.StorageObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface to define storage object related operations.
 *
 */
public interface StorageObjectRepository {

    /**
     * Create a new storage object.
     *
     */
    void createStorageObject(StorageObject storageObject) throws ObjectRepositoryException;

    /**
     * Create a collection of storage object.
     *
     */
    void createStorageObject(List<StorageObject> storageObjects) throws ObjectRepositoryException;

    /**
     * Update a storage object.
     *
     */
    void updateStorageObject(StorageObject storageObject) throws ObjectRepositoryException;

    /**
     * Update a collection of storage object.
     *
     */
    void updateStorageObject(List<StorageObject> storageObjects) throws ObjectRepositoryException;

    /**
     * Delete a storage object. This operation results in a "soft" delete
     * where the storage object state is marked as DELETED.
     *
     * Equivalent to deleteStorageObject(objectId, false /* deletePermanently * /)
     */
    void deleteStorageObject(String objectId) throws ObjectRepositoryException;

    /**
     * Delete a collection of storage objects. This operation results in a "soft" delete
     * where the storage object state is marked as DELETED.
     *
     * Equivalent to deleteStorageObject(objectIds, false /* deletePermanently * /)
     */
    void deleteStorageObject(List<String> objectIds) throws ObjectRepositoryException;

    /**
     * Delete a collection of storage objects. This operation either results in
     * a "soft" delete or physical deletion (delete only the database entry of
     * the storage object and not the physical file) depending on the flag.
     * In case of physical deletion, the entry is physically removed from the
     * database, while in soft delete we mark is as DELETED and later
     * deleted from persistent store.
     *
     * @param deletePermanently Boolean flag indicating whether or not the database entry should be removed.
     *
     */
    void deleteStorageObject(List<String> objectIds, boolean deletePermanently) throws ObjectRepositoryException;

    /**
     * Delete a single storage object.
     * @see #deleteStorageObject(List, boolean)
     */
    void deleteStorageObject(String objectId, boolean deletePermanently) throws ObjectRepositoryException;

    /**
     * Purge all storage objects from the persistent store modified
     * on or before the specified timestamp.
     *
     * @param modifiedTimeInMs Modified time before which to purge objects
     * @returns the number of objects that were purged.
     * @throws ObjectRepositoryException in case of error
     */
    int purgeStorageObjectsBeforeModifiedTime(long modifiedTimeInMs) throws ObjectRepositoryException;

    /**
     * Get a storage object with the specified id.
     *
     */
    StorageObject getStorageObjectById(String objectId) throws ObjectRepositoryException;

    /**
     * Get a list of (physical) storage objects which match the provided name.
     * Only Physical (file system related) storage objects can be queried by their name.
     *
     * @param offset Number of objects to skip before creating the result collection
     * @param limit The maximum amount of objects to return
     * @throws ObjectRepositoryException in case the name is null, or some error occurs.
     */
    StorageObjectQueryResult getStorageObjectByName(String name, Integer offset, Integer limit) throws ObjectRepositoryException;

    /**
     * Get a list of storage objects filtered by state, such that:
     * (object.state == state)
     *
     * @param state State to filter storage objects by
     * @param offset Number of objects to skip before creating the result collection
     * @param limit The maximum amount of objects to return
     */
    StorageObjectQueryResult getStorageObjectByState(State state, Integer offset, Integer limit, boolean includeExpired) throws ObjectRepositoryException;

    /**
     * Get all storage objects present in the persistent data store.
     *
     * @param offset Number of objects to skip before creating the result collection
     * @param limit The maximum amount of objects to return
     * @return Collection of storage objects
     */
    StorageObjectQueryResult getAllStorageObjects(Integer offset, Integer limit) throws ObjectRepositoryException;

    /**
     * Get all storage objects filtered by the provided parameters.
     * @see StorageObjectFilterSpec for individual parameters and their uses.
     * @return Collection of storage objects
     */
    StorageObjectQueryResult getStorageObject(StorageObjectFilterSpec filterSpec) throws ObjectRepositoryException;

    /**
     * Get all storage objects filtered by the provided parameters. Also populate the storage object's children.
     * @see StorageObjectFilterSpec for individual parameters and their uses.
     * @return Collection of storage objects
     */
    StorageObjectQueryResult getStorageObjectWithChildren(StorageObjectFilterSpec filterSpec) throws ObjectRepositoryException;

    /**
     * Get all storage objects which are not marked as deleted, and whose expiration timestamp has passed.
     * Note that the expiration timestamp is an absolute value before which the object must be expired.
     * It is not an offset, but rather the actual time in miliseconds such that:
     *
     * (object.creationTime + object.ttl < now)
     *
     * @param offset Number of objects to skip before creating the result collection
     * @param limit The maximum amount of objects to return
     * @return Collection of expired storage objects matching the provided criteria
     * @throws ObjectRepositoryException in case of error
     */
    StorageObjectQueryResult getExpiredStorageObjects(Integer offset, Integer limit) throws ObjectRepositoryException;

    /**
     * Get all storage objects data from empty root (ERTO), which are modified after the specified time.
     *
     * @param modifiedTimeInMs the timestamp after which modified objects are returned.
     * @param limit the maximum amount of objects to return
     * @return List with an item per matching storage object, where the Map can be used to translate to a Record, Document, etc.
     * @throws ObjectRepositoryException in case of error
     */
    List<Map<String, String>> getAllStorageObjectContentsFromTime(long modifiedTimeInMs, Integer limit) throws ObjectRepositoryException;

    /**
     * Persist contents of all storage objects from empty root into the underlying store.
     *
     * @param objects collection of objects that will be persisted to the underlying store.
     * @throws ObjectRepositoryException in case of error
     */
    void persistAllStorageObjectContents(List<Map<String, String>> objects) throws ObjectRepositoryException;

    /**
     * Upsert a collection of storage objects into the DB in bulk. Each entry of the collection
     * being a JSON representation of a storage object.
     *
     * Storage Objects with absent _id will be inserted, otherwise they will be updated.
     *
     * List order must match (ids[0] = jsonValues[0]).
     *
     * @param ids List of _id values for the objects
     * @param jsonValues List of JSON reps of storage objects to upsert.
     */
    void upsertJsonStorageObjects(List<String> ids, List<String> jsonValues) throws ObjectRepositoryException;

    /**
     * Insert a collection of new storage objects into the DB in bulk. Each entry of the collection
     * being a JSON representation of a storage object.
     *
     * List order must match (ids[0] = jsonValues[0]).
     *
     * @param ids List of _id values for the objects
     * @param jsonValues List of JSON reps of storage objects to insert.
     */
    void insertJsonStorageObjects(List<String> ids, List<String> jsonValues) throws ObjectRepositoryException;

    /**
     * Update a collection of storage objects into the DB in bulk. Each entry of the collection
     * being a JSON representation of a storage object.
     *
     * List order must match (ids[0] = jsonValues[0]).
     *
     * @param ids List of _id values for the objects
     * @param jsonValues List of JSON reps of storage objects to update.
     */
    void updateJsonStorageObjects(List<String> ids, List<String> jsonValues) throws ObjectRepositoryException;

    /**
     * Return the ID values for a collection of storage objects
     * matching the filter specification provided.
     *
     */
    List<String> getStorageObjectIds(StorageObjectFilterSpec filterSpec) throws ObjectRepositoryException;

    /**
     * Get the modification timestamps of a set of objects.
     * @return A map from object ID to last modified epoch milliseconds time.
     */
    Map<String, Long> getLastModifiedTimestamps(List<String> objectIds) throws ObjectRepositoryException;

    /**
     * Return the collection of serialized storage object data from the specified list of storage object.
     * This data format class provides helper methods to allow serialization or de-serialization of
     * storage objects from a list of json strings of the storage object entry in the persistent store.
     *
     */
    StorageObjectDataCollection getPersistableStorageObjectData(Set<StorageObject> objects) throws ObjectRepositoryException;

    /**
     * Get a list of File IDs which can be purged from the database.
     */
    List<String> getPurgeableStorageObjectIdsBeforeModifiedTime(long modifiedTimeInMs) throws ObjectRepositoryException;


    /**
     * Counts storage object db entries that respect the filter criteria.
     * A state must be provided as a filter.
     * A metadata type can optionally be provided as filter.
     * includeExpired may be toggled to take expired objects into consideration.
     *
     */
    Integer getStorageObjectCountByState(State state, String type, boolean includeExpired) throws ObjectRepositoryException;
}
