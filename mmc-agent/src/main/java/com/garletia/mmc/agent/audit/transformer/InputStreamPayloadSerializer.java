/*
 * Replaces an InputStream payload with a StreamPayload that holds only the stream's runtime class
 * name; the stream is not read here.
 */
package com.garletia.mmc.agent.audit.transformer;

import com.garletia.mmc.agent.v3.dto.StreamPayload;

import java.io.InputStream;
import java.io.Serializable;

public class InputStreamPayloadSerializer implements PayloadSerializer<InputStream>
{

    @Override
    public Class<InputStream> getApplicableType()
    {
        return InputStream.class;
    }

    @Override
    public Serializable serialize(InputStream payload, String encoding)
    {
        // A null payload throws NullPointerException at getClass().
        return new StreamPayload(payload.getClass().getName());
    }

}
