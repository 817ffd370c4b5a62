/*
 * Records and queries favorite services per server, switched on or off by a flag and matched by
 * endpoint and flow id.
 */
package com.garletia.mmc;

import java.util.List;

public interface FavoriteManager {

    boolean isFavoriteService(String serverId, String endpoint, FlowId flowId);

    void setFavorite(String serverId, String service, boolean isFavorite, FlowId flowId, String endpoint, boolean isInbound);

    List<ServiceFavorite> getFavoriteServices(String serverId);

}
