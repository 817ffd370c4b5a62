/*
 * Stores each user's favorite flows per server through a DAO and keeps them in step with server
 * events. Lookups build a criteria map of server, user and, when present, flow name and
 * application. That one query serves the check, add and remove paths. setFavorite adds a record
 * only when no record matches, and it deletes every match when the flag is false. Asynchronous
 * handlers delete all of a server's favorites when the server is unregistered. When a server
 * reports up, they delete the favorites whose flow the flow manager no longer lists. The DAO and
 * the flow manager must both be set before use.
 */
package com.garletia.mmc.favorite;

import com.garletia.common.server.ServerHealthEvent;
import com.garletia.common.server.ServerUnregisteredEvent;
import com.garletia.mmc.FavoriteManager;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.FlowManager;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.ServiceFavorite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.Dao;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.event.annotation.Async;
import org.mule.galaxy.event.annotation.BindToEvents;
import org.mule.galaxy.event.annotation.OnEvent;

@BindToEvents({ServerHealthEvent.class, ServerUnregisteredEvent.class})
public class FavoriteManagerImpl implements FavoriteManager {

    private Dao<ServiceFavorite> serviceFavoriteDao;
    private FlowManager flowManager;

    public void initialize() {

    }

    
    // Favorite Services --------------------------------------------

    @Override
    public boolean isFavoriteService(String userId,
                                     String serverId,
                                     FlowId flowId) {
        // Returns true when at least one stored favorite matches. With a null flowId, any favorite
        // of that user on that server matches.
        return !getFavorites(userId, serverId, flowId).isEmpty();
    }

    private List<ServiceFavorite> getFavorites(String userId,
                                               String serverId,
                                               FlowId flowId) {

        Map<String, Object> criteria = new HashMap<String, Object>();
        criteria.put("serverId", serverId);
        // A null flowId or a null part leaves that criterion out. This widens the match instead of
        // requiring a null value.
        if (flowId != null && flowId.getName() != null) {
            criteria.put("serviceName", flowId.getName());
        }
        
        if (flowId != null && flowId.getApplication() != null) {
            criteria.put("applicationName", flowId.getApplication());
        }
        
        criteria.put("userId", userId);

        return serviceFavoriteDao.find(criteria);
    }

    @Override
    public void setFavorite(String userId,
                            String serverId,
                            boolean cluster,
                            FlowId flowId,
                            String type,
                            boolean favorite) {

        if (favorite) {

            List<ServiceFavorite> results = getFavorites(userId, serverId, flowId);

            //only persist favorite if don't find
            if (results.size() == 0) {
                ServiceFavorite fav = new ServiceFavorite();

                fav.setServerId(serverId);
                fav.setServiceName(flowId.getName());
                fav.setApplicationName(flowId.getApplication());

                fav.setUserId(userId);
                fav.setCluster(cluster);
                fav.setType(type);
                try {
                    serviceFavoriteDao.save(fav);
                } catch (DuplicateItemException e) {

                    // Both save failures are rethrown unchecked, so callers of setFavorite see no
                    // checked exception.
                    throw new RuntimeException(e);

                } catch (NotFoundException e) {
                    throw new RuntimeException(e);
                }

            }

        } else {

            // Deletes each match one by one. A null flowId deletes all of this user's favorites on
            // that server.
            List<ServiceFavorite> results = getFavorites(userId, serverId, flowId);
            for (ServiceFavorite f : results) {

                removeFavorite(f.getId());
            }

        }

    }

    @Override
    public List<ServiceFavorite> getFavoriteServices(String userId) {
        return serviceFavoriteDao.find("userId", userId);
    }
    
    public List<ServiceFavorite> getAllFavoriteServicesForServer(String serverId) {
        return serviceFavoriteDao.find("serverId", serverId);
    }
    
    private void removeFavorite(String favoriteId) {
        serviceFavoriteDao.delete(favoriteId);
    }
    
    private void removeAllFavorites(String serverId) {
        
        List<ServiceFavorite> serviceFavorites = getAllFavoriteServicesForServer(serverId);
        for (ServiceFavorite serviceFavorite : serviceFavorites) {
            removeFavorite(serviceFavorite.getId());
        }
    }

    // Runs asynchronously and removes every favorite for the unregistered server, across all
    // users.
    @Async
    @OnEvent
    public void onServerUnregistered(ServerUnregisteredEvent event) {
        
        String serverId = event.getServerId();
        removeAllFavorites(serverId);
    }

    @Async
    @OnEvent
    public void onServerHealth(ServerHealthEvent event) throws Exception {
        
        // Down reports are ignored. The live flow list below is requested only when the server
        // reports up.
        if (!event.isUp()) {
            return;
        }
        
        String serverId = event.getServerId();
        // remove any favorites that don't have a corresponding flow
        List<FlowId> flowIds = getFlowIds(serverId);
        
        for (ServiceFavorite serviceFavorite : getAllFavoriteServicesForServer(serverId)) {
            // The key is rebuilt from the stored application and service name, so pruning depends
            // on FlowId equality. Example: a favorite for application "a" and flow "f" survives
            // only if some listed flow has an equal FlowId.
            final FlowId flowId = new FlowId(serviceFavorite.getApplicationName(), serviceFavorite.getServiceName());
            if (!flowIds.contains(flowId)) {
                removeFavorite(serviceFavorite.getId());
            }
        }
    }

    private List<FlowId> getFlowIds(String serverId) throws Exception {
        // Lists the server's flows, addressed as a standalone instance, and keeps only their ids.
        // Exceptions from listFlows propagate out of onServerHealth.
        final List<Flow> flows = flowManager.listFlows(MuleTargetId.standAloneInstance(serverId), false);
        final List<FlowId> flowIds = new ArrayList<FlowId>(flows.size());
        for (Flow flow : flows) {
            flowIds.add(flow.getFlowId());
        }
        return flowIds;
    }
    
    public void setServiceFavoriteDao(Dao<ServiceFavorite> serviceFavoriteDao) {
        this.serviceFavoriteDao = serviceFavoriteDao;
    }
    
    public void setFlowManager(final FlowManager flowManager) {
        this.flowManager = flowManager;
    }
}
