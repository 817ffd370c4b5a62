package org.mule.galaxy.ee.common.dto;

/**
 * 
 * Enforces getId as a way to relate objects to each other
 *  
 */
public interface Identifiable {
    /**
     * Implementations return the id that other objects use to refer to this one.
     */
    public String getId();
}
