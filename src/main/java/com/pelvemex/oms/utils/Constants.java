package com.pelvemex.oms.utils;

/**
 * Constants of the object management queries.
 *
 */
public final class Constants {
    /**
     * The largest page that a paged query returns.
     */
    public static final int MAX_PAGE_SIZE = 1000;
}
