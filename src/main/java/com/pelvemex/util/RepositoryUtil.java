/*
 * Turns property filter inputs into pieces of Postgres SQL and into values to bind to prepared
 * statements, and provides a Gson builder set up for StorageObjectRelation. The static block
 * registers a custom serializer and deserializer on one builder, and getGsonBuilder hands out that
 * same instance. getJsonOperator picks the JSON path operator, getComparisonString turns a
 * ComparisonOperator into SQL comparison text after checking the value's type, and
 * convertValueObject shapes the value to bind. The last two agree only when given the same
 * operator and value: CONTAINS on a String yields LIKE in one and a %-wrapped value in the other.
 */
package com.pelvemex.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.pelvemex.exception.ObjectRepositoryException;
import com.pelvemex.oms.FilterConstraint.ComparisonOperator;
import com.pelvemex.tso.State;
import com.pelvemex.tso.StorageObjectRelation;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.postgresql.util.PGobject;
import org.springframework.util.ClassUtils;

/**
 * Utility class for repositories
 *
 */
public class RepositoryUtil {
    private static final Logger logger = Logger.getLogger(RepositoryUtil.class);
    
    /**
     * enableComplexMapKeySerialization writes maps whose keys are not strings or primitives as
     * arrays of key/value pairs rather than by each key's toString. getGsonBuilder returns this
     * very instance, so any adapter a caller registers on it affects every later create() call.
     */
    private static GsonBuilder gsonBuilder = new GsonBuilder().enableComplexMapKeySerialization();
    
    static {
        // A type hierarchy adapter, so subclasses of StorageObjectRelation are also written by
        // this serializer.
        gsonBuilder.registerTypeHierarchyAdapter(StorageObjectRelation.class, new JsonSerializer<StorageObjectRelation>() {
        
            @Override
            public JsonElement serialize(StorageObjectRelation src, Type typeOfSrc, JsonSerializationContext context) {
                JsonObject object = new JsonObject();
                object.addProperty("sourceObjId", src.getSourceObjId());
                object.addProperty("destinationObjId", src.getDestinationObjId());
                object.addProperty("creationTimeInMs", src.getCreationTimeInMs());
                object.addProperty("lastModifiedTimeInMs", src.getLastModifiedTimeInMs());
                // The deserializer reads this text back with State.valueOf, so it must be a name
                // that valueOf accepts. A null state fails here with a NullPointerException.
                object.addProperty("state", src.getState().toString());
                object.addProperty("version", src.getVersion());
                // The properties are stored as a JSON string holding a nested document, not as a
                // nested object. They are written with a plain Gson, so the complex-key setting of
                // the shared builder does not apply inside them.
                object.addProperty("relationshipProperties", new Gson().toJson(src.getRelationshipProperties()));
        
                return object;
            }
        });
        
        gsonBuilder.registerTypeHierarchyAdapter(StorageObjectRelation.class, new JsonDeserializer<StorageObjectRelation>() {
        
            @Override
            public StorageObjectRelation deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
                // Each field below is read as get(...).getAs...(). A missing key makes get return
                // null, and the call then throws a NullPointerException.
                JsonObject object = jsonElement.getAsJsonObject();
                StorageObjectRelation relation = null;

                if (object != null) {
                    String sourceObjId = object.get("sourceObjId").getAsString();
                    String destinationObjId = object.get("destinationObjId").getAsString();
                    long creationTime = object.get("creationTimeInMs").getAsLong();
                    long lastModifiedTime = object.get("lastModifiedTimeInMs").getAsLong();
                    String state = object.get("state").getAsString();
                    long version = object.get("version").getAsLong();

                    Type typeOfMap = new TypeToken<Map<String, Object>>() {}.getType();
                    Map<String, Object> relationshipProperties = null;
                    JsonElement relationshipElement = object.get("relationshipProperties");
                    // Properties may be stored as a JSON object or as a JSON string
                    if (relationshipElement.isJsonObject()) {
                        // The object form is converted directly. Gson turns untyped JSON numbers
                        // in a Map<String, Object> into Double, so an int property comes back as,
                        // for example, 3.0.
                        relationshipProperties = new Gson().fromJson(relationshipElement.getAsJsonObject(), typeOfMap);
                    } else if (relationshipElement.isJsonPrimitive()) {
                        // The string form is what the serializer writes: the primitive's text is
                        // parsed again as JSON. A JSON null or an array leaves
                        // relationshipProperties null.
                        relationshipProperties = new Gson().fromJson(relationshipElement.getAsString(), typeOfMap);
                    }

                    // The constructor takes only the ids and properties, so the chained with-calls
                    // restore the state, version and both timestamps.
                    relation = new StorageObjectRelation(sourceObjId, destinationObjId, relationshipProperties).withState(State.valueOf(state)).withVersion(version).withCreationInMs(creationTime).withLastModifiedTimeInMs(lastModifiedTime);
                }
                return relation;
            }
        });
    }

    /**
     * Get GSON builder for serialization and de-serialization
     * @return GSON builder
     */
    public static GsonBuilder getGsonBuilder() {
        // Returns the shared builder itself, not a copy.
        return gsonBuilder;
    }
    
    /**
     * Get the Postgres JSON operator based on class of given property value object
     * @param propertyValue The property value object
     * @return The operator to retrieve the appropriate type from JSON
     */
    public static String getJsonOperator(Object propertyValue) {
        // #> yields jsonb at the path, and #>> yields text. Integer 5 is a wrapper and gets " #>>
        // ", while a Map gets " #> ". BigDecimal is not a primitive wrapper, so it also gets " #>
        // ". A null value fails at getClass().
        String jsonOperator = " #> ";
        if (propertyValue.getClass() == String.class || ClassUtils.isPrimitiveOrWrapper(propertyValue.getClass())) {
            jsonOperator = " #>> ";
        }

        return jsonOperator;
    }

    /**
     * Get the Postgres comparison string for the given comparison operator
     * @param comparisonOperator The comparison operator
     * @param propertyValue The property value to compare
     * @return The comparison string
     */
    public static String getComparisonString(ComparisonOperator comparisonOperator, Object propertyValue) throws ObjectRepositoryException {
        // A null operator is an argument error, while a value of the wrong type for a valid
        // operator is reported as ObjectRepositoryException.
        if (comparisonOperator == null) {
            throw new IllegalArgumentException("Comparison operator cannot be null");
        }

        String comparisonStr = null;
        switch (comparisonOperator) {
            case EQUALS:
                comparisonStr = " = ";
                break;
            case NOT_EQUALS:
                comparisonStr = " != ";
                break;
            // Ordering operators accept only Number values. For example, GREATER_THAN with the
            // String "10" throws.
            case GREATER_THAN:
                if (propertyValue instanceof Number) {
                    comparisonStr = " > ";
                } else {
                    throw new ObjectRepositoryException("Comparison operator " + comparisonOperator.toString() + " is not supported for non-numeric values");
                }
                break;
            case GREATER_THAN_EQUALS:
                if (propertyValue instanceof Number) {
                    comparisonStr = " >= ";
                } else {
                    throw new ObjectRepositoryException("Comparison operator " + comparisonOperator.toString() + " is not supported for non-numeric values");
                }
                break;
            case LESS_THAN:
                if (propertyValue instanceof Number) {
                    comparisonStr = " < ";
                } else {
                throw new ObjectRepositoryException("Comparison operator " + comparisonOperator.toString() + " is not supported for non-numeric values");
                }
                break;
            case LESS_THAN_EQUALS:
                if (propertyValue instanceof Number) {
                    comparisonStr = " <= ";
                } else {
                    throw new ObjectRepositoryException("Comparison operator " + comparisonOperator.toString() + " is not supported for non-numeric values");
                }
                break;
            case CONTAINS:
                // For Strings, do a pattern match. Otherwise use JSON containment
                if (propertyValue instanceof String) {
                    comparisonStr = " LIKE ";
                } else {
                    // @> is jsonb containment. It matches the jsonb PGobject that
                    // convertValueObject builds for values that are not Numbers, Strings, Booleans
                    // or Sets used with IN or NOT IN.
                    comparisonStr = " @> ";
                }
                break;
            case NOT_CONTAINS:
                if (propertyValue instanceof String) {
                    comparisonStr = " NOT LIKE ";
                } else {
                    throw new ObjectRepositoryException("Comparison operator " + comparisonOperator.toString() + " is not supported for non-String values");
                }
                break;
            case IN:
                // convertValueObject returns the Set unchanged for IN and NOT IN, so the caller
                // must expand it into the IN list.
                if (propertyValue instanceof Set) {
                    comparisonStr = " IN ";
                } else {
                    throw new ObjectRepositoryException("Comparison operator " + comparisonOperator.toString() + " requires a Set to be passed as the property value");
                }
                break;
            case NOT_IN:
                if (propertyValue instanceof Set) {
                    comparisonStr = " NOT IN ";
                } else {
                    throw new ObjectRepositoryException("Comparison operator " + comparisonOperator.toString() + " requires a Set to be passed as the property value");
                }
                break;
            // Any operator not listed leaves comparisonStr null, and null is returned.
            default:
                break;
        }

        return comparisonStr;
    }

    /**
     * Convert the property value object to appropriate type.
     * Numbers, and Sets for IN / NOT IN, are returned as is; a boolean or string is returned as a String value,
     * otherwise a JSON object
     * @param propertyValue The property value
     * @return The appropriate Java object to be set in the prepared statement
     * @throws SQLException
     */
    public static Object convertValueObject(Object propertyValue, ComparisonOperator comparisonOp) throws SQLException {
        // Unlike getJsonOperator, a null value is rejected here with an explicit message.
        if (propertyValue == null) {
            throw new IllegalArgumentException("Property value cannot be null");
        }

        // Numbers are returned unchanged for every operator, so the driver binds them with their
        // own numeric type.
        if (propertyValue instanceof Number) {
            logger.debug("convertObject: Property value is a Number, returning as is");
            return propertyValue;
        }

        if (propertyValue instanceof String) {
            logger.debug("convertObject: Property value is a String");
            // For contains and not contains, we always want pattern match
            if (comparisonOp.equals(ComparisonOperator.CONTAINS) || comparisonOp.equals(ComparisonOperator.NOT_CONTAINS)) {
               propertyValue = "%" + propertyValue + "%";
            }
            
            return propertyValue;
        }
        
        if (propertyValue instanceof Boolean) {
            logger.debug("convertObject: Property value is a Boolean, converting to string  = " + propertyValue.toString());
            // A Boolean becomes "true" or "false", which can then be compared with the text that
            // the #>> operator yields.
            return propertyValue.toString();
        }

        // A Set used with any other operator falls through to the JSON path and is bound as a
        // jsonb array.
        if (propertyValue instanceof Set && (comparisonOp.equals(ComparisonOperator.IN) || comparisonOp.equals(ComparisonOperator.NOT_IN))) {
            logger.debug("convertObject: Property value is a Set for comparison operator " + comparisonOp);
            return propertyValue;
        }

        // Create a new gson builder to handle maps with non-string or non-primitive keys
        GsonBuilder gsonBuilder = new GsonBuilder().enableComplexMapKeySerialization();
        // A fresh builder is used, so the StorageObjectRelation adapters registered on the shared
        // builder do not apply to this value.
        String jsonPropertyValue = gsonBuilder.create().toJson(propertyValue);
        logger.debug("convertValueObject: JSON of property value = " + jsonPropertyValue);
        PGobject jsonObject = new PGobject();
        // Setting the type to jsonb makes the driver send the value as jsonb, so it can be used
        // with = or @> against jsonb columns.
        jsonObject.setType("jsonb");
        jsonObject.setValue(jsonPropertyValue);

        return jsonObject;
    }
}
