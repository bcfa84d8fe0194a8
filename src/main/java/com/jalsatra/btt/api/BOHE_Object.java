package com.jalsatra.btt.api;

/**
 * Interface for objects that can be converted into byte arrays.
 */
public interface BOHE_Object {
    /**
     * Returns a fresh array in wire layout, as long as size.
     */
    byte[] getBytes();
}
