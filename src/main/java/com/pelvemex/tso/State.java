/*
 * Two lifecycle states; DELETED marks objects and relations that were soft-deleted.
 */
package com.pelvemex.tso;

/**
 * State of a storage object or relation. The constant name is written into SQL and JSON and read
 * back with State.valueOf.
 *
 */
public enum State {
    ACTIVE,
    DELETED
}
