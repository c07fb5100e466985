package com.pelvemex.repository.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvemex.config.ApplicationConfig;
import com.pelvemex.exception.ObjectRepositoryException;
import com.pelvemex.oms.FilterConstraint;
import com.pelvemex.oms.StorageObjectDataCollection;
import com.pelvemex.oms.StorageObjectFilterSpec;
import com.pelvemex.oms.StorageObjectQueryResult;
import com.pelvemex.oms.utils.Constants;
import com.pelvemex.persistence.tso.PersistenceStorageObject;
import com.pelvemex.persistence.tso.StorageObjectAdapter;
import com.pelvemex.repository.StorageObjectRepository;
import com.pelvemex.tso.State;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.tso.StorageObjectRelation;
import com.pelvemex.util.RepositoryUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.postgresql.util.PGobject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class implements storage object repository operations. The values for the ID and JSON_STRING
 * columns cannot be null.
 *
 */
@Repository("StorageObjectRepository")
public class DBStorageObjectRepository implements StorageObjectRepository {

    @Autowired
    protected NamedParameterJdbcTemplate jdbcTemplate;

    private static final Logger logger = Logger.getLogger("ors");

    // constants related to the database
    private static final String TABLE_NAME = "storage_object".intern();
    /**
     * The value is used both as the jsonb column name and as the :data parameter key in the insert
     * and update queries. It is also the map key for the JSON text in the records exchanged by
     * getAllStorageObjectContentsFromTime and persistAllStorageObjectContents.
     */
    public static final String JSON_COLUMN_NAME = "data".intern();
    private static final String JSON_COLUMN_TYPE = "jsonb".intern();
    /**
     * Also serves as the :id parameter key and as the ID key in the exchanged record maps.
     */
    private static final String ID_COLUMN = "id".intern();
    /**
     * There is no state column. This string is only the key for the :state parameter, and the
     * state itself is read from inside the JSON document.
     */
    private static final String STATE_COLUMN = "state".intern();
    private static final String DESTINATION_OBJ_ID_COLUMN = "destinationObjId".intern();
    /**
     * This map key must equal the :currentTimeInMs placeholder used in the expiry fragments. Every
     * query that embeds those fragments must bind it.
     */
    private static final String CURRENT_TIME_IN_MILLIS = "currentTimeInMs".intern();
    private static final String LAST_MODIFIED_TIME_IN_MILLIS = "lastModifiedTimeInMs".intern();

    /**
     * getExpiredStorageObjects, and the filter searches given sort fields, put an ORDER BY before
     * this. In the other paged queries, the row order across pages is whatever PostgreSQL returns.
     */
    private static final String PAGINATION_SUBQUERY = " LIMIT :limit OFFSET :offset";

    private static final String LIMIT_PARAM = "limit";
    private static final String OFFSET_PARAM = "offset";
    private static final Integer DEFAULT_OFFSET = 0;
    private static final Integer DEFAULT_PAGE_SIZE = 100;

    // special parameter used to specify the column (e.g., id) or aggregate (e.g., count(*)) to have in
    // the select clause
    private static final String COLUMN_SUB_STR = ":column";

    // SQL fragment for determining whether a storage object is expired
    private static final String NON_EXPIRED_IN_WHERE_CLAUSE = new StringBuilder("( ").append(JSON_COLUMN_NAME).append(" ->> 'timeToLiveInMs' = '")
            .append(-1L).append("' OR CAST(").append(JSON_COLUMN_NAME).append(" ->> 'creationTimeInMs' as BIGINT) + CAST(")
            .append(JSON_COLUMN_NAME).append(" ->> 'timeToLiveInMs' as BIGINT) > :currentTimeInMs )").toString();

    // query for inserting a storage object
    private static final String INSERT_QUERY = "insert into " + TABLE_NAME + " values (:id, :data)";

    // query for deleting a storage object
    private static final String DELETE_QUERY = "delete from " + TABLE_NAME + " where id = :id";

    // query for updating a storage object
    private static final String UPDATE_QUERY = "update " + TABLE_NAME + " set " + JSON_COLUMN_NAME + " = :data where id = :id";

    // queries that use positional parameters ('?') instead of named parameters
    private static final String INSERT_QUERY_POSITIONAL_PARAMS = "insert into " + TABLE_NAME + " values (?, ?)";
    /**
     * The positional order is data first and ID second. setValues in updateJsonStorageObjects
     * binds them in exactly this order, so the two must change together.
     */
    private static final String UPDATE_QUERY_POSITIONAL_PARAMS = "update " + TABLE_NAME + " set " + JSON_COLUMN_NAME + " = ? where id = ?";

    private static final String STATE_WHERE_CLAUSE = JSON_COLUMN_NAME + " ->> 'state' = :state";

    // query for getting just the ID of a storage object
    private static final String SELECT_EXISTENCE_QUERY_RAW = "select " + ID_COLUMN + " from " + TABLE_NAME + " where id = :id";

    // query for getting a storage object by id
    private static final String SELECT_BY_ID_QUERY_RAW = "select " + JSON_COLUMN_NAME + " from " + TABLE_NAME + " where id = :id".intern();
    /**
     * This has no expiry test, so it is used when expired objects are wanted. Both variants still
     * match only rows whose JSON state equals :state.
     */
    private static final String SELECT_BY_ID_QUERY = SELECT_BY_ID_QUERY_RAW + " and " + STATE_WHERE_CLAUSE;
    /**
     * This is the variant that adds the expiry test. An object is live when timeToLiveInMs is the
     * text '-1', or when creationTimeInMs + timeToLiveInMs > :currentTimeInMs. For example, with
     * creation 1000 and TTL 500 the object is live at now = 1499 and expired at now = 1500.
     */
    private static final String SELECT_BY_ID_QUERY_WITH_EXPIRED = SELECT_BY_ID_QUERY_RAW + " and " + STATE_WHERE_CLAUSE + " and "
            + NON_EXPIRED_IN_WHERE_CLAUSE;

    // query for getting a storage object by name
    private static final String SELECT_BY_NAME_QUERY = "select " + COLUMN_SUB_STR + " from " + TABLE_NAME + " where " + JSON_COLUMN_NAME
            + " @> :name ";

    // query for getting storage object based on custom metadata and other attributes
    private static final String SELECT_BY_METADATA_QUERY_PREFIX = "select " + COLUMN_SUB_STR + " from " + TABLE_NAME + " where " + STATE_WHERE_CLAUSE
            + " and " + NON_EXPIRED_IN_WHERE_CLAUSE + " and ";
    /**
     * The prefix ends in " and ", so buildMetadataSearchQuery must append at least one constraint
     * clause after it for the SQL to be complete.
     */
    private static final String SELECT_IDS_BY_METADATA_QUERY_PREFIX = "select " + ID_COLUMN + " from " + TABLE_NAME + " where " + STATE_WHERE_CLAUSE
            + " and " + NON_EXPIRED_IN_WHERE_CLAUSE + " and ";

    // query for getting a storage object by state
    private static final String SELECT_BY_STATE_QUERY = "select " + COLUMN_SUB_STR + " from " + TABLE_NAME + " where " + JSON_COLUMN_NAME
            + " @> '{\"state\":\"";

    // SQL fragment for determining whether a storage object is of specified type
    private static final String TYPE_WHERE_SUFFIX = JSON_COLUMN_NAME + " #>> '{metadataProperties, type}' = :type ";

    // query for getting all storage objects
    private static final String SELECT_ALL_QUERY = "select " + COLUMN_SUB_STR + " from " + TABLE_NAME;

    // query for getting multiple storage objects at once
    private static final String SELECT_BY_ID_IN_QUERY = "select " + JSON_COLUMN_NAME + " from " + TABLE_NAME + " where id IN (:id)" + " and "
            + STATE_WHERE_CLAUSE + " and " + NON_EXPIRED_IN_WHERE_CLAUSE;

    // query for getting all expired storage objects
    private static final String SELECT_EXPIRED_QUERY = new StringBuilder(SELECT_BY_STATE_QUERY).append(State.ACTIVE.toString()).append("\"}' and ")
            .append(JSON_COLUMN_NAME).append(" ->> 'timeToLiveInMs' != '").append(-1L).append("' and CAST(")
            .append(JSON_COLUMN_NAME).append(" ->> 'creationTimeInMs' as BIGINT) + CAST(").append(JSON_COLUMN_NAME)
            .append(" ->> 'timeToLiveInMs' as BIGINT) <= :currentTimeInMs ").toString();

    /**
     * The ->> operator yields text, so the rows are ordered lexically by timestamp. This matches
     * numeric order only while all values have the same number of digits. The ID breaks ties so
     * that pages follow a fixed order.
     */
    private static final String ORDER_BY_MODIFIED_TIMESTAMP_AND_ID = " ORDER BY " + JSON_COLUMN_NAME + " ->> 'lastModifiedTimeInMs', " + ID_COLUMN + " ";

    /**
     * jsonb_array_elements turns each row's childRelations array into one row per relation. Rows
     * without the array contribute nothing. Each match comes back as relation JSON text, whatever
     * the state of the owning row.
     */
    private static final String SELECT_PARENT_RELATIONS_QUERY = "select innerQuery.relation from (select jsonb_array_elements(data -> 'childRelations') as relation from "
            + TABLE_NAME + ") innerQuery where innerQuery.relation ->> 'destinationObjId' = :destinationObjId";

    private static final String SELECT_RELATIONS_BY_STATE_QUERY = "select innerQuery.relation from (select jsonb_array_elements(data -> 'childRelations') as relation from "
            + TABLE_NAME + ") innerQuery where innerQuery.relation ->> 'state' = :state";

    // query for getting all the storage object contents which are created/modified after the given time
    private static final String SELECT_ALL_FROM_LAST_MODIFIED_TIME = "select * from " + TABLE_NAME + " where CAST(" + JSON_COLUMN_NAME + "->> '"
            + LAST_MODIFIED_TIME_IN_MILLIS + "' as BIGINT ) >= :fromTime ORDER BY " + JSON_COLUMN_NAME + "->> '" + LAST_MODIFIED_TIME_IN_MILLIS
            + "' ASC LIMIT :limit ";

    // query fragment matching storage objects with a given state that were last modified before a given time
    private static final String BY_STATE_AND_BEFORE_LAST_MODIFIED_TIME = " from " + TABLE_NAME + " where " + STATE_WHERE_CLAUSE + " and CAST("
            + JSON_COLUMN_NAME + " ->> '" + LAST_MODIFIED_TIME_IN_MILLIS + "' as BIGINT) <= :beforeTime";

    // query for deleting storage objects
    private static final String DELETE_BY_STATE_AND_BEFORE_LAST_MODIFIED_TIME = "delete" + BY_STATE_AND_BEFORE_LAST_MODIFIED_TIME;

    // query for selecting the IDs of storage objects having given state and last modified before the given time
    private static final String SELECT_IDS_BY_STATE_AND_BEFORE_LAST_MODIFIED_TIME = "select " + ID_COLUMN + BY_STATE_AND_BEFORE_LAST_MODIFIED_TIME;

    // query to get the last modified time of the storage objects
    private static final String SELECT_TIMESTAMPS_BY_IDS_QUERY = "select " + ID_COLUMN + "," + JSON_COLUMN_NAME + "->'" + LAST_MODIFIED_TIME_IN_MILLIS
            + "' from " + TABLE_NAME + " where " + ID_COLUMN + " IN (:id)";

    // DEFAULT VALUES
    private static final Integer DEFAULT_MAX_RECORDS_TO_LOAD = 5000;

    private static DBStorageObjectRepository instance = null;

    // Note: any properties that need special de-serializers should be associated with the builder
    private static GsonBuilder gsonBuilder = RepositoryUtil.getGsonBuilder();

    /**
     * protected constructor
     */
    protected DBStorageObjectRepository() {

    }

    /**
     * Initializes the Spring context with the DB configuration parameters
     *
     * @return singleton instance of the object repository for storage objects
     */
    @SuppressWarnings("resource")
    public synchronized static DBStorageObjectRepository getInstance() {

        // Built lazily under the class lock, so concurrent first calls create one instance. The
        // template comes from a separate context built from ApplicationConfig, not from the
        // autowired field.
        if (instance == null) {
            instance = new DBStorageObjectRepository();

            // The context is never closed directly. The shutdown hook closes it when the JVM
            // exits, which is why the resource warning is suppressed.
            AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ApplicationConfig.class);
            instance.jdbcTemplate = context.getBean(NamedParameterJdbcTemplate.class);
            context.registerShutdownHook();
        }
        return instance;
    }

    @Override
    @Transactional
    public void createStorageObject(StorageObject storageObject) throws ObjectRepositoryException {
        if (storageObject == null || StringUtils.isBlank(storageObject.getId())) {
            throw new IllegalArgumentException("StorageObject or its ID is null");
        }
        String storageObjectId = storageObject.getId();
        PersistenceStorageObject persistenceStorageObject = getStorageObjectAdapter().fromStorageObject(storageObject);

        // A creation time of 0 counts as unset. It is stamped with the current time, and the
        // expiry clock (creationTimeInMs + timeToLiveInMs) starts at this point.
        if (persistenceStorageObject.getCreationTimeInMs() == 0) {
            // creation time has not been set in the storage object, so we do so here
            persistenceStorageObject.setCreationTimeInMs(System.currentTimeMillis());
        }

        // Now serialize the storage object to its JSON representation
        String jsonStorageObject = gsonBuilder.create().toJson(persistenceStorageObject);
        logger.debug("createStorageObject: Persisting json for storage object : " + jsonStorageObject);

        persistJsonData(storageObjectId, jsonStorageObject, INSERT_QUERY);
    }

    /**
     * Updates the storage object in the database. Child relations are not added or deleted from this method.
     */
    @Override
    @Transactional
    public void updateStorageObject(StorageObject storageObject)
            throws ObjectRepositoryException {
        if (storageObject == null || StringUtils.isBlank(storageObject.getId())) {
            throw new IllegalArgumentException("StorageObject or its ID is null");
        }
        PersistenceStorageObject persistenceObj = getStorageObjectAdapter().fromStorageObject(storageObject);
        updateStorageObjectInternal(persistenceObj);
    }

    private void updateStorageObjectInternal(PersistenceStorageObject persistenceStorageObject)
            throws ObjectRepositoryException {

        String storageObjectId = persistenceStorageObject.getId();
        // need to get all relations for this object since they are not present in the serialized storage object
        PersistenceStorageObject existingStorageObj = getStorageObjectByIdInternal(storageObjectId, true);

        // The lookup includes expired objects but matches only ACTIVE state. So an expired object
        // can still be updated, but a DELETED or missing one makes this throw. The child relations
        // stored on the existing row are then copied onto the new JSON, because the serialized
        // input carries none.
        if (existingStorageObj == null) {
            // it is expected that the storage object already exists in the database
            logger.error("updateStorageObject: Could not find the storage object by Id: " + storageObjectId);
            throw new ObjectRepositoryException("Could not find the storage object by Id: " + storageObjectId + " in the object repository");
        }

        // Make a copy of the child relationships as they would not have changed due to this operation
        persistenceStorageObject.setChildRelations(existingStorageObj.getChildRelations());

        // serialize the storage object to its JSON representation
        String jsonStorageObject = gsonBuilder.create().toJson(persistenceStorageObject);
        logger.debug("updateStorageObject: Updating json for storage object : " + jsonStorageObject);

        persistJsonData(storageObjectId, jsonStorageObject, UPDATE_QUERY);

    }

    /**
     * Updates the storage object in the database. Child relations are added or deleted if required.
     * It is expected that the persistenceStorageObject already includes any changes to the child relations.
     *
     * @param persistenceStorageObject
     * @throws ObjectRepositoryException
     */
    protected void updateStorageObjectWithRelations(PersistenceStorageObject persistenceStorageObject)
            throws ObjectRepositoryException {

        // There is no existence check and the relations are written as given. A missing ID updates
        // nothing and raises no error.
        String storageObjectId = persistenceStorageObject.getId();

        // serialize the storage object to its JSON representation
        String jsonStorageObject = gsonBuilder.create().toJson(persistenceStorageObject);
        logger.debug("updateStorageObjectWithRelations: Updating json for storage object : " + jsonStorageObject);

        persistJsonData(storageObjectId, jsonStorageObject, UPDATE_QUERY);
    }

    /**
     * Persist the JSON string into the database with the specified storage object id and query as parameters.
     *
     * @param storageObjectId
     * @param jsonStorageObject
     * @param query
     * @throws ObjectRepositoryException
     */
    private void persistJsonData(String storageObjectId, String jsonStorageObject, String query)
            throws ObjectRepositoryException {

        try {
            if (logger.isTraceEnabled()) {
                logger.trace("Persisting json data = " + jsonStorageObject);
            }
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(ID_COLUMN, storageObjectId);

            // now create a jsonb object from the json string
            PGobject jsonObject = new PGobject();
            // Typing the object as jsonb makes the driver send the value as jsonb, so PostgreSQL
            // stores it in the jsonb column without a text cast.
            jsonObject.setType(JSON_COLUMN_TYPE);
            jsonObject.setValue(jsonStorageObject);

            namedParameters.put(JSON_COLUMN_NAME, jsonObject);

            // The affected row count is ignored, so an UPDATE for an absent ID is a silent no-op.
            // A failing INSERT throws and is wrapped below.
            jdbcTemplate.update(query, namedParameters);

        } catch (Exception e) {
            logger.error("Error updating storage object", e);
            throw new ObjectRepositoryException(e);
        }
    }

    /**
     * Marks the storage object as deleted in the database.
     * This method doesn't delete the child relations associated with this object.
     *
     * @param storageObjectId
     * @throws ObjectRepositoryException
     */
    @Override
    public void deleteStorageObject(String storageObjectId)
            throws ObjectRepositoryException {
        deleteStorageObject(storageObjectId, false);
    }

    /**
     * Deletes a storage object permanently from the database or marks it deleted if deletePermanently is false.
     * This method doesn't delete the child relations associated with this object.
     *
     * @param storageObjectId
     * @param deletePermanently
     * @throws ObjectRepositoryException
     */
    @Override
    @Transactional
    public void deleteStorageObject(String storageObjectId, boolean deletePermanently) throws ObjectRepositoryException {
        if (StringUtils.isBlank(storageObjectId)) {
            throw new IllegalArgumentException("StorageObject ID cannot be blank");
        }

        logger.debug("deleteStorageObject: Deleting storage object with id : " + storageObjectId + ", deletePermanently = " + deletePermanently);
        try {
            // A permanent delete removes the row whatever its state is, and a missing ID affects
            // no rows. Child relations stored on other rows that point at this ID are left as they
            // are.
            if (deletePermanently) {
                Map<String, Object> namedParameters = new HashMap<>();
                namedParameters.put(ID_COLUMN, storageObjectId);
                jdbcTemplate.update(DELETE_QUERY, namedParameters);
            } else {
                // Soft delete finds only ACTIVE rows, expired ones included. An already deleted or
                // absent ID is only logged, and no exception is raised.
                PersistenceStorageObject existingStorageObj = getStorageObjectByIdInternal(storageObjectId, true);

                if (existingStorageObj != null) {
                    logger.debug("Found storage object with id : " + storageObjectId + " now marking it as deleted");
                    existingStorageObj.setState(State.DELETED);
                    // The row is still ACTIVE in the database at this point, so the re-read inside
                    // updateStorageObjectInternal finds it and keeps its child relations. Only the
                    // state inside the JSON changes.
                    updateStorageObjectInternal(existingStorageObj);
                } else {
                    logger.error("deleteStorageObject: Could not find the storage object by Id: " + storageObjectId
                            + " in the database repository");
                }
            }

        } catch (Exception e) {
            logger.error("Error deleting storage object", e);
            throw new ObjectRepositoryException(e);
        }
    }

    /**
     * Permanently deletes deleted storage objects from database which were last modified before the specified time
     *
     * @param beforeTime
     * @throws ObjectRepositoryException
     */
    @Override
    public int purgeStorageObjectsBeforeModifiedTime(long beforeTime) throws ObjectRepositoryException {

        logger.debug("purgeStorageObjectsBeforeModifiedTime: last modified time = " + beforeTime);

        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(STATE_COLUMN, State.DELETED.toString());
            namedParameters.put("beforeTime", beforeTime);

            // Removes only DELETED rows last modified at or before beforeTime, and returns how
            // many were removed.
            return jdbcTemplate.update(DELETE_BY_STATE_AND_BEFORE_LAST_MODIFIED_TIME, namedParameters);

        } catch (Exception e) {
            logger.error("Error purging deleted storage object", e);
            throw new ObjectRepositoryException(e);
        }
    }

    /**
     * Returns the storage object by id from the database
     */
    @Override
    public StorageObject getStorageObjectById(String storageObjectId)
            throws ObjectRepositoryException {
        PersistenceStorageObject persistenceObj = getStorageObjectByIdInternal(storageObjectId, false);
        if (persistenceObj == null) {
            return null;
        }

        return loadStorageObjectHierarchy(persistenceObj);
    }

    /**
     * Retrieves the storage object by id without loading the child storage objects.
     *
     * @param storageObjectId
     * @param includeExpired
     * @return
     * @throws ObjectRepositoryException
     */
    protected PersistenceStorageObject getStorageObjectByIdInternal(String storageObjectId, boolean includeExpired)
            throws ObjectRepositoryException {
        if (StringUtils.isBlank(storageObjectId)) {
            throw new IllegalArgumentException("StorageObject ID cannot be null");
        }

        logger.debug("getStorageObjectById: Looking up storage object by id : " + storageObjectId);

        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(ID_COLUMN, storageObjectId);
            namedParameters.put(STATE_COLUMN, State.ACTIVE.toString());
            String jsonStorageObject = "";
            if (!includeExpired) {
                namedParameters.put(CURRENT_TIME_IN_MILLIS, System.currentTimeMillis());
                jsonStorageObject = jdbcTemplate.queryForObject(SELECT_BY_ID_QUERY_WITH_EXPIRED, namedParameters, String.class);
            } else {
                jsonStorageObject = jdbcTemplate.queryForObject(SELECT_BY_ID_QUERY, namedParameters, String.class);
            }
            PersistenceStorageObject persistenceStorageObject = null;
            // A row whose JSON is blank also yields null.
            if (StringUtils.isNotBlank(jsonStorageObject)) {
                persistenceStorageObject = gsonBuilder.create().fromJson(jsonStorageObject, PersistenceStorageObject.class);
            }
            return persistenceStorageObject;
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error querying storage object by id", e);
            throw new ObjectRepositoryException(e);
        }
    }

    /**
     * Retrieves whether the storage object by id exists in the database or not
     *
     * @param storageObjectId
     * @return
     * @throws ObjectRepositoryException
     */
    protected boolean existsStorageObjectRaw(String storageObjectId)
            throws ObjectRepositoryException {
        if (StringUtils.isBlank(storageObjectId)) {
            throw new IllegalArgumentException("StorageObject ID cannot be null");
        }

        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(ID_COLUMN, storageObjectId);

            // Matches a row in any state, including DELETED and expired ones. Because of this, the
            // upsert paths send an UPDATE, not an INSERT, for a soft-deleted ID.
            String jsonStorageObjectId = jdbcTemplate.queryForObject(SELECT_EXISTENCE_QUERY_RAW, namedParameters, String.class);
            if (StringUtils.isNotBlank(jsonStorageObjectId)) {
                return true;
            }
        } catch (EmptyResultDataAccessException e) {
            return false;
        } catch (Exception e) {
            logger.error("Error querying storage object by id", e);
            throw new ObjectRepositoryException(e);
        }
        return false;
    }

    private Set<PersistenceStorageObject> getStorageObjectsForIds(Set<String> storageObjectIds)
            throws ObjectRepositoryException {
        // An empty or null set is rejected. loadStorageObjectHierarchy calls this only when
        // relations not marked DELETED are present.
        if (CollectionUtils.isEmpty(storageObjectIds)) {
            throw new IllegalArgumentException("StorageObject IDs cannot be null");
        }

        logger.debug("getStorageObjectsForIds: Looking up " + storageObjectIds.size() + " storage objects by their id.");

        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(ID_COLUMN, storageObjectIds);
            namedParameters.put(STATE_COLUMN, State.ACTIVE.toString());
            namedParameters.put(CURRENT_TIME_IN_MILLIS, System.currentTimeMillis());

            List<String> jsonStorageObjects = jdbcTemplate.queryForList(SELECT_BY_ID_IN_QUERY, namedParameters, String.class);
            Set<PersistenceStorageObject> persistenceStorageObjects = new HashSet<>();

            for (String jsonStorageObject : jsonStorageObjects) {

                if (StringUtils.isNotBlank(jsonStorageObject)) {
                    PersistenceStorageObject persistenceObj = gsonBuilder.create().fromJson(jsonStorageObject, PersistenceStorageObject.class);
                    if (persistenceObj != null) {
                        persistenceStorageObjects.add(persistenceObj);
                    }
                }

            }
            return persistenceStorageObjects;
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error querying storage object by id", e);
            throw new ObjectRepositoryException(e);
        }

    }

    @Override
    @Transactional
    public void createStorageObject(List<StorageObject> storageObjects) throws ObjectRepositoryException {
        // A null list is rejected and an empty list does nothing. The loop stops at the first
        // failing object.
        if (storageObjects == null) {
            throw new IllegalArgumentException("List of StorageObject cannot be null");
        }

        logger.debug("createStorageObject: Persisting " + storageObjects.size() + " storage objects");

        for (StorageObject storageObject : storageObjects) {
            createStorageObject(storageObject);
        }
    }

    @Override
    @Transactional
    public void updateStorageObject(List<StorageObject> storageObjects) throws ObjectRepositoryException {
        if (storageObjects == null) {
            throw new IllegalArgumentException("List of StorageObject cannot be null");
        }

        logger.debug("updateStorageObject: Updating " + storageObjects.size() + " storage objects");

        for (StorageObject storageObject : storageObjects) {
            updateStorageObject(storageObject);
        }
    }

    /**
     * Marks the storage objects as deleted from the database.
     * This method doesn't delete the child relations associated with the objects.
     *
     * @param storageObjectIds
     * @throws ObjectRepositoryException
     */
    @Override
    @Transactional
    public void deleteStorageObject(List<String> storageObjectIds)
            throws ObjectRepositoryException {
        deleteStorageObject(storageObjectIds, false);
    }

    /**
     * Deletes the storage objects permanently from the database or marks them as deleted from the database.
     * This method doesn't delete the child relations associated with the objects.
     *
     * @param storageObjectIds
     * @param deletePermanently
     * @throws ObjectRepositoryException
     */
    @Override
    @Transactional
    public void deleteStorageObject(List<String> storageObjectIds, boolean deletePermanently)
            throws ObjectRepositoryException {
        if (storageObjectIds == null) {
            throw new IllegalArgumentException("List of StorageObject Ids cannot be null");
        }

        logger.debug("deleteStorageObject: Deleting " + storageObjectIds.size() + " storage objects, deletePermanently = " + deletePermanently);

        for (String storageObjectId : storageObjectIds) {
            // IDs are deleted one by one, and the first failure stops the rest.
            deleteStorageObject(storageObjectId, deletePermanently);
        }
    }

    @Override
    public StorageObjectQueryResult getStorageObject(StorageObjectFilterSpec filterSpec)
            throws ObjectRepositoryException {

        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(STATE_COLUMN, State.ACTIVE.toString());
            namedParameters.put(CURRENT_TIME_IN_MILLIS, System.currentTimeMillis());

            // build the query using the filter constraints
            StringBuilder query = buildMetadataSearchQuery(filterSpec, SELECT_BY_METADATA_QUERY_PREFIX, namedParameters);

            // prepare the SQL string that will take the total number of matching records
            StringBuilder countQueryStr = new StringBuilder(StringUtils.replaceOnce(query.toString(), COLUMN_SUB_STR, "count(*)"));
            logger.debug("getStorageObject: select count query = " + countQueryStr);

            // The count ignores pagination, so totalRecords covers every match while the returned
            // set holds at most one page.
            Integer totalRecords = jdbcTemplate.queryForObject(countQueryStr.toString(), namedParameters, Integer.class);

            // prepare the SQL string that will take the matching records by column specified and pagination info
            StringBuilder selectQueryStr = addSortParameters(new StringBuilder(StringUtils.replaceOnce(query.toString(), COLUMN_SUB_STR, JSON_COLUMN_NAME)), filterSpec, namedParameters)
                    .append(PAGINATION_SUBQUERY);
            // Bound only after the count query has run. Both values were already normalized on
            // filterSpec by buildMetadataSearchQuery.
            namedParameters.put(LIMIT_PARAM, filterSpec.getLimit());
            namedParameters.put(OFFSET_PARAM, filterSpec.getOffset());

            logger.debug("getStorageObject: select query = " + selectQueryStr);

            List<String> jsonStorageObjects = jdbcTemplate.queryForList(selectQueryStr.toString(), namedParameters, String.class);
            logger.debug("getStorageObject: Number of records retrieved from the DB = " + jsonStorageObjects.size());
            Set<StorageObject> storageObjects = buildStorageObjects(jsonStorageObjects);
            return new StorageObjectQueryResult(storageObjects, totalRecords, filterSpec.getOffset());
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error querying storage object", e);
            throw new ObjectRepositoryException(e);
        }
    }

    /**
     * Builds a SQL query for storage object metadata search
     *
     * @param filterSpec
     * @param queryPrefix
     * @param namedParameters
     * @return
     * @throws ObjectRepositoryException
     * @throws SQLException
     */
    private StringBuilder buildMetadataSearchQuery(StorageObjectFilterSpec filterSpec, String queryPrefix, Map<String, Object> namedParameters)
            throws ObjectRepositoryException, SQLException {
        if (filterSpec == null) {
            throw new IllegalArgumentException("StorageObjectFilterSpec cannot be null");
        }

        // This normalizes limit and offset on the caller's own filterSpec. The callers read
        // filterSpec.getLimit() and getOffset() after this call to bind the page parameters, so
        // they must not read them before it.
        filterSpec.setLimit(validateLimit(filterSpec.getLimit()));
        filterSpec.setOffset(validateOffset(filterSpec.getOffset()));

        // iterate over the filter constraints and get the filterValues from there
        List<FilterConstraint> filterConstraints = filterSpec.getFilterConstraints();
        StorageObjectFilterSpec.LogicalOperation logicalOp = filterSpec.getLogicalOp();

        // The query will be of the format "select <column> from DB_TABLENAME where
        // JSON_COLUMN_NAME . <property_name> <comparison_operator> 'property_value'". The where
        // clause will be repeated for each of the filterConstraints provided
        // The select clause decides what is displayed in the query output - when we are
        // getting total count, column will be replaced by count(*); when we are getting a
        // list of records, we replace it with the column name.
        // Here we pass through the list of filterConstraints and append the where clause query
        // for each filterConstraints. The constraints are enclosed in parentheses, so an OR
        // between them cannot bypass the state and expiry tests of the prefix.
        StringBuilder selectQuery = new StringBuilder(queryPrefix).append("(");
        // iterate over all filter constraints and generate a where clause for each one
        // append a logical operator between each sub query
        Iterator<FilterConstraint> iterator = filterConstraints.listIterator();
        // The index makes the parameter names unique for each constraint (value0, key0, value1,
        // ...). Two constraints on the same property then do not overwrite each other's bound
        // values.
        int iteratorIndex = 0;
        while (iterator.hasNext()) {
            FilterConstraint filterConstraint = iterator.next();
            StringBuilder whereClause = buildWhereClause(filterConstraint, namedParameters, iteratorIndex);
            selectQuery.append(whereClause);

            // A logical operator is required only between constraints, so a single constraint
            // needs none.
            if (iterator.hasNext()) {
                if (logicalOp == null) {
                    throw new IllegalArgumentException("Multiple filter constraints are present but logical operator has not been specified");
                }
                logger.debug("Adding logical operator " + logicalOp.toString() + " between filter constraints");
                // The enum's toString text is inserted into the SQL as is, so it must read as an
                // SQL keyword.
                selectQuery.append(logicalOp.toString()).append(" ");
            }
            iteratorIndex++;
        }

        return selectQuery.append(")");
    }

    /**
     * A null or negative offset becomes 0.
     */
    private Integer validateOffset(Integer offset) {
        // if offset is not specified, set it to 0
        if (offset == null || offset < 0) {
            offset = DEFAULT_OFFSET;
        }
        return offset;
    }

    /**
     * A null or non-positive limit becomes 100, and anything above Constants.MAX_PAGE_SIZE is
     * clamped to it. For example, 0 and -5 both become 100.
     */
    private Integer validateLimit(Integer limit) {
        // if limit is not specified, set it to default
        if (limit == null || limit < 1) {
            limit = DEFAULT_PAGE_SIZE;
        }
        // check if the limit is more than max allowed, if so set it to max
        if (limit > Constants.MAX_PAGE_SIZE) {
            limit = Constants.MAX_PAGE_SIZE;
        }
        return limit;
    }

    /**
     * Appends an ORDER BY of the sort fields, each compared as the JSON text at its path (for
     * example "metadataProperties.size") and followed by the sort order when one is set. The
     * field names are bound as parameters.
     */
    private StringBuilder addSortParameters(StringBuilder selectQuery, StorageObjectFilterSpec filterSpec, Map<String, Object> namedParameters) {
        List<String> sortByFields = filterSpec.getSortBy();

        if (CollectionUtils.isNotEmpty(sortByFields)) {
            for (int i = 0; i < sortByFields.size(); i++) {
                String sortParam = "sort" + i;
                namedParameters.put(sortParam, sortByFields.get(i));
                selectQuery.append(i == 0 ? " ORDER BY " : ", ").append(JSON_COLUMN_NAME).append(" #>> string_to_array(CAST(:").append(sortParam)
                        .append(" AS text), '.')");
                if (filterSpec.getSortOrder() != null) {
                    selectQuery.append(" ").append(filterSpec.getSortOrder().toString());
                }
            }
        }

        return selectQuery;
    }

    /**
     * Only these types can be written as one JSON scalar for containment. Other values, such as
     * collections, fall through to the path-and-operator form.
     */
    private boolean isJsonScalar(Object propertyValue) {
        return (propertyValue instanceof Number) || (propertyValue instanceof Boolean) || (propertyValue instanceof String);
    }

    /**
     * This uses a plain Gson, not the configured gsonBuilder, so custom serializers are not
     * applied to filter values. For example, {"name": "x"} becomes a jsonb parameter.
     */
    private PGobject buildJsonbValue(Map<String, Object> document) throws SQLException {
        PGobject jsonObject = new PGobject();
        jsonObject.setType(JSON_COLUMN_TYPE);
        jsonObject.setValue(new Gson().toJson(document));
        return jsonObject;
    }

    private StringBuilder buildWhereClause(FilterConstraint filterConstraint, Map<String, Object> namedParameters, int iteratorIndex)
            throws ObjectRepositoryException, SQLException {

        String propertyName = filterConstraint.getPropertyname();
        Object propertyValue = filterConstraint.getPropertyValue();
        FilterConstraint.ComparisonOperator comparisonOp = filterConstraint.getComparisonOp();
        logger.debug("Parsing filter constraint: property name = " + propertyName + ", propertyValue = " + propertyValue
                + ", comparison operator = " + comparisonOp);

        if (StringUtils.isBlank(propertyName) || propertyValue == null || comparisonOp == null) {
            throw new IllegalArgumentException("Filter constraint incorrectly defined");
        }

        String namedParam = "value" + iteratorIndex;
        StringBuilder subQuery = null;
        if (StringUtils.equalsIgnoreCase("id", propertyName)) {
            subQuery = new StringBuilder(ID_COLUMN);
        } else if (StringUtils.equalsIgnoreCase("name", propertyName)) {

            // If the comparison operator is EQUALS, we can do efficient JSON document
            // querying in the PostgreSQL
            if (FilterConstraint.ComparisonOperator.EQUALS == comparisonOp) {
                // if the propertyValue is a number, a boolean or a string, create the query accordingly
                if (isJsonScalar(propertyValue)) {
                    Map<String, Object> document = new HashMap<>();
                    document.put("name", propertyValue);
                    namedParameters.put(namedParam, buildJsonbValue(document));
                    // jsonb containment matches only when the stored value has the same JSON type.
                    // The number 5 does not match the string "5". This path returns early and
                    // skips RepositoryUtil's comparison and value conversion.
                    subQuery = new StringBuilder(JSON_COLUMN_NAME).append(" @> :").append(namedParam).append(" ");
                    return subQuery;
                }
            }
            // otherwise compare against the name extracted as text
            subQuery = new StringBuilder(JSON_COLUMN_NAME).append(" #>> '{ ").append("name").append("}'");

        } else if (StringUtils.startsWithIgnoreCase(propertyName, "metadataProperties")) {
            // The prefix is matched without regard to case, and only segment [1] of the split is
            // used. For example, "metadataProperties.color.extra" filters on "color".
            // "metadataProperties." splits to one element, because trailing empty strings are
            // dropped, and so it is rejected.
            String[] parsedPropertyName = propertyName.split("\\.");
            if (parsedPropertyName.length < 2) {
                // we need a property name in addition to "metadataProperties."
                throw new IllegalArgumentException("Property name for metadata search not specified in the format 'metadataProperties.key'");
            }
            String metadataKey = parsedPropertyName[1];

            // If the comparison operator is EQUALS, we can do efficient JSON document
            // querying in the PostgreSQL
            if (FilterConstraint.ComparisonOperator.EQUALS == comparisonOp) {
                // if the propertyValue is a number, a boolean or a string, create the query accordingly
                if (isJsonScalar(propertyValue)) {
                    Map<String, Object> metadata = new HashMap<>();
                    metadata.put(metadataKey, propertyValue);
                    Map<String, Object> document = new HashMap<>();
                    // The document always uses the exact key "metadataProperties", whatever the
                    // case of the incoming property name.
                    document.put("metadataProperties", metadata);
                    namedParameters.put(namedParam, buildJsonbValue(document));
                    subQuery = new StringBuilder(JSON_COLUMN_NAME).append(" @> :").append(namedParam).append(" ");
                    return subQuery;
                }
            }
            // for other cases use the JSON path operator suited to the value type
            String keyParam = "key" + iteratorIndex;
            // The metadata key is bound as a parameter and cast to text inside the path array, so
            // it never becomes part of the SQL text.
            namedParameters.put(keyParam, metadataKey);
            subQuery = new StringBuilder(JSON_COLUMN_NAME).append(RepositoryUtil.getJsonOperator(propertyValue))
                    .append("ARRAY['metadataProperties', CAST(:").append(keyParam).append(" AS text)]");

            // A numeric value makes the extracted text compare as a number. For example, 10 > 9
            // holds as double precision, while '10' < '9' holds as text.
            if (propertyValue instanceof Number) {
                // if the value is numeric, surrounding the query with parenthesis and casting the
                // string to a double
                subQuery = new StringBuilder("(").append(subQuery).append(")::double precision");
            }
        } else {
            // Unexpected format for property name
            throw new IllegalArgumentException("Unexpected format for property name");
        }

        // convert the comparison operator into a string that can be passed in the query
        String comparisonStr = RepositoryUtil.getComparisonString(comparisonOp, propertyValue);

        if (StringUtils.isNotBlank(comparisonStr)) {
            if (comparisonOp.equals(FilterConstraint.ComparisonOperator.IN) || comparisonOp.equals(FilterConstraint.ComparisonOperator.NOT_IN)
                    || comparisonOp.equals(FilterConstraint.ComparisonOperator.NOT_CONTAINS)) {
                // IN, NOT_IN and NOT_CONTAINS put the parameter in parentheses. A collection bound there
                // is expanded by NamedParameterJdbcTemplate into a comma-separated placeholder
                // list.
                subQuery.append(comparisonStr).append("(:").append(namedParam).append(") ");
            } else {
                subQuery.append(comparisonStr).append(":").append(namedParam).append(" ");
            }
        }

        // do some value conversions in case we are running a "contains" or "not contains" query
        propertyValue = RepositoryUtil.convertValueObject(propertyValue, comparisonOp);

        namedParameters.put(namedParam, propertyValue);
        return subQuery;
    }

    @Override
    public StorageObjectQueryResult getStorageObjectByName(String name, Integer offset, Integer limit) throws ObjectRepositoryException {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("StorageObject name cannot be blank");
        }

        offset = validateOffset(offset);
        limit = validateLimit(limit);
        logger.debug("getStorageObjectByName: Looking up storage object by name : " + name + " limit : " + limit + " offset : " + offset);

        try {
            Map<String, Object> nameDocument = new HashMap<>();
            nameDocument.put("name", name);
            StringBuilder countQueryStr = new StringBuilder(StringUtils.replaceOnce(SELECT_BY_NAME_QUERY, COLUMN_SUB_STR, "count(*)"))
                    .append(" and ").append(STATE_WHERE_CLAUSE).append(" and ").append(NON_EXPIRED_IN_WHERE_CLAUSE);

            // JSON_COLUMN_NAME @> '{"name":"name"}'' and state = 'ACTIVE'
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put("name", buildJsonbValue(nameDocument));
            namedParameters.put(STATE_COLUMN, State.ACTIVE.toString());
            namedParameters.put(CURRENT_TIME_IN_MILLIS, System.currentTimeMillis());

            Integer totalRecords = jdbcTemplate.queryForObject(countQueryStr.toString(), namedParameters, Integer.class);

            // prepare the SQL string that will take the matching records by column specified and pagination info
            StringBuilder queryStr = new StringBuilder(StringUtils.replaceOnce(SELECT_BY_NAME_QUERY, COLUMN_SUB_STR, JSON_COLUMN_NAME))
                    .append(" and ").append(STATE_WHERE_CLAUSE).append(" and ").append(NON_EXPIRED_IN_WHERE_CLAUSE).append(PAGINATION_SUBQUERY);
            namedParameters.put(LIMIT_PARAM, limit);
            namedParameters.put(OFFSET_PARAM, offset);

            List<String> jsonStorageObjects = jdbcTemplate.queryForList(queryStr.toString(), namedParameters, String.class);
            Set<StorageObject> storageObjects = buildStorageObjects(jsonStorageObjects);
            return new StorageObjectQueryResult(storageObjects, totalRecords, offset);
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error querying storage object by name", e);
            throw new ObjectRepositoryException(e);
        }
    }

    @Override
    public StorageObjectQueryResult getStorageObjectByState(State state, Integer offset, Integer limit, boolean includeExpired)
            throws ObjectRepositoryException {
        if (state == null) {
            throw new IllegalArgumentException("StorageObject state cannot be null");
        }

        offset = validateOffset(offset);
        limit = validateLimit(limit);
        logger.debug("getStorageObjectByState: Looking up storage object by state : " + state + " limit : " + limit + " offset : " + offset);

        // SELECT_BY_STATE_QUERY ends inside an open JSON literal, so the state name is appended
        // and then closed with "}'. State is an enum, so only its fixed names reach the SQL text.
        try {
            // count the number of objects that match the search criterion
            StringBuilder countQueryStr = new StringBuilder(StringUtils.replaceOnce(SELECT_BY_STATE_QUERY, COLUMN_SUB_STR, "count(*)"))
                    .append(state.toString()).append("\"}' ");
            if (!includeExpired) {
                // if expired objects to be omitted, modify the query
                countQueryStr.append(" and ").append(NON_EXPIRED_IN_WHERE_CLAUSE);
            }
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(CURRENT_TIME_IN_MILLIS, System.currentTimeMillis());

            Integer totalRecords = jdbcTemplate.queryForObject(countQueryStr.toString(), namedParameters, Integer.class);

            // prepare the SQL string that will take the matching records by column specified and pagination info
            StringBuilder queryStr = new StringBuilder(StringUtils.replaceOnce(SELECT_BY_STATE_QUERY, COLUMN_SUB_STR, JSON_COLUMN_NAME))
                    .append(state.toString()).append("\"}' ");
            if (!includeExpired) {
                // if expired objects to be omitted, modify the query
                queryStr.append(" and ").append(NON_EXPIRED_IN_WHERE_CLAUSE);
            }
            // append the pagination parameters
            queryStr.append(PAGINATION_SUBQUERY);

            namedParameters.put(LIMIT_PARAM, limit);
            namedParameters.put(OFFSET_PARAM, offset);

            List<String> jsonStorageObjects = jdbcTemplate.queryForList(queryStr.toString(), namedParameters, String.class);
            Set<StorageObject> storageObjects = buildStorageObjects(jsonStorageObjects);
            return new StorageObjectQueryResult(storageObjects, totalRecords, offset);
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error querying storage object by state", e);
            throw new ObjectRepositoryException(e);
        }
    }

    /**
     * Returns literal SQL with no bind parameters. The time is fixed when the string is built, not
     * when it runs. A null or 0 limit or offset is left out and not defaulted, so no page size
     * applies.
     */
    public static String getStorageObjectByStateQuery(State state, Integer limit, Integer offset, boolean includeExpired) {
        if (state == null) {
            throw new IllegalArgumentException("StorageObject state cannot be null");
        }

        try {
            // prepare the SQL string that will take the matching records by column specified and pagination info
            StringBuilder queryStr = new StringBuilder(StringUtils.replaceOnce(SELECT_BY_STATE_QUERY, COLUMN_SUB_STR, JSON_COLUMN_NAME))
                    .append(state.toString()).append("\"}' ");
            if (!includeExpired) {
                // if expired objects to be omitted, modify the query
                String expiredClause = StringUtils.replaceOnce(NON_EXPIRED_IN_WHERE_CLAUSE, ":currentTimeInMs", Long.toString(System.currentTimeMillis()));
                // The current time is written into the SQL as a number, so the result goes stale
                // as time passes.
                queryStr.append(" and ").append(expiredClause);
            }
            // append the pagination parameters
            if (limit != null && limit != 0) {
                queryStr.append(" LIMIT " + limit);
            }
            if (offset != null && offset != 0) {
                queryStr.append(" OFFSET " + offset);
            }

            logger.debug(" SQL query to get storage objects by state: " + queryStr.toString());
            return queryStr.toString();

        } catch (Exception e) {
            logger.error("Error forming the query to get storage object by state", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public Integer getStorageObjectCountByState(State state, String type, boolean includeExpired)
            throws ObjectRepositoryException {
        if (state == null) {
            throw new IllegalArgumentException("StorageObject state cannot be null");
        }

        logger.debug("getStorageObjectCountByState: Looking up number of storage objects by state : " + state
                + (StringUtils.isNotBlank(type) ? " and type : " + type : "") + " includeExpired : " + includeExpired);

        try {
            // count the number of objects that match the search criterion
            StringBuilder countQueryStr = new StringBuilder(StringUtils.replaceOnce(SELECT_BY_STATE_QUERY, COLUMN_SUB_STR, "count(*)"))
                    .append(state.toString()).append("\"}' ");

            // now the type
            if (StringUtils.isNotBlank(type)) {
                countQueryStr.append(" and " + TYPE_WHERE_SUFFIX);
            }

            if (!includeExpired) {
                // if expired objects to be omitted, modify the query
                countQueryStr.append(" and ").append(NON_EXPIRED_IN_WHERE_CLAUSE);
            }
            Map<String, Object> namedParameters = new HashMap<>();
            // type may be null. The :type placeholder appears only when type is not blank, and an
            // unused map entry is ignored.
            namedParameters.put("type", type);
            namedParameters.put(CURRENT_TIME_IN_MILLIS, System.currentTimeMillis());

            return jdbcTemplate.queryForObject(countQueryStr.toString(), namedParameters, Integer.class);

        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error querying number of storage object by state and type", e);
            throw new ObjectRepositoryException(e);
        }
    }

    @Override
    public StorageObjectQueryResult getAllStorageObjects(Integer offset, Integer limit) throws ObjectRepositoryException {

        logger.debug("getAllStorageObjects: begin");

        offset = validateOffset(offset);
        limit = validateLimit(limit);

        try {
            // count the total number of objects in table
            StringBuilder countQueryStr = new StringBuilder(StringUtils.replaceOnce(SELECT_ALL_QUERY, COLUMN_SUB_STR, "count(*)"));

            // No state or expiry filter applies, so both the count and the page include DELETED
            // and expired objects. The count has no parameters, so it goes through the plain
            // JdbcOperations.
            Integer totalRecords = jdbcTemplate.getJdbcOperations().queryForObject(countQueryStr.toString(), Integer.class);

            // prepare the SQL string that will take the matching records by column specified and pagination info
            StringBuilder queryStr = new StringBuilder(StringUtils.replaceOnce(SELECT_ALL_QUERY, COLUMN_SUB_STR, JSON_COLUMN_NAME))
                    .append(PAGINATION_SUBQUERY);
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(LIMIT_PARAM, limit);
            namedParameters.put(OFFSET_PARAM, offset);

            List<String> jsonStorageObjects = jdbcTemplate.queryForList(queryStr.toString(), namedParameters, String.class);
            Set<StorageObject> storageObjects = buildStorageObjects(jsonStorageObjects);
            return new StorageObjectQueryResult(storageObjects, totalRecords, offset);
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error querying all storage objects", e);
            throw new ObjectRepositoryException(e);
        }
    }

    @Override
    public StorageObjectQueryResult getExpiredStorageObjects(Integer offset, Integer limit) throws ObjectRepositoryException {

        // Expired means ACTIVE, a TTL other than -1, and creationTimeInMs + timeToLiveInMs <= now.
        // This is the exact complement of the live test for ACTIVE rows.
        offset = validateOffset(offset);
        limit = validateLimit(limit);

        logger.debug("getExpiredStorageObjects: Looking up expired objects, limit : " + limit + " offset : " + offset);

        try {
            // count the number of expired objects that match the search criterion
            StringBuilder countQueryStr = new StringBuilder(StringUtils.replaceOnce(SELECT_EXPIRED_QUERY, COLUMN_SUB_STR, "count(*)"));

            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(CURRENT_TIME_IN_MILLIS, System.currentTimeMillis());

            Integer totalRecords = jdbcTemplate.queryForObject(countQueryStr.toString(), namedParameters, Integer.class);

            // prepare the SQL string that will take the matching records by column specified and pagination info
            StringBuilder queryStr = new StringBuilder(StringUtils.replaceOnce(SELECT_EXPIRED_QUERY, COLUMN_SUB_STR, JSON_COLUMN_NAME))
                    .append(ORDER_BY_MODIFIED_TIMESTAMP_AND_ID).append(PAGINATION_SUBQUERY);
            namedParameters.put(LIMIT_PARAM, limit);
            namedParameters.put(OFFSET_PARAM, offset);

            List<String> jsonStorageObjects = jdbcTemplate.queryForList(queryStr.toString(), namedParameters, String.class);
            Set<StorageObject> storageObjects = buildStorageObjects(jsonStorageObjects);
            return new StorageObjectQueryResult(storageObjects, totalRecords, offset);
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error querying storage object by state", e);
            throw new ObjectRepositoryException(e);
        }
    }

    /**
     * Same literal-SQL form as getStorageObjectByStateQuery. No ORDER BY is added here, unlike
     * getExpiredStorageObjects.
     */
    public static String getExpiredStorageObjectsQuery(Integer limit, Integer offset) {

        try {
            // prepare the SQL string that will take the matching records by column specified and pagination info

            String expiredClause = StringUtils.replaceOnce(SELECT_EXPIRED_QUERY, COLUMN_SUB_STR, JSON_COLUMN_NAME);
            expiredClause = StringUtils.replaceOnce(expiredClause, ":currentTimeInMs", Long.toString(System.currentTimeMillis()));
            StringBuilder queryStr = new StringBuilder(expiredClause);

            // append the pagination parameters
            if (limit != null && limit != 0) {
                queryStr.append(" LIMIT " + limit);
            }
            if (offset != null && offset != 0) {
                queryStr.append(" OFFSET " + offset);
            }

            logger.debug(" SQL query to get storage objects by state: " + queryStr.toString());
            return queryStr.toString();

        } catch (Exception e) {
            logger.error("Error forming the query to get expired storage objects", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the database row order and skips blank rows. Children are not loaded here, only the
     * top-level conversion is done.
     */
    private Set<StorageObject> buildStorageObjects(List<String> jsonStorageObjects) {
        Set<StorageObject> storageObjects = new LinkedHashSet<StorageObject>();
        for (String jsonStorageObject : jsonStorageObjects) {

            if (StringUtils.isNotBlank(jsonStorageObject)) {
                PersistenceStorageObject persistenceObj = gsonBuilder.create().fromJson(jsonStorageObject, PersistenceStorageObject.class);
                if (persistenceObj != null) {
                    StorageObject storObj = getStorageObjectAdapter().toStorageObject(persistenceObj);
                    if (storObj != null) {
                        storageObjects.add(storObj);
                    }
                }
            }

        }
        return storageObjects;
    }

    /**
     * Builds the full tree below one object by recursion, with one IN query for each node that has
     * children. The depth of recursion equals the depth of the tree. The relations must not form a
     * cycle, because no visited set is kept and a cycle would recurse until the stack runs out.
     */
    private StorageObject loadStorageObjectHierarchy(PersistenceStorageObject persistenceObj) throws ObjectRepositoryException {
        StorageObject obj = getStorageObjectAdapter().toStorageObject(persistenceObj);

        Collection<StorageObjectRelation> relations = persistenceObj.getChildRelations();
        if (CollectionUtils.isNotEmpty(relations)) {

            Map<String, StorageObjectRelation> childIdRelationMap = Maps.newHashMap();
            for (StorageObjectRelation relation : relations) {
                // Keyed by child ID, so if two relations point at the same child, only the last
                // one is kept and passed to addChild. A relation marked DELETED is left out.
                if (relation.getState() != State.DELETED) {
                    childIdRelationMap.put(relation.getDestinationObjId(), relation);
                }
            }
            if (childIdRelationMap.isEmpty()) {
                return obj;
            }

            // Only children that are ACTIVE and not expired come back. A relation whose child is
            // deleted, expired or missing just adds nothing to the parent.
            Set<PersistenceStorageObject> childPersistenceStorageObjs = getStorageObjectsForIds(childIdRelationMap.keySet());
            // recursively load all the children in this storage object.
            for (PersistenceStorageObject childPersistenceStorageObj : childPersistenceStorageObjs) {
                StorageObject childStorageObj = loadStorageObjectHierarchy(childPersistenceStorageObj);
                obj.addChild(childStorageObj, childIdRelationMap.get(childPersistenceStorageObj.getId()));
            }
        }
        return obj;
    }

    protected List<String> getParentRelationsInternal(String destinationId)
            throws ObjectRepositoryException {
        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(DESTINATION_OBJ_ID_COLUMN, destinationId);

            return jdbcTemplate.queryForList(SELECT_PARENT_RELATIONS_QUERY, namedParameters, String.class);
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error querying parent relations for destination id = " + destinationId, e);
            throw new ObjectRepositoryException(e);
        }
    }

    /**
     * Scans the childRelations of every row, whatever the owner's state, and returns the relations
     * whose own state is DELETED.
     */
    protected List<String> getDeletedRelationsInternal()
            throws ObjectRepositoryException {
        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(STATE_COLUMN, State.DELETED.toString());
            return jdbcTemplate.queryForList(SELECT_RELATIONS_BY_STATE_QUERY, namedParameters, String.class);
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error querying deleted relations from database. ", e);
            throw new ObjectRepositoryException(e);
        }
    }

    /**
     * Returns list of storage object Ids
     * given the filterSpec
     */
    @Override
    public List<String> getStorageObjectIds(StorageObjectFilterSpec filterSpec) throws ObjectRepositoryException {

        // No pagination is appended, so every matching ID is returned. The limit and offset on
        // filterSpec are still normalized but do not affect this query.
        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(STATE_COLUMN, State.ACTIVE.toString());
            namedParameters.put(CURRENT_TIME_IN_MILLIS, System.currentTimeMillis());

            StringBuilder selectQuery = buildMetadataSearchQuery(filterSpec, SELECT_IDS_BY_METADATA_QUERY_PREFIX, namedParameters);

            logger.debug("getStorageObjectIds: select query = " + selectQuery);
            List<String> storageObjectIds = jdbcTemplate.queryForList(selectQuery.toString(), namedParameters, String.class);
            logger.debug("getStorageObjectIds: Number of records retrieved from the DB = " + storageObjectIds.size());

            return storageObjectIds;
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error querying storage object", e);
            throw new ObjectRepositoryException(e);
        }
    }

    /**
     * Returns the list of IDs of the objects which are marked 'deleted' on the database
     * and were last modified before the given time.
     *
     * @param beforeTime
     * @throws ObjectRepositoryException
     */
    @Override
    public List<String> getPurgeableStorageObjectIdsBeforeModifiedTime(long beforeTime)
            throws ObjectRepositoryException {
        // Uses the same criteria as purgeStorageObjectsBeforeModifiedTime, so its IDs are exactly
        // the rows that a purge with the same time would remove.
        try {
            logger.debug("getPurgeableStorageObjectIdsBeforeModifiedTime: last modified time = " + beforeTime);
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(STATE_COLUMN, State.DELETED.toString());
            namedParameters.put("beforeTime", beforeTime);

            return jdbcTemplate.queryForList(SELECT_IDS_BY_STATE_AND_BEFORE_LAST_MODIFIED_TIME, namedParameters, String.class);
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error querying deleted storage object IDs", e);
            throw new ObjectRepositoryException(e);
        }
    }

    /**
     * Every conversion goes through this method except in getPersistableStorageObjectData, which
     * calls StorageObjectAdapter.getInstance() directly.
     */
    StorageObjectAdapter getStorageObjectAdapter() {
        return StorageObjectAdapter.getInstance();
    }

    /**
     * Returns all the records which have last modified timestamp greater than or equal to the given time
     *
     * @param fromTime
     * @param maxRecords
     * @return List of storage object contents returned from database.
     *
     * @throws ObjectRepositoryException
     */
    @Override
    public List<Map<String, String>> getAllStorageObjectContentsFromTime(long fromTime, Integer maxRecords)
            throws ObjectRepositoryException {

        try {

            List<Map<String, String>> result = Lists.newArrayList();
            // A null limit becomes 5000.
            maxRecords = maxRecords == null ? DEFAULT_MAX_RECORDS_TO_LOAD : maxRecords;
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put("fromTime", fromTime);
            namedParameters.put(LIMIT_PARAM, maxRecords);

            // Rows are ordered by timestamp text and include fromTime itself. A caller that pages
            // by passing the last timestamp seen gets the boundary rows again. For example, with
            // fromTime 1000, a row at 1000 is returned.
            List<Map<String, Object>> allRecords = jdbcTemplate.queryForList(SELECT_ALL_FROM_LAST_MODIFIED_TIME, namedParameters);

            if (CollectionUtils.isNotEmpty(allRecords)) {
                for (Map<String, Object> record : allRecords) {
                    Map<String, String> returnData = Maps.newHashMap();
                    String id = (String) record.get(ID_COLUMN);
                    Object content = record.get(JSON_COLUMN_NAME);
                    // The PostgreSQL driver returns the jsonb column as a PGobject, whose toString
                    // gives the JSON text. Any other value aborts the whole call.
                    if (content != null && content instanceof PGobject) {
                        String data = content.toString();
                        returnData.put(ID_COLUMN, id);
                        returnData.put(JSON_COLUMN_NAME, data);
                        result.add(returnData);
                    } else {
                        throw new IllegalArgumentException(
                                "Invalid format in the specified records to be persisted. "
                                        + "Expected format is A list of all the records of type Map, where the db column name"
                                        + " is key and db column content is the value.");
                    }
                }
            }

            return result;

        } catch (Exception e) {
            logger.error("Error querying all storage object contents created/modified after " + fromTime + ", from database. ", e);
            throw new ObjectRepositoryException(e);
        }
    }

    /**
     * First checks for the entity's existence in the DB and then accordingly persists the
     * value to the corresponding db table.
     */
    @Override
    public void persistAllStorageObjectContents(List<Map<String, String>> records) throws ObjectRepositoryException {

        try {

            if (CollectionUtils.isNotEmpty(records)) {
                for (Map<String, String> record : records) {
                    String id = record.get(ID_COLUMN);
                    String data = record.get(JSON_COLUMN_NAME);
                    // Empty data is rejected here. A blank ID is rejected later by
                    // existsStorageObjectRaw, and that exception is wrapped by the catch below.
                    if (StringUtils.isEmpty(data)) {
                        throw new IllegalArgumentException("No storageObject data found for id " + id + " in the database.");
                    }

                    // just get the id to check for existence and avoid fetching the complete content.
                    if (existsStorageObjectRaw(id)) {
                        // Records are written one at a time with no enclosing transaction here. A
                        // failure stops the loop, and the records before it stay written.
                        persistJsonData(id, data, UPDATE_QUERY);
                    } else {
                        persistJsonData(id, data, INSERT_QUERY);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error persisting all storage object contents in the database. ", e);
            throw new ObjectRepositoryException(e);
        }

    }

    @Override
    public StorageObjectQueryResult getStorageObjectWithChildren(StorageObjectFilterSpec filterSpec)
            throws ObjectRepositoryException {
        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(STATE_COLUMN, State.ACTIVE.toString());
            namedParameters.put(CURRENT_TIME_IN_MILLIS, System.currentTimeMillis());

            // build the query using the filter constraints
            StringBuilder query = buildMetadataSearchQuery(filterSpec, SELECT_BY_METADATA_QUERY_PREFIX, namedParameters);

            // prepare the SQL string that will take the total number of matching records
            StringBuilder countQueryStr = new StringBuilder(StringUtils.replaceOnce(query.toString(), COLUMN_SUB_STR, "count(*)"));
            logger.debug("getStorageObjectWithChildren: select count query = " + countQueryStr);

            Integer totalRecords = jdbcTemplate.queryForObject(countQueryStr.toString(), namedParameters, Integer.class);

            // prepare the SQL string that will take the matching records by column specified and pagination info
            StringBuilder selectQueryStr = addSortParameters(new StringBuilder(StringUtils.replaceOnce(query.toString(), COLUMN_SUB_STR, JSON_COLUMN_NAME)), filterSpec, namedParameters)
                    .append(PAGINATION_SUBQUERY);
            namedParameters.put(LIMIT_PARAM, filterSpec.getLimit());
            namedParameters.put(OFFSET_PARAM, filterSpec.getOffset());

            logger.debug("getStorageObjectWithChildren: select query = " + selectQueryStr);

            List<String> jsonStorageObjects = jdbcTemplate.queryForList(selectQueryStr.toString(), namedParameters, String.class);
            logger.debug("getStorageObjectWithChildren: Number of records retrieved from the DB = " + jsonStorageObjects.size());

            // Keeps the database order, as buildStorageObjects does.
            Set<StorageObject> storageObjects = new LinkedHashSet<StorageObject>();
            for (String jsonStorageObject : jsonStorageObjects) {

                if (StringUtils.isNotBlank(jsonStorageObject)) {
                    PersistenceStorageObject persistenceObj = gsonBuilder.create().fromJson(jsonStorageObject, PersistenceStorageObject.class);
                    if (persistenceObj != null) {
                        StorageObject storObj = loadStorageObjectHierarchy(persistenceObj);
                        if (storObj != null) {
                            storageObjects.add(storObj);
                        }
                    }
                }

            }
            return new StorageObjectQueryResult(storageObjects, totalRecords, filterSpec.getOffset());
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error querying storage object", e);
            throw new ObjectRepositoryException(e);
        }
    }

    /**
     * Inserts the storage object JSON strings into the database in a batched manner
     * using positional parameters
     *
     * @param storageObjectIds
     * @param storageObjectJson
     * @throws ObjectRepositoryException
     */
    @Override
    @Transactional
    public void insertJsonStorageObjects(final List<String> storageObjectIds, final List<String> storageObjectJson)
            throws ObjectRepositoryException {
        if (CollectionUtils.isEmpty(storageObjectIds) || CollectionUtils.isEmpty(storageObjectJson)) {
            throw new IllegalArgumentException("insertJsonStorageObjects: List of storage objects IDs or JSON strings cannot be empty");
        }

        if (storageObjectIds.size() != storageObjectJson.size()) {
            throw new IllegalArgumentException("insertJsonStorageObjects: Size of storage objects ID list and JSON list does not match");
        }

        logger.debug("Inserting " + storageObjectIds.size() + " storage objects");

        logger.trace("insertJsonStorageObjects: storage object IDs : " + storageObjectIds.toString());
        logger.trace("insertJsonStorageObjects: storage object json strings : " + storageObjectJson.toString());

        long startTime = System.currentTimeMillis();
        // The whole list is sent as one batch with one statement per index. The JSON text is not
        // checked here, so invalid JSON fails in PostgreSQL.
        jdbcTemplate.getJdbcOperations().batchUpdate(INSERT_QUERY_POSITIONAL_PARAMS, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                PGobject jsonObject = new PGobject();
                jsonObject.setType(JSON_COLUMN_TYPE);
                jsonObject.setValue(storageObjectJson.get(i));

                // positional parameters start from 1, not from 0
                ps.setString(1, storageObjectIds.get(i));
                ps.setObject(2, jsonObject);
            }

            @Override
            public int getBatchSize() {
                return storageObjectIds.size();
            }
        });
        long timeTaken = System.currentTimeMillis() - startTime;
        logger.debug("Batch insert of " + storageObjectIds.size() + " storage objects took " + timeTaken + " milliseconds");
    }

    /**
     * Update the storage object JSON strings in the database in a batched manner
     * using positional parameters
     *
     * @param storageObjectIds
     * @param storageObjectJson
     * @throws ObjectRepositoryException
     */
    @Override
    @Transactional
    public void updateJsonStorageObjects(final List<String> storageObjectIds, final List<String> storageObjectJson)
            throws ObjectRepositoryException {
        if (CollectionUtils.isEmpty(storageObjectIds) || CollectionUtils.isEmpty(storageObjectJson)) {
            throw new IllegalArgumentException("updateJsonStorageObjects: List of storage objects IDs or JSON strings cannot be empty");
        }

        if (storageObjectIds.size() != storageObjectJson.size()) {
            throw new IllegalArgumentException("updateJsonStorageObjects: Size of storage objects ID list and JSON list does not match");
        }

        logger.debug("Updating " + storageObjectIds.size() + " storage objects");

        logger.trace("updateJsonStorageObjects: storage object IDs : " + storageObjectIds.toString());
        logger.trace("updateJsonStorageObjects: storage object json strings : " + storageObjectJson.toString());
        long startTime = System.currentTimeMillis();

        jdbcTemplate.getJdbcOperations().batchUpdate(UPDATE_QUERY_POSITIONAL_PARAMS, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                PGobject jsonObject = new PGobject();
                jsonObject.setType(JSON_COLUMN_TYPE);
                jsonObject.setValue(storageObjectJson.get(i));

                ps.setObject(1, jsonObject);
                ps.setString(2, storageObjectIds.get(i));
            }

            @Override
            public int getBatchSize() {
                return storageObjectIds.size();
            }
        });
        long timeTaken = System.currentTimeMillis() - startTime;
        logger.debug("Batch update of " + storageObjectIds.size() + " storage objects took " + timeTaken + " milliseconds");
    }

    /**
     * Inserts or updates (depending upon whether the ID of the object exists or not in the db) the storage objects
     * in the database.
     *
     * @param storageObjectIds
     * @param storageObjectJson
     * @throws ObjectRepositoryException
     */
    @Override
    @Transactional
    public void upsertJsonStorageObjects(final List<String> storageObjectIds, final List<String> storageObjectJson)
            throws ObjectRepositoryException {
        if (CollectionUtils.isEmpty(storageObjectIds) || CollectionUtils.isEmpty(storageObjectJson)) {
            throw new IllegalArgumentException("upsertJsonStorageObjects: List of storage objects IDs or JSON strings cannot be empty");
        }

        if (storageObjectIds.size() != storageObjectJson.size()) {
            throw new IllegalArgumentException("upsertJsonStorageObjects: Size of storage objects ID list and JSON list does not match");
        }

        logger.debug("upsertJsonStorageObjects: Insert/update " + storageObjectIds.size() + " storage objects");

        logger.trace("upsertJsonStorageObjects: storage object IDs : " + storageObjectIds.toString());
        logger.trace("upsertJsonStorageObjects: storage object json strings : " + storageObjectJson.toString());

        for (int i = 0; i < storageObjectIds.size(); i++) {

            String storageObjId = storageObjectIds.get(i);
            String storageObjJson = storageObjectJson.get(i);

            // Pairs with a blank ID or blank JSON are skipped silently, with no exception. The
            // remaining pairs are still written.
            if (StringUtils.isNotBlank(storageObjId) && StringUtils.isNotBlank(storageObjJson)) {
                // "Exists" here means a row in any state, so a soft-deleted object is overwritten
                // by UPDATE. The check and the write are two separate statements.
                if (!existsStorageObjectRaw(storageObjId)) {
                    // create the json object corresponding to the storage object id.
                    logger.trace("upsertJsonStorageObjects: Inserting storage object with id : " + storageObjId);
                    persistJsonData(storageObjId, storageObjJson, INSERT_QUERY);
                } else {
                    // update the json object corresponding to the storage object id.
                    logger.trace("upsertJsonStorageObjects: Updating json for storage object with id : " + storageObjId);
                    persistJsonData(storageObjId, storageObjJson, UPDATE_QUERY);
                }
            }
        }
    }

    /**
     * Returns map of last modified timestamps for list of storage object IDs
     *
     * @param storageObjectIds
     * @return
     * @throws ObjectRepositoryException
     */

    @Override
    public Map<String, Long> getLastModifiedTimestamps(List<String> storageObjectIds)
            throws ObjectRepositoryException {

        if (CollectionUtils.isEmpty(storageObjectIds)) {
            throw new IllegalArgumentException("StorageObject IDs cannot be null");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("getLastModifiedTimestamps: Looking up last modified timestamps for " + storageObjectIds.size() + " storage objects.");
        }

        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(ID_COLUMN, storageObjectIds);

            return jdbcTemplate.query(SELECT_TIMESTAMPS_BY_IDS_QUERY, namedParameters,
                    new ResultSetExtractor<Map<String, Long>>() {
                        @Override
                        public Map<String, Long> extractData(ResultSet rs) throws SQLException, DataAccessException {
                            Map<String, Long> map = Maps.newHashMap();
                            while (rs.next()) {
                                String id = rs.getString(1);
                                // The column is jsonb. getLong reads it as a number, and SQL NULL
                                // (a missing key) gives 0. IDs with no row are absent from the
                                // map.
                                Long modifiedTimestamp = rs.getLong(2);
                                map.put(id, modifiedTimestamp);
                            }
                            return map;
                        }
                    });

        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error fetching modified timestamps of storage objects", e);
            throw new ObjectRepositoryException(e);
        }
    }

    /**
     * Converts the provided set of StorageObjects to PersistenceStorageObjects and serializes them into json strings.
     *
     * @param objectsToBeCreated set of StorageObjects to serialize
     * @return the IDs, serialized JSON strings and last modified timestamps of the passed StorageObjects
     * @throws ObjectRepositoryException
     */
    @Override
    public StorageObjectDataCollection getPersistableStorageObjectData(Set<StorageObject> objectsToBeCreated)
            throws ObjectRepositoryException {

        if (CollectionUtils.isEmpty(objectsToBeCreated)) {
            throw new IllegalArgumentException("List of storage objects to be created cannot be empty");
        }

        // convert storage objects into persistence storage objects and store information in lists
        List<String> storageObjectIds = Lists.newArrayList();
        List<String> storageObjectJsonStrings = Lists.newArrayList();
        List<Long> lastModifiedTimestamps = Lists.newArrayList();
        PersistenceStorageObject pStorageObj;

        Gson gson = gsonBuilder.create();
        // The three lists stay aligned by index, and their order follows the iteration order of
        // the given Set.
        for (StorageObject storageObj : objectsToBeCreated) {
            // This includes the child relations in the JSON, unlike createStorageObject, which
            // uses fromStorageObject.
            pStorageObj = StorageObjectAdapter.getInstance().fromStorageObjectWithRelations(storageObj);
            storageObjectJsonStrings.add(gson.toJson(pStorageObj));
            storageObjectIds.add(storageObj.getId());

            lastModifiedTimestamps.add(storageObj.getLastModifiedTimeInMs());
        }

        StorageObjectDataCollection storageObjCollection = new StorageObjectDataCollection(storageObjectIds, storageObjectJsonStrings,
                lastModifiedTimestamps);

        logger.debug("getPersistableStorageObjectData: Size of StorageObjectDataCollection : " + storageObjectIds.size());
        return storageObjCollection;
    }
}
