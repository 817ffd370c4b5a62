/*
 * Extends Flow with a name, the type of its message source, and the types of its message
 * processors, all as strings. All three are plain fields that stay null until set, and the list is
 * stored as passed in.
 */
package com.garletia.mmc;

import java.util.List;

public class BaseFlow extends Flow
{
    private static final long serialVersionUID = 1L;

    private String name;

    private String messageSourceType;

    private List<String> messageProcessorTypes;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getMessageSourceType()
    {
        return messageSourceType;
    }

    public void setMessageSourceType(String messageSourceType)
    {
        this.messageSourceType = messageSourceType;
    }

    public List<String> getMessageProcessorTypes()
    {
        return messageProcessorTypes;
    }

    public void setMessageProcessorTypes(List<String> messageProcessorTypes)
    {
        this.messageProcessorTypes = messageProcessorTypes;
    }
}
