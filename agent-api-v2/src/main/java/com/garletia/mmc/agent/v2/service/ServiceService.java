package com.garletia.mmc.agent.v2.service;

import com.garletia.mmc.agent.v2.dto.RouterInfo;
import com.garletia.mmc.agent.v2.dto.ServiceInfo;
import com.garletia.mmc.agent.v2.exception.ServiceNotFoundException;

import java.util.List;

/**
 * "Service" and "flow" name the same thing here. Operations that declare only
 * ServiceNotFoundException let no other checked exception escape.
 */
public interface ServiceService {

    /**
     * Return All the registered services
     * 
     * @return services
     */
    public List<ServiceInfo> getServices() throws Exception;

    /**
     * Return the exposed data from a service
     * 
     * @param name
     *            servicename
     */
    public ServiceInfo getService(String name) throws ServiceNotFoundException, Exception;

    /**
     * Return the routers of a Service
     * 
     * @param serviceName
     *            the name of the service where the router is defined
     */
    public List<RouterInfo> getRouters(String serviceName) throws ServiceNotFoundException, Exception;

    /**
     * Pauses a flow
     * 
     * @param serviceName
     *            the flow name
     * @throws ServiceNotFoundException
     *             flow not found
     */
    public void pause(String serviceName) throws ServiceNotFoundException, Exception;

    /**
     * Stops a flow, this is similar to puting the Mule Service in stopped state
     * 
     * @param serviceName
     *            the flow name
     * @throws ServiceNotFoundException
     *             flow not found
     */
    public void stop(String serviceName) throws ServiceNotFoundException, Exception;

    /**
     * Starts a flow
     * 
     * @param serviceName
     *            the flow name
     * @throws ServiceNotFoundException
     *             flow not found
     */
    public void start(String serviceName) throws ServiceNotFoundException, Exception;

    /**
     * Starts many InboundEndpoints of a flow
     * 
     * @param serviceName
     *            the flow name
     * @param endpointNames
     *            the name of inboundendpoints to start
     * @throws ServiceNotFoundException
     *             flow not found
     */
    public void startEndpoints(String serviceName, List<String> endpointNames) throws ServiceNotFoundException, Exception;

    /**
     * Stops many InboundEndpoints of a flow
     * 
     * @param serviceName
     *            the flow name
     * @param endpointNames
     *            the name of inbound endpoints to stop
     * @throws ServiceNotFoundException
     *             flow not found
     */
    public void stopEndpoints(String serviceName, List<String> endpointNames) throws ServiceNotFoundException, Exception;

    /**
     * Clears the statistics of a service
     * 
     * @param serviceName
     *            the flow name
     * @throws ServiceNotFoundException
     *             flow not found
     */
    public void clearServiceStats(String serviceName) throws ServiceNotFoundException;

    /**
     * Clears the statistics of the Routers of a service
     * 
     * @param serviceName
     *            the flow name
     * @throws ServiceNotFoundException
     *             flow not found
     */
    public void clearRouterStatistics(String serviceName) throws ServiceNotFoundException;

    /**
     * Takes no service name, so it answers for all services together. The other operations here
     * are per service.
     */
    public boolean hasStatusChanged();
}
