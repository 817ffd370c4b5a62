/*
 * Carries a display name, the agent URL of the server to register, and the ids of the groups to
 * put it in.
 */
package com.garletia.mmc.rest.dto;

import com.garletia.mmc.rest.RestRequest;

import java.util.List;

/**
 * Body of a request registering a Mule server by its agent URL.
 */
public class ServerRegistrationRequest extends RestRequest
{
    private String name;
    /**
     * Kept as the text given; no URL form is checked here.
     */
    private String agentUrl;
    /**
     * Group ids, not names; null when the body omits them.
     */
    private List<String> groupIds;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getAgentUrl()
    {
        return agentUrl;
    }

    public void setAgentUrl(String agentUrl)
    {
        this.agentUrl = agentUrl;
    }

    public List<String> getGroupIds()
    {
        return groupIds;
    }

    public void setGroupIds(List<String> groupIds)
    {
        this.groupIds = groupIds;
    }
}
