/*
 * Checks StorageObjectAdapter conversions between domain objects, PersistenceStorageObject and the
 * stored JSON. The first test gives every field a non-default value and round-trips it, so any
 * field the adapter drops or mixes up fails an assertion. It also covers the data collection built
 * for the repository and the relations embedded in it. The second test covers a directory, whose
 * size is left out of storage, and a stored relation JSON read with the repository's Gson.
 */
package com.pelvemex.persistence.tso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvemex.oms.StorageObjectDataCollection;
import com.pelvemex.tso.FileStorageObject;
import com.pelvemex.tso.State;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.tso.StorageObjectRelation;
import com.pelvemex.util.RepositoryUtil;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StorageObjectAdapterTest {
    final StorageObjectAdapter adapter = StorageObjectAdapter.getInstance();

    @Test
    void convertsToAndFromStoredJson() {
        FileStorageObject file = new FileStorageObject().withPath("/a/b.txt").withRelativePath("b.txt").withContainerPath("/a")
                .withExistsInFs(true).withSize(12);
        // Each base field gets a distinct value (DELETED, 3, 5, 6, 7) so that swapped or defaulted
        // fields are caught.
        file.withId("f").withName("b.txt").withState(State.DELETED).withVersion(3).withCreationTimeInMs(5).withLastModifiedTimeInMs(6)
                .withTimeToLiveInMs(7).withMetadataProperties(Map.of("k", "v"));
        StorageObject plain = new StorageObject().withId("p").withName("plain");

        String json = adapter.toStorageObjectJson(file);
        // Converts two JSON strings in one call; the result keeps their order.
        List<StorageObject> back = adapter.toStorageObjectFromJson(List.of(json, adapter.toStorageObjectJson(plain)));
        // The stored file fields alone bring the object back as a FileStorageObject, and
        // assertInstanceOf returns it cast.
        FileStorageObject fileBack = assertInstanceOf(FileStorageObject.class, back.get(0));
        assertEquals(List.of("/a/b.txt", "b.txt", "/a", 12L), List.of(fileBack.getPath(), fileBack.getRelativePath(), fileBack.getContainerPath(),
                fileBack.getSizeInBytes()));
        assertTrue(fileBack.isExistsInFs());
        assertFalse(fileBack.isDirectory());
        assertEquals(List.of("f", "b.txt", State.DELETED, 3L, 5L, 6L, 7L, Map.of("k", "v")), List.of(fileBack.getId(), fileBack.getName(),
                fileBack.getState(), fileBack.getVersion(), fileBack.getCreationTimeInMs(), fileBack.getLastModifiedTimeInMs(),
                fileBack.getTimeToLiveInMs(), fileBack.getMetadataProperties()));
        assertFalse(back.get(1).isPhysicalStorageObject());
        // plain never set a time to live, so -1 is the StorageObject default, and it survives the
        // round trip.
        assertEquals(-1, back.get(1).getTimeToLiveInMs());
        assertEquals("", adapter.toStorageObjectJson(null));

        PersistenceStorageObject persisted = adapter.fromStorageObject(file);
        // toStorageObject rebuilds the subtype from a PersistenceStorageObject just as the JSON
        // path does.
        assertEquals("/a/b.txt", ((FileStorageObject) adapter.toStorageObject(persisted)).getPath());

        plain.addChild(new StorageObject().withId("c"), new StorageObjectRelation("p", "c", Map.of("role", "cover")).withVersion(2));
        PersistenceStorageObject withRelations = adapter.fromStorageObjectWithRelations(plain);
        // Only the WithRelations variant copies the children's relations; plain conversion leaves
        // the list empty.
        assertTrue(adapter.fromStorageObject(plain).getChildRelations().isEmpty());
        StorageObjectDataCollection data = adapter.toStorageObjectDataCollection(List.of(withRelations, persisted));
        assertEquals(List.of("p", "f"), data.getStorageObjectIds());
        // Timestamps follow input order: plain never set a last-modified time, so it reads 0, and
        // the file reads 6.
        assertEquals(List.of(0L, 6L), data.getLastModifiedTimestamps());
        // Parses the stored JSON with the repository's own Gson settings to check that the
        // embedded relation keeps its ids, version and properties.
        PersistenceStorageObject read = RepositoryUtil.getGsonBuilder().create().fromJson(data.getStorageObjectJsonStrings().get(0),
                PersistenceStorageObject.class);
        StorageObjectRelation relation = read.getChildRelations().get(0);
        assertEquals(List.of("p", "c", 2L), List.of(relation.getSourceObjId(), relation.getDestinationObjId(), relation.getVersion()));
        assertEquals(Map.of("role", "cover"), relation.getRelationshipProperties());
        // An empty list is rejected with IllegalArgumentException rather than giving an empty
        // collection.
        assertThrows(IllegalArgumentException.class, () -> adapter.toStorageObjectDataCollection(List.of()));
    }

    @Test
    void directoryHasNoSizeAndRelationPropertiesReadAsObject() {
        // The size 4096 is set on purpose, to show that it is still dropped for a directory.
        FileStorageObject dir = new FileStorageObject().withPath("/a").withIsDirectory(true).withSize(4096);
        dir.withId("d");

        String json = adapter.toStorageObjectJson(dir);
        assertFalse(json.contains("sizeInBytes"));
        FileStorageObject back = (FileStorageObject) adapter.toStorageObjectFromJson(List.of(json)).get(0);
        assertTrue(back.isDirectory());
        // With no stored size, the primitive field of FileStorageObject reads 0.
        assertEquals(0, back.getSizeInBytes());

        // The relationshipProperties JSON object must be read back as a Map and the state string
        // as the enum constant.
        StorageObjectRelation stored = RepositoryUtil.getGsonBuilder().create().fromJson("{\"sourceObjId\":\"s\",\"destinationObjId\":\"d\","
                + "\"creationTimeInMs\":1,\"lastModifiedTimeInMs\":2,\"state\":\"DELETED\",\"version\":0,\"relationshipProperties\":{\"a\":\"b\"}}",
                StorageObjectRelation.class);
        assertEquals(State.DELETED, stored.getState());
        assertEquals(Map.of("a", "b"), stored.getRelationshipProperties());
    }
}
