/*
 * Turns a byte-array payload into a String decoded with the caller's charset name, so it can be
 * carried as a Serializable.
 */
package com.garletia.mmc.agent.audit.transformer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class ByteArrayPayloadSerializer implements PayloadSerializer<byte[]>
{

    @Override
    public Class<byte[]> getApplicableType()
    {
        return byte[].class;
    }

    @Override
    public Serializable serialize(byte[] payload, String encoding)
    {
        try
        {
            return new String(payload, encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            // An unknown charset name is rethrown unchecked, because serialize declares no checked
            // exception.
            throw new RuntimeException("Failed to convert payload to Serializable", e);
        }
    }

}
