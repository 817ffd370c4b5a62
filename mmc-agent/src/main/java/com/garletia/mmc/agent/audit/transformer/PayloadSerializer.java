package com.garletia.mmc.agent.audit.transformer;

import java.io.Serializable;

/**
 * Converts a payload into a {@link Serializable} object
 */
public interface PayloadSerializer<T>
{

    /**
     * Declares the payload type T that this serializer accepts.
     */
    Class<T> getApplicableType();

    /**
     * encoding is a charset name; not every implementation uses it.
     */
    Serializable serialize(T payload, String encoding);

}
