/*
 * Passes String payloads through unchanged, since String is already Serializable; the encoding
 * argument plays no part.
 */
package com.garletia.mmc.agent.audit.transformer;

import java.io.Serializable;

public class StringPayloadSerializer implements PayloadSerializer<String>
{

    @Override
    public Class<String> getApplicableType()
    {
        return String.class;
    }

    @Override
    public Serializable serialize(String payload, String encoding)
    {
        return payload;
    }

}
