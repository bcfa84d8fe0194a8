/*
 * Declares Program, an empty interface with no methods or constants.
 */
package com.jalsatra.btt.api.highlevel;

public interface Program {}
