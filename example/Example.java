// Example use of the storage object repositories against the database in database.properties.
// Run it as the README says: java -cp "target/classes:$(cat target/classpath.txt)" example/Example.java
import com.pelvemex.oms.FilterConstraint;
import com.pelvemex.oms.StorageObjectFilterSpec;
import com.pelvemex.oms.StorageObjectQueryResult;
import com.pelvemex.repository.StorageObjRelationRepository;
import com.pelvemex.repository.StorageObjectRepository;
import com.pelvemex.repository.impl.DBStorageObjRelationRepository;
import com.pelvemex.repository.impl.DBStorageObjectRepository;
import com.pelvemex.tso.FileStorageObject;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.tso.StorageObjectRelation;

import java.util.List;
import java.util.Map;

/**
 * Runs one create, relate, read, search and soft-delete pass against the configured database and
 * prints each result.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        StorageObjectRepository objects = DBStorageObjectRepository.getInstance();
        StorageObjRelationRepository relations = DBStorageObjRelationRepository.getInstance();
        // The millisecond clock makes the ids unique per run, and the same value is stored as
        // metadata so the search matches only this run's objects.
        String run = Long.toString(System.currentTimeMillis());

        StorageObject parent = new StorageObject().withId("album-" + run).withName("Holiday album")
                .withMetadataProperties(Map.of("type", "album", "run", run));
        FileStorageObject child = new FileStorageObject().withPath("/photos/beach.jpg").withRelativePath("beach.jpg")
                .withContainerPath("/photos").withExistsInFs(true).withSize(2048);
        // withId returns StorageObject, so the base fields are set in a separate statement to keep
        // child typed as FileStorageObject.
        child.withId("photo-" + run).withName("beach.jpg").withMetadataProperties(Map.of("type", "photo", "run", run));
        // Both objects are saved before the relation, because creating a relation fails when
        // either end is missing.
        objects.createStorageObject(List.of(parent, child));
        System.out.println("created: " + parent.getId() + ", " + child.getId());

        relations.createRelation(new StorageObjectRelation(parent.getId(), child.getId(), Map.of("role", "cover")));
        System.out.println("related: " + relations.getChildRelations(parent.getId()).size() + " child relation(s) of " + parent.getId());

        StorageObject read = objects.getStorageObjectById(parent.getId());
        System.out.println("read: " + describe(read));
        // Prints each child that the repository attached to the read parent, together with the
        // properties of its relation.
        for (Map.Entry<StorageObject, StorageObjectRelation> entry : read.getChildren().entrySet()) {
            System.out.println("  child: " + describe(entry.getKey()) + " relation " + entry.getValue().getRelationshipProperties());
        }

        StorageObjectFilterSpec filterSpec = new StorageObjectFilterSpec();
        // Two constraints joined by AND: the run value keeps earlier runs out, and type = photo
        // keeps the album out, so the one expected hit is the photo.
        filterSpec.setFilterConstraints(List.of(new FilterConstraint("metadataProperties.run", FilterConstraint.ComparisonOperator.EQUALS, run),
                new FilterConstraint("metadataProperties.type", FilterConstraint.ComparisonOperator.EQUALS, "photo")));
        filterSpec.setLogicalOp(StorageObjectFilterSpec.LogicalOperation.AND);
        StorageObjectQueryResult found = objects.getStorageObject(filterSpec);
        System.out.println("search metadataProperties.type = photo: " + found.getTotalRecords() + " hit(s)");
        for (StorageObject hit : found.getStorageObjects()) {
            System.out.println("  hit: " + describe(hit));
        }

        // A soft delete; the line below prints what a lookup by id gives afterwards and how many
        // children the parent still reports.
        objects.deleteStorageObject(child.getId());
        System.out.println("soft-deleted " + child.getId() + "; read by id now gives " + objects.getStorageObjectById(child.getId())
                + ", parent has " + objects.getStorageObjectById(parent.getId()).getChildren().size() + " live child(ren)");
    }

    private static String describe(StorageObject obj) {
        String text = obj.getId() + " '" + obj.getName() + "' " + obj.getState() + " " + obj.getMetadataProperties();
        // Only file objects have a path and size to print; a plain object prints its base fields
        // alone.
        if (obj instanceof FileStorageObject) {
            FileStorageObject file = (FileStorageObject) obj;
            text += " file " + file.getPath() + " (" + file.getSizeInBytes() + " bytes)";
        }
        return text;
    }
}
