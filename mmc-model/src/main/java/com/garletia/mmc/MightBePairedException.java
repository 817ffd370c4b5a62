package com.garletia.mmc;

import org.mule.galaxy.ee.common.dto.PairingException;

/**
 * Exception thrown during pairing when the server
 * cannot be paired but may already be paired.
 */
public class MightBePairedException extends PairingException 
{
    /**
     * Adds no members, so callers can tell it apart from PairingException only by its type.
     */
    private static final long serialVersionUID = 1L;

}
