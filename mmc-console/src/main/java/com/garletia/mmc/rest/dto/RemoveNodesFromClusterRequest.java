package com.garletia.mmc.rest.dto;

import com.garletia.mmc.rest.RestRequest;

import java.util.List;

/**
 * Body of a request removing servers (by id) from a cluster.
 */
public class RemoveNodesFromClusterRequest extends RestRequest
{
    /**
     * Server ids to remove. The list is kept as given, not copied.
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
