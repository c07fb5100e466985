/*
 * Keeps parent-to-child relations between storage objects inside the source object's record: each
 * create, update or delete loads the source object, edits its child relation collection in memory,
 * then passes the whole object to updateStorageObjectWithRelations. The list variants cache each
 * loaded source object in a map keyed by source id, so several relations on one parent are applied
 * to one instance and written once, after the loop ends. Deletion marks a relation DELETED unless
 * deletePermanently asks for its removal. Parent and deleted-relation lookups read JSON strings
 * from inherited query helpers and parse them with Gson. The two getStorageObjRelationData methods
 * make the same in-memory edits but return the changed parents as a StorageObjectDataCollection
 * instead of writing them.
 */
package com.pelvemex.repository.impl;

import com.google.gson.GsonBuilder;
import com.pelvemex.config.ApplicationConfig;
import com.pelvemex.exception.ObjectRepositoryException;
import com.pelvemex.oms.StorageObjectDataCollection;
import com.pelvemex.persistence.tso.PersistenceStorageObject;
import com.pelvemex.persistence.tso.StorageObjectAdapter;
import com.pelvemex.repository.StorageObjRelationRepository;
import com.pelvemex.tso.State;
import com.pelvemex.tso.StorageObjectRelation;
import com.pelvemex.util.RepositoryUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as a Spring repository bean under this name; getInstance gives a second, separate way
 * to get an instance outside that container.
 */
@Repository(value = "StorageObjRelationRepository")
public class DBStorageObjRelationRepository extends DBStorageObjectRepository implements StorageObjRelationRepository {

	private final static Logger logger = Logger
			.getLogger(DBStorageObjRelationRepository.class);

	/**
	 * Set once by getInstance; reads and writes happen only inside that static synchronized
	 * method, so they are guarded by the class lock.
	 */
	private static DBStorageObjRelationRepository instance = null;

	/**
	 * Shared by getParentRelations and getDeletedRelations, which build a new Gson from it for
	 * each JSON string they parse.
	 */
	private static GsonBuilder gsonBuilder = RepositoryUtil.getGsonBuilder();

	/**
	 * Not public, so outside callers obtain instances through getInstance or Spring, while
	 * subclasses can still extend this class.
	 */
	protected DBStorageObjRelationRepository() {
	}

	// Builds its own Spring context to obtain the JDBC template for the
	// singleton instance
	public synchronized static DBStorageObjRelationRepository getInstance() {
		// Only the first call builds the instance and its Spring context; later calls return that
		// same object. Because the method is synchronized, no other caller can see the instance
		// before jdbcTemplate is assigned.
		if (instance == null) {
			instance = new DBStorageObjRelationRepository();
			AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ApplicationConfig.class);			
			instance.jdbcTemplate = context.getBean(NamedParameterJdbcTemplate.class);
			// The context is not kept in a field, so this hook is what closes it when the JVM
			// shuts down.
			context.registerShutdownHook();
		}
		return instance;
	}

	/**
	 * Example: relation A->B with modification time 1000 adds B as a child of A and sets A's
	 * modification time to 1000; B itself is only checked for existence and is not changed.
	 */
	@Override
	@Transactional
	public void createRelation(
			StorageObjectRelation storageObjectRelation)
			throws ObjectRepositoryException {

		if (storageObjectRelation == null) {
			throw new IllegalArgumentException(
					"StorageObjectRelation parameter cannot be null");
		}

		String sourceId = storageObjectRelation.getSourceObjId();
		String destId = storageObjectRelation.getDestinationObjId();

		if (StringUtils.isBlank(sourceId) || StringUtils.isBlank(destId)) {
			throw new IllegalArgumentException(
					"StorageObjectRelation should have non-empty source and destination object IDs");
		}

		logger.debug("Persisting relation for source id = " + sourceId
				+ " and destination id: " + destId);

		PersistenceStorageObject storageObj = getStorageObjectByIdInternal(
				sourceId, false);
		if (storageObj == null) {
			throw new ObjectRepositoryException(
					"No storage object found for source id: " + sourceId);
		}

		PersistenceStorageObject destStorageObj = getStorageObjectByIdInternal(
				destId, false);
		if (destStorageObj == null) {
			throw new ObjectRepositoryException(
					"No storage object found for destination id: " + destId);
		}

		// No duplicate check is made here, so adding a second A->B relation depends entirely on
		// how addChildRelation treats it.
		storageObj.addChildRelation(storageObjectRelation);
		storageObj
				.setLastModifiedTimeInMs(storageObjectRelation
						.getLastModifiedTimeInMs());

		// Every validation and lookup failure above throws before this call, so a rejected
		// relation never reaches the write.
		updateStorageObjectWithRelations(storageObj);
	}

	/**
	 * A null element in the list causes a NullPointerException on the getter call; an empty list
	 * loads and writes nothing.
	 */
	@Override
	@Transactional
	public void createRelation(
			List<StorageObjectRelation> storageObjectRelations)
			throws ObjectRepositoryException {

		if (storageObjectRelations == null) {
			throw new IllegalArgumentException(
					"List of StorageObjectRelation cannot be null");
		}

		// Example: relations A->B, A->C and D->E leave two entries, A with both new children and D
		// with one, and each of them is written once below.
		Map<String, PersistenceStorageObject> parentObjects = new HashMap<String, PersistenceStorageObject>();
		for (StorageObjectRelation storageObjectRelation : storageObjectRelations) {
			String sourceId = storageObjectRelation.getSourceObjId();
			String destId = storageObjectRelation.getDestinationObjId();

			if (StringUtils.isBlank(sourceId) || StringUtils.isBlank(destId)) {
				throw new IllegalArgumentException(
						"StorageObjectRelation should have non-empty source and destination object IDs");
			}

			logger.debug("Persisting relation for source id = " + sourceId
					+ " and destination id: " + destId);

			PersistenceStorageObject storageObj = parentObjects.get(sourceId);
			if (storageObj == null) {
				storageObj = getStorageObjectByIdInternal(sourceId, false);
				if (storageObj == null) {
					throw new ObjectRepositoryException(
							"No storage object found for source id: "
									+ sourceId);
				}
				parentObjects.put(sourceId, storageObj);
			}

			// Destinations are not cached, so a destination that appears in several relations is
			// looked up once per relation.
			PersistenceStorageObject destStorageObj = getStorageObjectByIdInternal(
					destId, false);
			if (destStorageObj == null) {
				throw new ObjectRepositoryException(
						"No storage object found for destination id: "
								+ destId);
			}

			// Each relation overwrites the parent's modification time, so the last relation in the
			// list for a given source decides the value that gets written.
			storageObj.addChildRelation(storageObjectRelation);
			storageObj
					.setLastModifiedTimeInMs(storageObjectRelation
							.getLastModifiedTimeInMs());

		}

		// Writes start only after every relation has passed validation, so a failure on any
		// element throws before any parent is written.
		for (PersistenceStorageObject storageObj : parentObjects.values()) {
			updateStorageObjectWithRelations(storageObj);
		}

	}

	@Override
	@Transactional
	public void updateRelation(
			StorageObjectRelation storageObjectRelation)
			throws ObjectRepositoryException {

		if (storageObjectRelation == null) {
			throw new IllegalArgumentException(
					"StorageObjectRelation parameter cannot be null");
		}

		String sourceId = storageObjectRelation.getSourceObjId();
		String destId = storageObjectRelation.getDestinationObjId();
		
		if (StringUtils.isBlank(sourceId) || StringUtils.isBlank(destId)) {
			throw new IllegalArgumentException(
					"StorageObjectRelation should have non-empty source and destination object IDs");
		}

		logger.debug("Updating relation for source id = " + sourceId
				+ " and destination id: " + destId);

		// The lookup flag here is true, while createRelation passes false for the same source
		// lookup.
		PersistenceStorageObject storageObj = getStorageObjectByIdInternal(
				sourceId, true);
		if (storageObj == null) {
			throw new ObjectRepositoryException(
					"No storage object found for source id: " + sourceId);
		}

		PersistenceStorageObject destStorageObj = getStorageObjectByIdInternal(destId, false);
		if (destStorageObj == null) {
			throw new ObjectRepositoryException(
					"No storage object found for destination id: " + destId);
		}

		// Throws if the source has no child relation with this destination; an update never
		// creates a missing relation.
		updateRelationInParent(storageObj, storageObjectRelation);

		updateStorageObjectWithRelations(storageObj);

	}

	/**
	 * Matches by destination id only, ignoring case, so stored "abc" matches a given "ABC"; the
	 * relation's own source id is never compared, and the caller must pass the right parent.
	 * State, properties and modification time are copied onto the existing child object in place.
	 */
	private void updateRelationInParent(PersistenceStorageObject storageObj,
			StorageObjectRelation storageObjRelation) throws ObjectRepositoryException {

		Collection<StorageObjectRelation> childRelations = storageObj
				.getChildRelations();
		for (StorageObjectRelation childRelation : childRelations) {
			if (StringUtils.equalsIgnoreCase(
					childRelation.getDestinationObjId(),
					storageObjRelation.getDestinationObjId())) {
				childRelation.setState(storageObjRelation.getState());
				childRelation.setRelationshipProperties(storageObjRelation.getRelationshipProperties());
				childRelation
						.setLastModifiedTimeInMs(storageObjRelation
								.getLastModifiedTimeInMs());
				storageObj.setLastModifiedTimeInMs(storageObjRelation
						.getLastModifiedTimeInMs());
				// Only the first matching child is changed; any later child with the same
				// destination id is left as it is.
				return;
			}
		}

		// Reached when no child matches, including when the parent has no child relations at all.
		throw new ObjectRepositoryException(
				"No storage object relation found for source id: "
						+ storageObj.getId() + " and destination id: "
						+ storageObjRelation.getDestinationObjId());
	}

	/**
	 * Unlike the single-relation update, this version does not check that each destination object
	 * exists; it only needs the relation to be present on its parent.
	 */
	@Override
	@Transactional
	public void updateRelation(
			List<StorageObjectRelation> storageObjectRelations)
			throws ObjectRepositoryException {

		if (storageObjectRelations == null) {
			throw new IllegalArgumentException(
					"List of StorageObjectRelation cannot be null");
		}

		Map<String, PersistenceStorageObject> parentObjects = new HashMap<String, PersistenceStorageObject>();

		for (StorageObjectRelation storageObjectRelation : storageObjectRelations) {

			String sourceId = storageObjectRelation.getSourceObjId();
			String destId = storageObjectRelation.getDestinationObjId();

			if (StringUtils.isBlank(sourceId) || StringUtils.isBlank(destId)) {
				throw new IllegalArgumentException(
						"StorageObjectRelation should have non-empty source and destination object IDs");
			}

			logger.debug("Updating storage object relation, source id: "
					+ sourceId + "destination id: " + destId);

			PersistenceStorageObject storageObj = parentObjects.get(sourceId);
			if (storageObj == null) {
				storageObj = getStorageObjectByIdInternal(sourceId, true);
				if (storageObj == null) {
					throw new ObjectRepositoryException(
							"No storage object found for source id: "
									+ sourceId);
				}
				parentObjects.put(sourceId, storageObj);
			}

			// A relation missing from its parent throws here, before the final loop writes any
			// parent.
			updateRelationInParent(storageObj, storageObjectRelation);

		}

		for (PersistenceStorageObject storageObj : parentObjects.values()) {
			updateStorageObjectWithRelations(storageObj);
		}

	}

	/**
	 * Delegates with deletePermanently false, so the relation stays stored and is marked DELETED.
	 */
	@Override
	@Transactional
	public void deleteRelation(
			StorageObjectRelation storageObjectRelation)
			throws ObjectRepositoryException {

		deleteRelation(storageObjectRelation, false);

	}

	/**
	 * Same default as the single-relation overload: a soft delete for every relation in the list.
	 */
	@Override
	@Transactional
	public void deleteRelation(
			List<StorageObjectRelation> storageObjectRelations)
			throws ObjectRepositoryException {

		deleteRelation(storageObjectRelations, false);

	}

	/**
	 * The destination object is not looked up; only the source must exist and must hold a child
	 * relation to destId.
	 */
	@Override
	@Transactional
	public void deleteRelation(
			StorageObjectRelation storageObjectRelation,
			boolean deletePermanently) throws ObjectRepositoryException {

		if (storageObjectRelation == null) {
			throw new IllegalArgumentException(
					"StorageObjectRelation parameter cannot be null");
		}

		String sourceId = storageObjectRelation.getSourceObjId();
		String destId = storageObjectRelation.getDestinationObjId();

		if (StringUtils.isBlank(sourceId) || StringUtils.isBlank(destId)) {
			throw new IllegalArgumentException(
					"StorageObjectRelation should have non-empty source and destination object IDs");
		}

		logger.debug("Deleting storage object relation, source id: "
				+ sourceId + "destination id: " + destId + " deletePermanently =  " + deletePermanently);

		PersistenceStorageObject storageObj = getStorageObjectByIdInternal(
				sourceId, true);
		if (storageObj == null) {
			throw new ObjectRepositoryException(
					"No storage object found for source id: " + sourceId);
		}

		deleteRelationFromParent(storageObj, storageObjectRelation,	deletePermanently);

		updateStorageObjectWithRelations(storageObj);

	}

	/**
	 * A soft delete keeps the child in the collection with state DELETED, while a permanent delete
	 * removes it. In both cases the parent's modification time is set from the relation passed in,
	 * not from the stored child.
	 */
	private void deleteRelationFromParent(PersistenceStorageObject storageObj,
			StorageObjectRelation relationToBeDeleted, boolean deletePermanently) throws ObjectRepositoryException {

		Collection<StorageObjectRelation> childRelations = storageObj.getChildRelations();
		for (StorageObjectRelation childRelation : childRelations) {
			if (StringUtils.equalsIgnoreCase(
					childRelation.getDestinationObjId(),
					relationToBeDeleted.getDestinationObjId())) {
				if (deletePermanently){
					storageObj.removeChildRelation(childRelation);
				} else {
					childRelation.setState(State.DELETED);
				}				
				storageObj.setLastModifiedTimeInMs(relationToBeDeleted
						.getLastModifiedTimeInMs());
				// Returning straight after the change means the loop never continues over a
				// collection it has just had an element removed from.
				return;
			}
		}

		// Thrown for a missing relation both in soft and in permanent mode.
		throw new ObjectRepositoryException(
				"No storage object relation found for source id: "
						+ storageObj.getId() + " and destination id: "
						+ relationToBeDeleted.getDestinationObjId());
	}

	/**
	 * Unlike the other list methods, a missing source object here is logged and skipped rather
	 * than thrown. A source that exists but has no matching relation still throws.
	 */
	@Override
	@Transactional
	public void deleteRelation(
			List<StorageObjectRelation> storageObjectRelations,
			boolean deletePermanently) throws ObjectRepositoryException {

		if (storageObjectRelations == null) {
			throw new IllegalArgumentException(
					"List of StorageObjectRelation cannot be null");
		}

		Map<String, PersistenceStorageObject> parentObjects = new HashMap<String, PersistenceStorageObject>();

		for (StorageObjectRelation storageObjectRelation : storageObjectRelations) {

			String sourceId = storageObjectRelation.getSourceObjId();
			String destId = storageObjectRelation.getDestinationObjId();

			if (StringUtils.isBlank(sourceId) || StringUtils.isBlank(destId)) {
				throw new IllegalArgumentException(
						"StorageObjectRelation should have non-empty source and destination object IDs");
			}

			logger.debug("Deleting storage object relation, source id: "
					+ sourceId + "destination id: " + destId + " deletePermanently =  " + deletePermanently);

			PersistenceStorageObject storageObj = parentObjects.get(sourceId);
			if (storageObj == null) {
				storageObj = getStorageObjectByIdInternal(sourceId, true);
				if (storageObj == null) {
					logger.debug("No storage object found for source id: "
									+ sourceId);
					// Example: for [X->Y, A->B] where X does not exist, X->Y is skipped, A->B is
					// deleted, and only A is written.
					continue;
				}
				parentObjects.put(sourceId, storageObj);
			}

			deleteRelationFromParent(storageObj, storageObjectRelation, deletePermanently);

		}

		for (PersistenceStorageObject storageObj : parentObjects.values()) {
			updateStorageObjectWithRelations(storageObj);
		}

	}

	/**
	 * Returns the first child whose destination matches, ignoring case, and whose state is not
	 * DELETED; returns null when none matches or every match is deleted, and throws only when the
	 * source object is missing.
	 */
	@Override
	public StorageObjectRelation getRelation(String sourceId,
			String destinationId) throws ObjectRepositoryException {

		if (StringUtils.isBlank(sourceId) || StringUtils.isBlank(destinationId)) {
			throw new IllegalArgumentException(
					"StorageObjectRelation should have non-empty source and destination object IDs");
		}

		logger.debug("Looking up storage object relation for source id: "
				+ sourceId + " destination id: " + destinationId);

		PersistenceStorageObject storageObj = getStorageObjectByIdInternal(
				sourceId, false);
		if (storageObj == null) {
			throw new ObjectRepositoryException(
					"No storage object found for the given source id: "
							+ sourceId);
		}

		Collection<StorageObjectRelation> childRelations = storageObj
				.getChildRelations();
		for (StorageObjectRelation childRelation : childRelations) {
			if (StringUtils.equalsIgnoreCase(
					childRelation.getDestinationObjId(), destinationId)) {
				// A deleted match does not end the loop, so a later live child with the same
				// destination id can still be returned.
				if (childRelation.getState() != State.DELETED)
					return childRelation;
			}
		}

		return null;
	}

	/**
	 * Returns every child relation, DELETED ones included, as no state filter is applied. A
	 * missing source gives an empty set instead of the exception getRelation throws.
	 */
	@Override
	public Collection<StorageObjectRelation> getChildRelations(String sourceId)
			throws ObjectRepositoryException {

		if (StringUtils.isBlank(sourceId)) {
			throw new IllegalArgumentException(
					"StorageObjectRelation should have non-empty source object ID");
		}

		logger.debug("Looking up storage object relation for source id: "
				+ sourceId);

		PersistenceStorageObject storageObj = getStorageObjectByIdInternal(
				sourceId, true);
		if (storageObj == null) {
			logger.debug("No storage object found for given source id: " + sourceId);
			return Collections.emptySet();
		}

		// The parent's own collection is returned as getChildRelations supplies it; this method
		// makes no copy.
		return storageObj.getChildRelations();
	}

	/**
	 * Parent relations are found from the destination side through getParentRelationsInternal,
	 * which returns JSON strings. A null list gives an empty set and blank strings are skipped;
	 * duplicates collapse according to StorageObjectRelation's equals and hashCode.
	 */
	@Override
	public Collection<StorageObjectRelation> getParentRelations(String destinationId)
			throws ObjectRepositoryException {
		if (StringUtils.isBlank(destinationId)) {
			throw new IllegalArgumentException(
					"Destination storage object ID is blank");
		}

		logger.debug("getParentRelations: Destination storage object id = "
				+ destinationId);

		List<String> jsonRelations = getParentRelationsInternal(destinationId);

		Set<StorageObjectRelation> relations = new HashSet<StorageObjectRelation>();
		if (jsonRelations != null) {
			logger.debug("Found " + jsonRelations.size()
					+ " parent relations for destination id " + destinationId);
			for (String jsonRelation : jsonRelations) {
				if (StringUtils.isNotBlank(jsonRelation)) {
					// A new Gson is created from the shared builder for every element.
					StorageObjectRelation storageObjRelation = gsonBuilder.create().fromJson(jsonRelation,
							StorageObjectRelation.class);
					relations.add(storageObjRelation);
				}
			}
		}

		return relations;
	}

	/**
	 * Same parsing path as getParentRelations, but over all relations returned by
	 * getDeletedRelationsInternal rather than those of one destination.
	 */
	@Override
	public Collection<StorageObjectRelation> getDeletedRelations()
			throws ObjectRepositoryException {

		logger.debug("getDeletedRelations: begin");

		List<String> jsonRelations = getDeletedRelationsInternal();

		Set<StorageObjectRelation> relations = new HashSet<StorageObjectRelation>();
		if (jsonRelations != null) {
			logger.debug("Found " + jsonRelations.size() + " deleted relations in the db ");
			for (String jsonRelation : jsonRelations) {
				if (StringUtils.isNotBlank(jsonRelation)) {
					StorageObjectRelation storageObjRelation = gsonBuilder.create().fromJson(jsonRelation,
							StorageObjectRelation.class);
					relations.add(storageObjRelation);
				}
			}
		}

		logger.debug("getDeletedRelations: end");

		return relations;

	}

	@Override
	public StorageObjectDataCollection getStorageObjRelationDataForCreation(
			Collection<StorageObjectRelation> relationsToBeCreated)
			throws ObjectRepositoryException {
		
		if (CollectionUtils.isEmpty(relationsToBeCreated)) {
			throw new IllegalArgumentException(
					"List of storage object relations to be created cannot be empty");
		}

		Map<String, PersistenceStorageObject> parentObjects = new HashMap<String, PersistenceStorageObject>();

		for (StorageObjectRelation storageObjRelation : relationsToBeCreated) {
			String sourceId = storageObjRelation.getSourceObjId();
			String destId = storageObjRelation.getDestinationObjId();

			if (StringUtils.isBlank(sourceId) || StringUtils.isBlank(destId)) {
				throw new IllegalArgumentException(
						"StorageObjectRelation should have non-empty source and destination object IDs");
			}

			PersistenceStorageObject storageObj = parentObjects.get(sourceId);
			if (storageObj == null) {
				// Source and destination lookups both pass true here, while createRelation passes
				// false.
				storageObj = getStorageObjectByIdInternal(sourceId, true);
				if (storageObj == null) {
					throw new ObjectRepositoryException(
							"No storage object found for source id: "
									+ sourceId);
				}
				parentObjects.put(sourceId, storageObj);
			}

			PersistenceStorageObject destStorageObj = getStorageObjectByIdInternal(
					destId, true);
			if (destStorageObj == null) {
				throw new ObjectRepositoryException(
						"No storage object found for destination id: "
								+ destId);
			}

			// These added children exist only on the loaded objects; they reach the database only
			// if the caller later stores the returned collection.
			storageObj.addChildRelation(storageObjRelation);
			storageObj
					.setLastModifiedTimeInMs(storageObjRelation
							.getLastModifiedTimeInMs());
		}
		
		// Logs the number of distinct parent objects, not the number of relations.
		logger.debug("getStorageObjRelationDataForCreation: Size of StorageObjectDataCollection : " + parentObjects.keySet().size());

		return StorageObjectAdapter.getInstance().toStorageObjectDataCollection(
				parentObjects.values());
	}
	
	/**
	 * Always performs a soft delete, passing false, and unlike deleteRelation it requires every
	 * destination object to exist. The changed parents are returned through StorageObjectAdapter
	 * rather than written.
	 */
	@Override
	public StorageObjectDataCollection getStorageObjRelationDataForDeletion(
			Collection<StorageObjectRelation> relationsToBeDeleted)
			throws ObjectRepositoryException {
		
		if (CollectionUtils.isEmpty(relationsToBeDeleted)) {
			throw new IllegalArgumentException(
					"List of storage object relations to be deleted cannot be empty");
		}

		Map<String, PersistenceStorageObject> parentObjects = new HashMap<String, PersistenceStorageObject>();
		for (StorageObjectRelation storageObjectRelation : relationsToBeDeleted) {

			String sourceId = storageObjectRelation.getSourceObjId();
			String destId = storageObjectRelation.getDestinationObjId();

			if (StringUtils.isBlank(sourceId) || StringUtils.isBlank(destId)) {
				throw new IllegalArgumentException(
						"StorageObjectRelation should have non-empty source and destination object IDs");
			}

			PersistenceStorageObject storageObj = parentObjects.get(sourceId);
			if (storageObj == null) {
				storageObj = getStorageObjectByIdInternal(sourceId, true);
				if (storageObj == null) {
					throw new ObjectRepositoryException(
							"No storage object found for source id: "
									+ sourceId);
				}
				parentObjects.put(sourceId, storageObj);
			}

			PersistenceStorageObject destStorageObj = getStorageObjectByIdInternal(
					destId, true);
			if (destStorageObj == null) {
				throw new ObjectRepositoryException(
						"No storage object found for destination id: "
								+ destId);
			}
			
			// A relation not found on its parent throws here, so the caller never receives a
			// partial collection.
			deleteRelationFromParent(storageObj, storageObjectRelation, false);
		}
		
		logger.debug("getStorageObjRelationDataForDeletion: Size of StorageObjectDataCollection : " + parentObjects.keySet().size());

		return StorageObjectAdapter.getInstance().toStorageObjectDataCollection(
				parentObjects.values());
	}

}
