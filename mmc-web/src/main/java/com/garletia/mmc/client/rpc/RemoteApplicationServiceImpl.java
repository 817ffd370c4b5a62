/*
 * Implements RemoteApplicationService by passing every call unchanged to an ApplicationService and
 * returning its result as is. The constructor sets that delegate and the setter can replace it. No
 * other state is kept, so what happens with empty lists, unknown ids or failures is whatever the
 * delegate does.
 */
package com.garletia.mmc.client.rpc;

import com.garletia.mmc.Application;
import com.garletia.mmc.application.ApplicationService;

import java.util.List;
import java.util.Set;

import org.mule.galaxy.web.client.RPCException;

public class RemoteApplicationServiceImpl implements RemoteApplicationService {

    /**
     * All five interface methods read this field. If it is null, each of them throws
     * NullPointerException rather than RPCException.
     */
    private ApplicationService applicationService;
    
    public RemoteApplicationServiceImpl(ApplicationService applicationService) {
        this.applicationService = applicationService;
    }

    public Set<Application> list(String serverId) throws RPCException {
        return applicationService.list(serverId);
    }
    
    /**
     * This overloads list(String), and a bare null argument matches both overloads, so list(null)
     * does not compile without a cast.
     */
    public Set<Application> list(List<String> groupIds) throws RPCException {
        return applicationService.list(groupIds);
    }

    public List<String> start(String serverId, List<String> applicationNames) throws RPCException {
        return applicationService.start(serverId, applicationNames);
    }

    public List<String> restart(String serverId, List<String> applicationNames) throws RPCException {
        return applicationService.restart(serverId, applicationNames);
    }

    public List<String> stop(String serverId, List<String> applicationNames) throws RPCException {
        return applicationService.stop(serverId, applicationNames);
    }

    public ApplicationService getApplicationService() {
        return applicationService;
    }

    public void setApplicationService(ApplicationService applicationService) {
        this.applicationService = applicationService;
    }

}
