package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.garletia.mmc.Server;

import java.io.Serializable;

/**
 * What the server health portlet of the dashboard shows: a page of servers, with the runtime information of
 * those that are up.
 */
public class ServerHealthPortletInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * One page only: the paging result carries this page's servers with the offset and total count
     * of the whole list.
     */
    private PagingLoadResult<Server> servers;

    public ServerHealthPortletInfo()
    {
    }

    public PagingLoadResult<Server> getServers()
    {
        return servers;
    }

    public void setServers(PagingLoadResult<Server> servers)
    {
        this.servers = servers;
    }
}
