package com.lanrilor.iiot.apps.redis.common;

/**
 * Where linsert puts the new element: before or after the pivot.
 */
public enum ListPosition {
    /**
     * Only two positions exist; AFTER places the new element on the other side of the pivot.
     */
    BEFORE,
    AFTER
}
