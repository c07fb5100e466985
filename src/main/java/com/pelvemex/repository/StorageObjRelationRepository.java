package com.pelvemex.repository;

import com.pelvemex.exception.ObjectRepositoryException;
import com.pelvemex.oms.StorageObjectDataCollection;
import com.pelvemex.tso.StorageObjectRelation;

import java.util.Collection;
import java.util.List;

/**
 * Interface to define storage object relationship operations.
 *
 */
public interface StorageObjRelationRepository {
    /** ############## Storage object relation database operations ############## */
    /**
     * Create a new storage object relation.
     *
     */
    void createRelation(StorageObjectRelation objRelation) throws ObjectRepositoryException;

    /**
     * Create a collection of storage object relation.
     *
     */
    void createRelation(List<StorageObjectRelation> objRelations) throws ObjectRepositoryException;

    /**
     * Update a storage object relation.
     *
     */
    void updateRelation(StorageObjectRelation objRelation) throws ObjectRepositoryException;

    /**
     * Update a collection of storage object relation.
     *
     */
    void updateRelation(List<StorageObjectRelation> objRelations) throws ObjectRepositoryException;

    /**
     * Delete a storage object relation. This operation results in a "soft" delete.
     *
     */
    void deleteRelation(StorageObjectRelation objRelation) throws ObjectRepositoryException;

    /**
     * Delete a collection of storage object relations. This operation results in a "soft" delete.
     *
     */
    void deleteRelation(List<StorageObjectRelation> objRelations) throws ObjectRepositoryException;

    /**
     * Delete a storage object relation. This operation results in either a "soft" delete or a delete,
     * depending on the flag. In case of delete, the entry is physically removed from the database,
     * while in soft delete we mark is as delete and delete it from persistent store.
     *
     */
    void deleteRelation(StorageObjectRelation objRelation, boolean deletePermanently) throws ObjectRepositoryException;

    /**
     * Delete a collection of storage object relations. This operation results in either a "soft" delete
     * or a delete, depending on the flag. In case of delete, the entry is physically removed from the
     * database, while in soft delete we mark is as delete and delete it from persistent store.
     *
     */
    void deleteRelation(List<StorageObjectRelation> objRelations, boolean deletePermanently) throws ObjectRepositoryException;

    /**
     * Get the relation between the specified parent and child object.
     *
     */
    StorageObjectRelation getRelation(String parentId, String childId) throws ObjectRepositoryException;

    /**
     * Get all storage object parent relations.
     *
     */
    Collection<StorageObjectRelation> getParentRelations(String objectId) throws ObjectRepositoryException;

    /**
     * Get all storage object child relations.
     *
     */
    Collection<StorageObjectRelation> getChildRelations(String objectId) throws ObjectRepositoryException;
    
    /**
     * Get all soft deleted storage object relations.
     *
     * */
    Collection<StorageObjectRelation> getDeletedRelations() throws ObjectRepositoryException;


    /** ############## EVENT PUBLISHER related operations ######################## */

    /**
     * Get serialized storage object relation data which are mark for creation
     * from the specified list of storage object relation.
     *
     */
    StorageObjectDataCollection getStorageObjRelationDataForCreation(Collection<StorageObjectRelation> objRelations)
            throws ObjectRepositoryException;

    /**
     * Get serialized storage object relation data which are mark for deletion
     * from specified list of storage object relation.
     *
     *
     * @throws ObjectRepositoryException
     */
    StorageObjectDataCollection getStorageObjRelationDataForDeletion(Collection<StorageObjectRelation> objRelations)
            throws ObjectRepositoryException;
}
