package com.garletia.mmc.agent.v3.exception;

/**
 * Indicates that the requested operation can't be performed because WrapperManager is not available.
 */
public class WrapperNotEnabledException extends Exception {

    /**
     * Extends Exception directly, so it is not an AbstractServiceException.
     */
    private static final long serialVersionUID = 1L;

}
