/*
 * Holds a storage object search as a mutable bean whose fields all start null until a setter runs.
 * One LogicalOperation joins every constraint, so constraints [a, b, c] with AND mean a AND b AND
 * c. One SortOrder applies to every name in sortBy.
 */
package com.pelvemex.oms;

import java.util.List;

/**
 * Search specification for storage objects: the filter constraints and the logical operation that
 * joins them, the page (limit and offset) and the sort fields with their order.
 *
 */
public class StorageObjectFilterSpec {

    /**
     * The name is written into the SQL between two constraints.
     */
    public enum LogicalOperation {
        AND,
        OR
    }

    /**
     * The name is written into the SQL after each sort field.
     */
    public enum SortOrder {
        ASC,
        DESC
    }

    private List<FilterConstraint> filterConstraints;
    private LogicalOperation logicalOp;
    /**
     * Boxed Integer, so null means no limit was given, unlike 0.
     */
    private Integer limit;
    private Integer offset;
    /**
     * Names of the fields to sort by, in priority order.
     */
    private List<String> sortBy;
    private SortOrder sortOrder;

    public List<FilterConstraint> getFilterConstraints() {
        return filterConstraints;
    }

    public void setFilterConstraints(List<FilterConstraint> filterConstraints) {
        this.filterConstraints = filterConstraints;
    }

    public LogicalOperation getLogicalOp() {
        return logicalOp;
    }

    public void setLogicalOp(LogicalOperation logicalOp) {
        this.logicalOp = logicalOp;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public List<String> getSortBy() {
        return sortBy;
    }

    public void setSortBy(List<String> sortBy) {
        this.sortBy = sortBy;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }
}
