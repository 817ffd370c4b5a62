package org.mule.galaxy.ee.common.dto;

/**
 * Thrown when we are paired, and we shouldn't be.
 * 
 *
 */
public class AlreadyPairedException extends PairingException {
    
    /**
     * The message is fixed, so callers can tell this case apart from other pairing errors by type
     * alone.
     */
    public AlreadyPairedException() {
        super("Already paired");
    }

}
