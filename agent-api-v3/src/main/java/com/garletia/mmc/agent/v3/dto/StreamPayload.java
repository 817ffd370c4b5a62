package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;

/**
 * Holds only a stream's class name, fixed at construction with no setter. The name is null if null
 * was passed.
 */
public final class StreamPayload implements Serializable
{

    /**
     * @uml.property  name="serialVersionUID"
     */
    private static final long serialVersionUID = 1L;

    /**
     * @uml.property  name="streamClassName"
     */
    private String streamClassName;

    public StreamPayload(String streamClassName)
    {
        super();
        this.streamClassName = streamClassName;
    }

    /**
     * Getter of the property <tt>streamClassName</tt>
     * @return  Returns the streamClassName.
     * @uml.property  name="streamClassName"
     */
    public String getStreamClassName()
    {
        return streamClassName;
    }
}
