/*
 * Runs the relation repository against the live database, borrowing the shared repositories and
 * the create and clear helpers from DBStorageObjectRepositoryTest, and empties the table before
 * every test. The tests show that relations are stored inside the source object's JSON. A plain
 * delete is soft, and getRelation then returns null, while getChildRelations and
 * getDeletedRelations still list the relation. A delete with true removes it. Bad ids throw
 * IllegalArgumentException, while missing objects or relations throw ObjectRepositoryException.
 */
package com.pelvemex.repository.impl;

import static com.pelvemex.repository.impl.DBStorageObjectRepositoryTest.create;
import static com.pelvemex.repository.impl.DBStorageObjectRepositoryTest.relations;
import static com.pelvemex.repository.impl.DBStorageObjectRepositoryTest.repo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvemex.exception.ObjectRepositoryException;
import com.pelvemex.oms.StorageObjectDataCollection;
import com.pelvemex.tso.State;
import com.pelvemex.tso.StorageObjectRelation;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBStorageObjRelationRepositoryTest {
    @BeforeEach
    void emptyTable() {
        // Each test creates its own objects, so leftover rows would break the exact set and list
        // comparisons.
        DBStorageObjectRepositoryTest.clear();
    }

    static StorageObjectRelation relation(String source, String destination) {
        // The role value names the pair, so stored properties show which call wrote them; equality
        // uses only the ids, so a fresh relation(...) matches a stored one.
        return new StorageObjectRelation(source, destination, Map.of("role", source + "-" + destination));
    }

    @Test
    void createStoresRelationsInTheParent() throws Exception {
        create("p", "c1", "c2", "q");
        StorageObjectRelation single = relation("p", "c1").withLastModifiedTimeInMs(555);
        relations.createRelation(single);
        // A relation's last-modified time of 555 becomes the parent object's last-modified time,
        // which shows the relation is written into the parent's JSON.
        assertEquals(555, repo.getStorageObjectById("p").getLastModifiedTimeInMs());
        // One list call can span several parents, here p and q.
        relations.createRelation(List.of(relation("p", "c2"), relation("q", "c1")));

        // Set.copyOf because this assertion does not depend on the order of the list.
        assertEquals(Set.of(relation("p", "c1"), relation("p", "c2")), Set.copyOf(relations.getChildRelations("p")));
        assertEquals(Map.of("role", "q-c1"), relations.getRelation("q", "c1").getRelationshipProperties());
    }

    @Test
    void updateChangesStateAndProperties() throws Exception {
        create("p", "c1", "c2");
        relations.createRelation(List.of(relation("p", "c1"), relation("p", "c2")));

        relations.updateRelation(new StorageObjectRelation("p", "c1", Map.of("role", "changed")));
        // Updating to DELETED acts as a soft delete; a null property map is allowed here.
        relations.updateRelation(List.of(new StorageObjectRelation("p", "c2", null).withState(State.DELETED)));

        assertEquals(Map.of("role", "changed"), relations.getRelation("p", "c1").getRelationshipProperties());
        assertNull(relations.getRelation("p", "c2"));
    }

    @Test
    void softAndPermanentDelete() throws Exception {
        create("p", "c1", "c2", "c3", "c4");
        relations.createRelation(List.of(relation("p", "c1"), relation("p", "c2"), relation("p", "c3"), relation("p", "c4")));

        relations.deleteRelation(relation("p", "c1"));
        relations.deleteRelation(List.of(relation("p", "c2")));
        // The true flag deletes permanently, so c3 and c4 leave the child list, while the
        // soft-deleted c1 and c2 stay in it in creation order.
        relations.deleteRelation(relation("p", "c3"), true);
        relations.deleteRelation(List.of(relation("p", "c4")), true);

        assertEquals(List.of(relation("p", "c1"), relation("p", "c2")), List.copyOf(relations.getChildRelations("p")));
        assertEquals(Set.of(relation("p", "c1"), relation("p", "c2")), relations.getDeletedRelations());
        // A soft-deleted relation is still in getChildRelations, but getRelation returns null for
        // it.
        assertNull(relations.getRelation("p", "c1"));
    }

    @Test
    void getRelationSkipsDeletedOnes() throws Exception {
        create("p", "c");
        relations.createRelation(relation("p", "c"));
        relations.deleteRelation(relation("p", "c"));
        assertNull(relations.getRelation("p", "c"));

        // Creating a soft-deleted pair again makes it ACTIVE with the new properties.
        relations.createRelation(new StorageObjectRelation("p", "c", Map.of("again", true)));
        StorageObjectRelation live = relations.getRelation("p", "c");
        assertEquals(State.ACTIVE, live.getState());
        assertEquals(Map.of("again", true), live.getRelationshipProperties());
        // Both objects exist but no relation runs from c to p, so the result is null rather than
        // an exception.
        assertNull(relations.getRelation("c", "p"));
    }

    @Test
    void childAndParentRelations() throws Exception {
        create("p1", "p2", "c", "other");
        relations.createRelation(List.of(relation("p1", "c"), relation("p2", "c"), relation("p1", "other")));

        assertEquals(Set.of(relation("p1", "c"), relation("p1", "other")), Set.copyOf(relations.getChildRelations("p1")));
        // getParentRelations finds relations by destination across different source objects and
        // returns a Set.
        assertEquals(Set.of(relation("p1", "c"), relation("p2", "c")), relations.getParentRelations("c"));
        // An unknown source id gives an empty list here, while getRelation with an unknown source
        // throws.
        assertTrue(relations.getChildRelations("missing").isEmpty());
        assertTrue(relations.getParentRelations("p1").isEmpty());
    }

    @Test
    void deletedRelationsAcrossParents() throws Exception {
        create("p1", "p2", "c");
        relations.createRelation(List.of(relation("p1", "c"), relation("p2", "c")));
        relations.deleteRelation(relation("p2", "c"));

        assertEquals(Set.of(relation("p2", "c")), relations.getDeletedRelations());
        // The returned relation carries its DELETED state, even though equality ignores the state.
        assertEquals(State.DELETED, relations.getDeletedRelations().iterator().next().getState());
    }

    @Test
    void preparedDataIsNotSaved() throws Exception {
        create("p", "c1", "c2");
        relations.createRelation(relation("p", "c1"));

        // Builds the parent's new JSON without saving it; the ids name the parent p, not the
        // relation.
        StorageObjectDataCollection creation = relations.getStorageObjRelationDataForCreation(List.of(relation("p", "c2")));
        assertEquals(List.of("p"), creation.getStorageObjectIds());
        assertTrue(creation.getStorageObjectJsonStrings().get(0).contains("\"destinationObjId\":\"c2\""));
        StorageObjectDataCollection deletion = relations.getStorageObjRelationDataForDeletion(List.of(relation("p", "c1")));
        assertTrue(deletion.getStorageObjectJsonStrings().get(0).contains("\"state\":\"DELETED\""));
        // After both preparations the stored relations are unchanged: still only c1, and still
        // ACTIVE.
        assertEquals(List.of(relation("p", "c1")), List.copyOf(relations.getChildRelations("p")));
        assertEquals(State.ACTIVE, relations.getRelation("p", "c1").getState());

        // Writing the prepared JSON through the object repository is what saves the relation,
        // which raises p's child count to 2.
        repo.updateJsonStorageObjects(creation.getStorageObjectIds(), creation.getStorageObjectJsonStrings());
        assertEquals(2, relations.getChildRelations("p").size());
    }

    @Test
    void relationErrors() throws Exception {
        create("p", "c");
        relations.createRelation(relation("p", "c"));

        // Blank, empty and null ids fail with IllegalArgumentException before any lookup.
        assertThrows(IllegalArgumentException.class, () -> relations.createRelation(relation("p", " ")));
        assertThrows(IllegalArgumentException.class, () -> relations.deleteRelation(List.of(relation("", "c"))));
        assertThrows(IllegalArgumentException.class, () -> relations.getRelation("p", null));
        assertThrows(ObjectRepositoryException.class, () -> relations.createRelation(relation("missing", "c")));
        // c to p alone would be valid, but the second item's missing destination fails the whole
        // call.
        assertThrows(ObjectRepositoryException.class, () -> relations.createRelation(List.of(relation("c", "p"), relation("p", "missing"))));
        assertThrows(ObjectRepositoryException.class, () -> relations.updateRelation(relation("p", "missing")));
        // Updating or deleting a single pair that was never created throws, unlike the list delete
        // below.
        assertThrows(ObjectRepositoryException.class, () -> relations.updateRelation(relation("c", "p")));
        assertThrows(ObjectRepositoryException.class, () -> relations.deleteRelation(relation("c", "p")));
        assertThrows(ObjectRepositoryException.class, () -> relations.getRelation("missing", "c"));
        assertThrows(ObjectRepositoryException.class, () -> relations.getStorageObjRelationDataForDeletion(List.of(relation("p", "missing"))));
        // nothing of a failed list create was saved
        assertTrue(relations.getChildRelations("c").isEmpty());

        // A list delete with a missing source does not throw and still soft-deletes the valid p to
        // c relation.
        relations.deleteRelation(List.of(relation("missing", "c"), relation("p", "c")));
        assertNull(relations.getRelation("p", "c"));
    }
}
