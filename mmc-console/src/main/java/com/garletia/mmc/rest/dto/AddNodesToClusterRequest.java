package com.garletia.mmc.rest.dto;

import com.garletia.mmc.rest.RestRequest;

import java.util.List;

/**
 * Body of a request adding servers (by id) to a cluster.
 */
public class AddNodesToClusterRequest extends RestRequest
{
    /**
     * Server ids to add. The list is kept as given, not copied.
     */
    private List<String> nodes;

    public List<String> getNodes()
    {
        return nodes;
    }

    public void setNodes(List<String> nodes)
    {
        this.nodes = nodes;
    }
}
