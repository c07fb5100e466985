/*
 * Integration tests for the database-backed storage object repository, run against the live tables
 * reached through both repository singletons. Each test first empties the storage_object table,
 * then builds objects with small helpers and checks what the repository's queries give back. The
 * helpers feed one another: obj builds an object, create stores objects by id, spec wraps
 * constraints, and search runs a single-constraint filter. Relations are created through the
 * separate relation repository, and the tests check how they show up as children of loaded
 * objects. Tests must not depend on rows left by other tests, since the singletons and their
 * tables are shared.
 */
package com.pelvemex.repository.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvemex.exception.ObjectRepositoryException;
import com.pelvemex.oms.FilterConstraint;
import com.pelvemex.oms.FilterConstraint.ComparisonOperator;
import com.pelvemex.oms.StorageObjectDataCollection;
import com.pelvemex.oms.StorageObjectFilterSpec;
import com.pelvemex.oms.StorageObjectQueryResult;
import com.pelvemex.repository.StorageObjRelationRepository;
import com.pelvemex.repository.StorageObjectRepository;
import com.pelvemex.tso.FileStorageObject;
import com.pelvemex.tso.State;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.tso.StorageObjectRelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBStorageObjectRepositoryTest {
    /**
     * Shared singleton, so every test sees the same underlying database; isolation comes only from
     * the clear before each test.
     */
    static final StorageObjectRepository repo = DBStorageObjectRepository.getInstance();
    /**
     * Second singleton used to create, delete and read parent/child relations directly, apart from
     * the object repository.
     */
    static final StorageObjRelationRepository relations = DBStorageObjRelationRepository.getInstance();

    @BeforeEach
    void emptyTable() {
        // Runs before every test so ids such as "a" or "1" can be reused without duplicate-id
        // failures.
        clear();
    }

    static void clear() {
        // Uses the repository's jdbcTemplate field directly, which works because this test shares
        // its package, and deletes every row in storage_object with no filter.
        DBStorageObjectRepository.getInstance().jdbcTemplate.getJdbcOperations().update("delete from storage_object");
    }

    /**
     * Metadata comes as alternating key/value pairs, so obj("a", "first", "type", "photo") gives
     * metadata {type=photo}. An odd count fails on metadata[i + 1], and a non-String key fails the
     * cast.
     */
    static StorageObject obj(String id, String name, Object... metadata) {
        Map<String, Object> props = new HashMap<>();
        for (int i = 0; i < metadata.length; i += 2) {
            props.put((String) metadata[i], metadata[i + 1]);
        }
        return new StorageObject().withId(id).withName(name).withMetadataProperties(props);
    }

    /**
     * Stores one plain object per id, using the id as its name as well, with no metadata.
     */
    static void create(String... ids) throws ObjectRepositoryException {
        for (String id : ids) {
            repo.createStorageObject(obj(id, id));
        }
    }

    /**
     * Keeps the order the repository returned, so sort tests compare against this directly.
     */
    static List<String> ids(StorageObjectQueryResult result) {
        return result.getStorageObjects().stream().map(StorageObject::getId).collect(Collectors.toList());
    }

    /**
     * For tests where the repository's order is not asserted, sorting makes the comparison
     * independent of row order.
     */
    static List<String> sortedIds(StorageObjectQueryResult result) {
        return ids(result).stream().sorted().collect(Collectors.toList());
    }

    /**
     * A null logical operation is fine for a single constraint; with two constraints and null the
     * repository rejects the spec.
     */
    static StorageObjectFilterSpec spec(StorageObjectFilterSpec.LogicalOperation op, FilterConstraint... constraints) {
        StorageObjectFilterSpec spec = new StorageObjectFilterSpec();
        spec.setFilterConstraints(List.of(constraints));
        spec.setLogicalOp(op);
        return spec;
    }

    /**
     * Runs one constraint through getStorageObjectIds and sorts the ids, so expected lists are
     * written in ascending string order.
     */
    static List<String> search(String property, ComparisonOperator op, Object value) throws ObjectRepositoryException {
        List<String> found = repo.getStorageObjectIds(spec(null, new FilterConstraint(property, op, value)));
        return found.stream().sorted().collect(Collectors.toList());
    }

    /**
     * Objects created with no creation time are stamped with the current time, which must fall
     * between before and the check. An explicit creation time such as 42 is kept, and creating an
     * id that already exists throws.
     */
    @Test
    void createStampsUnsetCreationTime() throws Exception {
        long before = System.currentTimeMillis();
        repo.createStorageObject(obj("a", "first", "type", "photo"));
        repo.createStorageObject(List.of(obj("b", "second"), obj("c", "third").withCreationTimeInMs(42)));

        StorageObject a = repo.getStorageObjectById("a");
        assertEquals("first", a.getName());
        assertEquals(State.ACTIVE, a.getState());
        assertEquals(Map.of("type", "photo"), a.getMetadataProperties());
        assertTrue(a.getCreationTimeInMs() >= before && a.getCreationTimeInMs() <= System.currentTimeMillis());
        assertEquals("second", repo.getStorageObjectById("b").getName());
        assertEquals(42, repo.getStorageObjectById("c").getCreationTimeInMs());
        assertThrows(ObjectRepositoryException.class, () -> repo.createStorageObject(obj("a", "again")));
    }

    /**
     * Updating an object does not drop its stored child relation, and the version passed in (2) is
     * saved. Updating an id that was never created throws instead of inserting.
     */
    @Test
    void updateKeepsStoredChildRelations() throws Exception {
        create("p", "c", "d");
        relations.createRelation(new StorageObjectRelation("p", "c", null));

        repo.updateStorageObject(obj("p", "renamed").withVersion(2));
        repo.updateStorageObject(List.of(obj("d", "also renamed")));

        StorageObject p = repo.getStorageObjectById("p");
        assertEquals("renamed", p.getName());
        assertEquals(2, p.getVersion());
        assertEquals(1, p.getChildren().size());
        assertEquals("also renamed", repo.getStorageObjectById("d").getName());
        assertThrows(ObjectRepositoryException.class, () -> repo.updateStorageObject(obj("missing", "x")));
    }

    /**
     * "a" and "b" are soft-deleted; "c" and "d" are removed for good with the true flag.
     * Afterwards the deleted-state query lists only a and b, and the all-objects total is 2, so
     * the permanently deleted rows are gone.
     */
    @Test
    void softAndPermanentDelete() throws Exception {
        create("a", "b", "c", "d");

        repo.deleteStorageObject("a");
        repo.deleteStorageObject(List.of("b"));
        repo.deleteStorageObject("c", true);
        repo.deleteStorageObject(List.of("d"), true);

        // A soft-deleted object is not returned by id lookup, although its row remains in the
        // deleted state.
        assertNull(repo.getStorageObjectById("a"));
        assertEquals(List.of("a", "b"), sortedIds(repo.getStorageObjectByState(State.DELETED, 0, 10, true)));
        assertEquals(2, repo.getAllStorageObjects(0, 10).getTotalRecords());
        // Deleting an already soft-deleted object again does not throw, and the deleted count
        // stays at 2.
        repo.deleteStorageObject("a");
        assertEquals(2, repo.getStorageObjectCountByState(State.DELETED, null, true));
    }

    /**
     * The purge cut-off is inclusive. With "old" at 1000 and "new" at 2000 both deleted, a cut-off
     * of 999 finds nothing and 1000 finds only "old". "active", also at 1000, stays because it was
     * never deleted.
     */
    @Test
    void purgeRemovesDeletedObjectsModifiedOnOrBeforeTime() throws Exception {
        repo.createStorageObject(List.of(obj("old", "old").withLastModifiedTimeInMs(1000), obj("new", "new").withLastModifiedTimeInMs(2000),
                obj("active", "active").withLastModifiedTimeInMs(1000)));
        repo.deleteStorageObject(List.of("old", "new"));

        assertEquals(List.of(), repo.getPurgeableStorageObjectIdsBeforeModifiedTime(999));
        assertEquals(List.of("old"), repo.getPurgeableStorageObjectIdsBeforeModifiedTime(1000));
        assertEquals(1, repo.purgeStorageObjectsBeforeModifiedTime(1000));
        assertEquals(List.of("active", "new"), sortedIds(repo.getAllStorageObjects(0, 10)));
    }

    /**
     * Builds root -> child -> grandchild, plus root -> gone (soft-deleted later) and root -> cut
     * -> grandchild (relations removed later). Only the path through the live child should survive
     * in the loaded tree.
     */
    @Test
    void getByIdLoadsTreeOfLiveChildren() throws Exception {
        create("root", "grandchild", "gone", "cut");
        repo.createStorageObject(new FileStorageObject().withPath("/data/child").withSize(7).withId("child").withName("child"));
        relations.createRelation(List.of(new StorageObjectRelation("root", "child", Map.of("role", "cover")),
                new StorageObjectRelation("child", "grandchild", null), new StorageObjectRelation("root", "gone", null),
                new StorageObjectRelation("root", "cut", null), new StorageObjectRelation("cut", "grandchild", null)));
        repo.deleteStorageObject("gone");
        relations.deleteRelation(List.of(new StorageObjectRelation("root", "cut", null), new StorageObjectRelation("cut", "grandchild", null)));
        // After its relations are removed, "cut" loads with no children, so the deleted relations
        // no longer link it to grandchild.
        assertTrue(repo.getStorageObjectById("cut").getChildren().isEmpty());

        StorageObject root = repo.getStorageObjectById("root");
        // "gone" is left out because it is soft-deleted, and "cut" because its relation was
        // removed, leaving one child.
        assertEquals(1, root.getChildren().size());
        Map.Entry<StorageObject, StorageObjectRelation> child = root.getChildren().entrySet().iterator().next();
        // The child comes back as a FileStorageObject with its path, so the subtype survives
        // storage, and the relation's properties come back as the map value.
        assertEquals("/data/child", assertInstanceOf(FileStorageObject.class, child.getKey()).getPath());
        assertEquals(Map.of("role", "cover"), child.getValue().getRelationshipProperties());
        assertEquals("grandchild", child.getKey().getChildren().keySet().iterator().next().getId());
        assertNull(repo.getStorageObjectById("nothing"));
    }

    /**
     * Three of four objects share the name "same". A page of 2 at offset 0 reports total 3, and
     * offset 2 leaves one object.
     */
    @Test
    void findByNamePaged() throws Exception {
        repo.createStorageObject(List.of(obj("a", "same"), obj("b", "same"), obj("c", "same"), obj("d", "other")));

        StorageObjectQueryResult page = repo.getStorageObjectByName("same", 0, 2);
        assertEquals(2, page.getStorageObjects().size());
        assertEquals(3, page.getTotalRecords());
        assertEquals(1, repo.getStorageObjectByName("same", 2, 2).getStorageObjects().size());
    }

    /**
     * "x" was created at 1 with a 10 ms time to live, so it is expired. With the flag true it is
     * counted (4 active), with false it is not (3). The photo count likewise goes from 2 to 3, and
     * a null type counts every active object.
     */
    @Test
    void findAndCountByState() throws Exception {
        repo.createStorageObject(List.of(obj("a", "a", "type", "photo"), obj("b", "b", "type", "photo"), obj("c", "c"),
                obj("x", "x", "type", "photo").withCreationTimeInMs(1).withTimeToLiveInMs(10)));

        StorageObjectQueryResult page = repo.getStorageObjectByState(State.ACTIVE, 0, 2, true);
        assertEquals(2, page.getStorageObjects().size());
        assertEquals(4, page.getTotalRecords());
        assertEquals(3, repo.getStorageObjectByState(State.ACTIVE, 0, 2, false).getTotalRecords());
        assertEquals(2, repo.getStorageObjectCountByState(State.ACTIVE, "photo", false));
        assertEquals(3, repo.getStorageObjectCountByState(State.ACTIVE, "photo", true));
        assertEquals(4, repo.getStorageObjectCountByState(State.ACTIVE, null, true));

        // The static query builder yields SQL runnable directly over the JDBC operations; for
        // these arguments, over the three unexpired active rows, it returns two ids.
        String sql = DBStorageObjectRepository.getStorageObjectByStateQuery(State.ACTIVE, 2, 1, false);
        assertEquals(2, DBStorageObjectRepository.getInstance().jdbcTemplate.getJdbcOperations().queryForList(sql, String.class).size());
    }

    /**
     * The all-objects listing counts soft-deleted rows too: "c" is deleted but the total is still
     * 3, and the second page at offset 2 holds one object.
     */
    @Test
    void listAllPaged() throws Exception {
        create("a", "b", "c");
        repo.deleteStorageObject("c");

        StorageObjectQueryResult page = repo.getAllStorageObjects(0, 2);
        assertEquals(2, page.getStorageObjects().size());
        assertEquals(3, page.getTotalRecords());
        assertEquals(0, page.getOffset());
        assertEquals(1, repo.getAllStorageObjects(2, 2).getStorageObjects().size());
    }

    /**
     * Object 5 matches name "b" but is soft-deleted, so the OR search finds 1 and 3 (photo) and 2
     * (name b) only, total 3. The AND search leaves 3, and the with-children variant loads its
     * child 4.
     */
    @Test
    void searchByFilterSpec() throws Exception {
        repo.createStorageObject(List.of(obj("1", "a", "type", "photo"), obj("2", "b", "type", "video"), obj("3", "c", "type", "photo"),
                obj("4", "d", "type", "text"), obj("5", "b")));
        relations.createRelation(new StorageObjectRelation("3", "4", null));
        repo.deleteStorageObject("5");

        StorageObjectFilterSpec orSpec = spec(StorageObjectFilterSpec.LogicalOperation.OR,
                new FilterConstraint("metadataProperties.type", ComparisonOperator.EQUALS, "photo"),
                new FilterConstraint("name", ComparisonOperator.EQUALS, "b"));
        StorageObjectQueryResult result = repo.getStorageObject(orSpec);
        assertEquals(3, result.getTotalRecords());
        assertEquals(List.of("1", "2", "3"), sortedIds(result));

        StorageObjectFilterSpec andSpec = spec(StorageObjectFilterSpec.LogicalOperation.AND,
                new FilterConstraint("metadataProperties.type", ComparisonOperator.EQUALS, "photo"),
                new FilterConstraint("id", ComparisonOperator.NOT_EQUALS, "1"));
        assertEquals(List.of("3"), repo.getStorageObjectIds(andSpec));

        StorageObjectQueryResult withChildren = repo.getStorageObjectWithChildren(andSpec);
        StorageObject three = withChildren.getStorageObjects().iterator().next();
        assertEquals("4", three.getChildren().keySet().iterator().next().getId());
    }

    /**
     * Names map as 1->c, 2->a, 3->b, so ascending name order is 2, 3, 1 and descending is 1, 3, 2.
     * Both query variants must keep the same order.
     */
    @Test
    void sortFieldsOrderThePages() throws Exception {
        repo.createStorageObject(List.of(obj("1", "c", "size", 1), obj("2", "a", "size", 2), obj("3", "b", "size", 3)));
        StorageObjectFilterSpec sorted = spec(null, new FilterConstraint("metadataProperties.size", ComparisonOperator.GREATER_THAN, 0));
        sorted.setSortBy(List.of("name"));

        assertEquals(List.of("2", "3", "1"), ids(repo.getStorageObject(sorted)));
        assertEquals(List.of("2", "3", "1"), ids(repo.getStorageObjectWithChildren(sorted)));
        sorted.setSortOrder(StorageObjectFilterSpec.SortOrder.DESC);
        assertEquals(List.of("1", "3", "2"), ids(repo.getStorageObject(sorted)));
        assertEquals(List.of("1", "3", "2"), ids(repo.getStorageObjectWithChildren(sorted)));
        sorted.setSortOrder(StorageObjectFilterSpec.SortOrder.ASC);
        sorted.setLimit(2);
        sorted.setOffset(1);
        // Limit 2 with offset 1 over ascending names skips "2" and returns 3, 1, so paging is
        // applied after sorting.
        assertEquals(List.of("3", "1"), ids(repo.getStorageObject(sorted)));
        assertEquals(List.of("3", "1"), ids(repo.getStorageObjectWithChildren(sorted)));
        sorted.setSortBy(List.of("metadataProperties.size"));
        // Sorting by size 1, 2, 3 gives ids 1, 2, 3, and the same limit and offset keep 2 and 3.
        assertEquals(List.of("2", "3"), ids(repo.getStorageObject(sorted)));
    }

    /**
     * "forever" has no time to live and never expires. "expired2" ends exactly at now - 1000 +
     * 1000 = now and is already treated as expired, so the end is inclusive. "expired1" and
     * "expired3" ended long ago.
     */
    @Test
    void expiryRules() throws Exception {
        long now = System.currentTimeMillis();
        repo.createStorageObject(List.of(obj("forever", "f").withCreationTimeInMs(1), obj("live", "l").withTimeToLiveInMs(3_600_000),
                obj("expired1", "e").withCreationTimeInMs(1).withTimeToLiveInMs(1000),
                obj("expired2", "e").withCreationTimeInMs(now - 1000).withTimeToLiveInMs(1000),
                obj("expired3", "e").withCreationTimeInMs(now - 5000).withTimeToLiveInMs(10)));

        assertNotNull(repo.getStorageObjectById("forever"));
        assertNotNull(repo.getStorageObjectById("live"));
        assertNull(repo.getStorageObjectById("expired2"));
        // Three objects are expired in total; a page size of 2 puts expired1 and expired2 on the
        // first page and expired3 on the second.
        StorageObjectQueryResult page = repo.getExpiredStorageObjects(0, 2);
        assertEquals(3, page.getTotalRecords());
        assertEquals(List.of("expired1", "expired2"), ids(page));
        assertEquals(List.of("expired3"), ids(repo.getExpiredStorageObjects(2, 2)));

        // The static expired query builder yields SQL that returns all three expired ids when run
        // directly.
        String sql = DBStorageObjectRepository.getExpiredStorageObjectsQuery(10, 0);
        assertEquals(3, DBStorageObjectRepository.getInstance().jdbcTemplate.getJdbcOperations().queryForList(sql, String.class).size());
    }

    /**
     * Export includes rows modified at or after 2000, so only "new" is returned, as a map of "id"
     * and the JSON "data" text.
     */
    @Test
    void exportAndImportRows() throws Exception {
        repo.createStorageObject(List.of(obj("old", "old").withLastModifiedTimeInMs(1000), obj("new", "new").withLastModifiedTimeInMs(2000)));

        List<Map<String, String>> rows = repo.getAllStorageObjectContentsFromTime(2000, null);
        assertEquals(1, rows.size());
        assertEquals("new", rows.get(0).get("id"));
        assertTrue(rows.get(0).get("data").contains("\"name\": \"new\""));

        clear();
        create("new");
        // The edits are plain string replaces that rely on the exported JSON writing a space after
        // each colon; if that formatting changed, the replace would silently do nothing.
        Map<String, String> changed = Map.of("id", "new", "data", rows.get(0).get("data").replace("\"name\": \"new\"", "\"name\": \"imported\""));
        Map<String, String> added = Map.of("id", "other", "data", rows.get(0).get("data").replace("\"id\": \"new\"", "\"id\": \"other\""));
        // Persisting updates the existing "new" row and inserts "other". The inserted row takes
        // its last-modified time, 2000, from the JSON rather than the clock.
        repo.persistAllStorageObjectContents(List.of(changed, added));

        assertEquals("imported", repo.getStorageObjectById("new").getName());
        assertEquals(2000, repo.getStorageObjectById("other").getLastModifiedTimeInMs());
    }

    @Test
    void bulkJsonWritesAndTimestamps() throws Exception {
        // Template for raw JSON rows with id, name, state, a time to live of -1, and a
        // last-modified time given in milliseconds.
        String json = "{\"id\":\"%s\",\"name\":\"%s\",\"state\":\"ACTIVE\",\"timeToLiveInMs\":-1,\"lastModifiedTimeInMs\":%d}";
        repo.insertJsonStorageObjects(List.of("a", "b"), List.of(String.format(json, "a", "one", 10), String.format(json, "b", "one", 20)));
        repo.updateJsonStorageObjects(List.of("a"), List.of(String.format(json, "a", "two", 30)));
        // Upsert updates existing "b" and inserts missing "c" in one call.
        repo.upsertJsonStorageObjects(List.of("b", "c"), List.of(String.format(json, "b", "three", 40), String.format(json, "c", "new", 50)));

        assertEquals("two", repo.getStorageObjectById("a").getName());
        assertEquals("three", repo.getStorageObjectById("b").getName());
        assertEquals("new", repo.getStorageObjectById("c").getName());
        // Timestamps come from the JSON written last (a at 30, b at 40), and an unknown id is
        // simply left out of the map.
        assertEquals(Map.of("a", 30L, "b", 40L), repo.getLastModifiedTimestamps(List.of("a", "b", "missing")));
        assertTrue(relations.getChildRelations("c").isEmpty());
        // An id list and JSON list of different sizes are rejected with IllegalArgumentException
        // before anything is written.
        assertThrows(IllegalArgumentException.class, () -> repo.insertJsonStorageObjects(List.of("d"), List.of()));
    }

    @Test
    void persistableDataCarriesChildRelations() throws Exception {
        // The child is attached only in memory; the collection below is built from the parent
        // alone.
        StorageObject parent = obj("p", "parent").withLastModifiedTimeInMs(77);
        parent.addChild(obj("c", "child"), new StorageObjectRelation("p", "c", Map.of("role", "cover")));

        StorageObjectDataCollection data = repo.getPersistableStorageObjectData(Set.of(parent));
        // Only the parent appears in the persistable data, since the child was not in the input
        // set, and its timestamp 77 is taken from the object.
        assertEquals(List.of("p"), data.getStorageObjectIds());
        assertEquals(List.of(77L), data.getLastModifiedTimestamps());
        repo.insertJsonStorageObjects(data.getStorageObjectIds(), data.getStorageObjectJsonStrings());
        create("c");
        // The relation added with addChild is readable once "c" exists, so its properties travel
        // with the parent's persisted data.
        assertEquals(Map.of("role", "cover"), relations.getRelation("p", "c").getRelationshipProperties());
    }

    /**
     * Fixtures: 1 has size 1, tags [red, round] and ok=true; 2 has size 2 and tags [yellow]; 3 has
     * only size 3. Missing properties let each operator show how it treats absent keys.
     */
    @Test
    void eachComparisonOperator() throws Exception {
        repo.createStorageObject(List.of(obj("1", "apple", "size", 1, "tags", List.of("red", "round"), "ok", true),
                obj("2", "banana", "size", 2, "tags", List.of("yellow")), obj("3", "cherry", "size", 3)));

        assertEquals(List.of("2"), search("id", ComparisonOperator.EQUALS, "2"));
        assertEquals(List.of("2"), search("name", ComparisonOperator.EQUALS, "banana"));
        assertEquals(List.of("1"), search("metadataProperties.ok", ComparisonOperator.EQUALS, true));
        assertEquals(List.of("1", "3"), search("name", ComparisonOperator.NOT_EQUALS, "banana"));
        assertEquals(List.of("3"), search("metadataProperties.size", ComparisonOperator.GREATER_THAN, 2));
        assertEquals(List.of("2", "3"), search("metadataProperties.size", ComparisonOperator.GREATER_THAN_EQUALS, 2));
        assertEquals(List.of("1"), search("metadataProperties.size", ComparisonOperator.LESS_THAN, 2));
        // A double bound of 2.0 still matches the integer size 2, so numeric comparison does not
        // depend on the Java number type.
        assertEquals(List.of("1", "2"), search("metadataProperties.size", ComparisonOperator.LESS_THAN_EQUALS, 2.0));
        assertEquals(List.of("2"), search("name", ComparisonOperator.CONTAINS, "nan"));
        // On a list property, CONTAINS with a list matches objects whose list holds the given
        // elements; on a string, it is a substring test.
        assertEquals(List.of("1"), search("metadataProperties.tags", ComparisonOperator.CONTAINS, List.of("red")));
        // Object 3 has name "cherry", so NOT_CONTAINS "nan" keeps it along with "apple".
        assertEquals(List.of("1", "3"), search("name", ComparisonOperator.NOT_CONTAINS, "nan"));
        // IN and NOT_IN take a Set of values.
        assertEquals(List.of("1", "3"), search("id", ComparisonOperator.IN, Set.of("1", "3")));
        assertEquals(List.of("2"), search("name", ComparisonOperator.NOT_IN, Set.of("apple", "cherry")));
        assertEquals(List.of("3"), search("id", ComparisonOperator.NOT_IN, Set.of("1", "2")));
    }

    /**
     * Every invalid spec surfaces as ObjectRepositoryException; the cause tells the kind of fault
     * apart.
     */
    @Test
    void invalidFilterSpecsAreRejected() {
        Throwable ordering = assertThrows(ObjectRepositoryException.class,
                () -> search("metadataProperties.size", ComparisonOperator.GREATER_THAN, "2")).getCause();
        assertInstanceOf(ObjectRepositoryException.class, ordering);
        // IN given a List instead of a Set is rejected the same way.
        Throwable in = assertThrows(ObjectRepositoryException.class, () -> search("id", ComparisonOperator.IN, List.of("1"))).getCause();
        assertInstanceOf(ObjectRepositoryException.class, in);
        // Two constraints with no logical operation are ambiguous and are rejected with an
        // IllegalArgumentException cause.
        Throwable noOp = assertThrows(ObjectRepositoryException.class, () -> repo.getStorageObject(
                spec(null, new FilterConstraint("id", ComparisonOperator.EQUALS, "1"), new FilterConstraint("id", ComparisonOperator.EQUALS, "2"))))
                .getCause();
        assertInstanceOf(IllegalArgumentException.class, noOp);
        // An unknown top-level property and a bare "metadataProperties" with no key are both
        // rejected as illegal arguments.
        assertInstanceOf(IllegalArgumentException.class,
                assertThrows(ObjectRepositoryException.class, () -> search("colour", ComparisonOperator.EQUALS, "red")).getCause());
        assertInstanceOf(IllegalArgumentException.class,
                assertThrows(ObjectRepositoryException.class, () -> search("metadataProperties", ComparisonOperator.EQUALS, "red")).getCause());
    }

    /**
     * 1001 objects exceed the 1000-row cap, so the cap can be seen. A null, zero or negative limit
     * falls back to 100 and is written back into the spec.
     */
    @Test
    void limitAndOffsetAreNormalized() throws Exception {
        List<String> ids = new ArrayList<>();
        List<String> json = new ArrayList<>();
        for (int i = 0; i < 1001; i++) {
            ids.add("o" + i);
            json.add("{\"id\":\"o" + i + "\",\"name\":\"n\",\"state\":\"ACTIVE\",\"timeToLiveInMs\":-1}");
        }
        repo.insertJsonStorageObjects(ids, json);
        StorageObjectFilterSpec spec = spec(null, new FilterConstraint("name", ComparisonOperator.EQUALS, "n"));

        for (Integer limit : new Integer[] { null, 0, -5 }) {
            spec.setLimit(limit);
            assertEquals(100, repo.getStorageObject(spec).getStorageObjects().size());
            assertEquals(100, spec.getLimit());
        }
        spec.setLimit(5000);
        spec.setOffset(-3);
        StorageObjectQueryResult page = repo.getStorageObject(spec);
        // A limit of 5000 is cut to 1000 rows while the total still reports 1001, and a negative
        // offset is reset to 0.
        assertEquals(1000, page.getStorageObjects().size());
        assertEquals(1001, page.getTotalRecords());
        assertEquals(0, page.getOffset());
        spec.setOffset(null);
        assertEquals(0, repo.getStorageObject(spec).getOffset());
        // The same rules hold for the positional paging methods: offset -1 with limit 5000 gives
        // 1000 rows, and null limit and offset give 100.
        assertEquals(1000, repo.getAllStorageObjects(-1, 5000).getStorageObjects().size());
        assertEquals(100, repo.getStorageObjectByName("n", null, null).getStorageObjects().size());
    }
}
