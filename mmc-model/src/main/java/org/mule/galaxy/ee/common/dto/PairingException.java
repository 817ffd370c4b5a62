package org.mule.galaxy.ee.common.dto;

/**
 * Generically flags an error during pairing.
 * 
 *
 */
public class PairingException extends Exception {
    
    /**
     * This form has no message, so getMessage returns null.
     */
    public PairingException() {
    }
    
    public PairingException(String message) {
        super(message);
    }
    
}
