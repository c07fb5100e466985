/*
 * Holds one search condition: which property to test, how to compare it and the value to compare
 * with. The fields are set only in the constructor and there are no setters, so a constraint
 * cannot change after it is built.
 */
package com.pelvemex.oms;

/**
 * One condition of a storage object search: a property name (id, name or
 * metadataProperties.key), a comparison operator and the value to compare with.
 *
 */
public class FilterConstraint {

    public enum ComparisonOperator {
        EQUALS,
        NOT_EQUALS,
        GREATER_THAN,
        GREATER_THAN_EQUALS,
        LESS_THAN,
        LESS_THAN_EQUALS,
        CONTAINS,
        NOT_CONTAINS,
        IN,
        NOT_IN
    }

    private String propertyName;
    private ComparisonOperator comparisonOp;
    /**
     * Typed as Object, so the value can be a string, a number or any other object.
     */
    private Object propertyValue;

    public FilterConstraint(String propertyName, ComparisonOperator comparisonOp, Object propertyValue) {
        this.propertyName = propertyName;
        this.comparisonOp = comparisonOp;
        this.propertyValue = propertyValue;
    }

    public String getPropertyname() {
        return propertyName;
    }

    public ComparisonOperator getComparisonOp() {
        return comparisonOp;
    }

    public Object getPropertyValue() {
        return propertyValue;
    }
}
