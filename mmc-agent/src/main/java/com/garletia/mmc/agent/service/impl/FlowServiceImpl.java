/*
 * Exposes the flow constructs registered in Mule contexts as transfer objects, and lets callers
 * start, pause, stop and clear statistics on them. Every lookup goes through getFlowConstruct,
 * which resolves the application's MuleContext and looks the flow name up in its registry,
 * throwing FlowNotFoundException when nothing is found. Typed operations then narrow the result
 * with getFlowConstructAs. FlowInfo conversion uses the first injected Transformer whose
 * applicable type matches, while endpoint and router views are built from inbound endpoints, HTTP
 * listeners and outbound router collections. Registry lookups, and starting through start or
 * startEndpoints, run with the context's execution class loader on the current thread, which is
 * restored afterwards.
 */
package com.garletia.mmc.agent.service.impl;

import com.garletia.mmc.agent.flow.Transformer;
import com.garletia.mmc.agent.util.ClassHelper;
import com.garletia.mmc.agent.util.ServiceHelper;
import com.garletia.mmc.agent.v3.dto.ApplicationInfo;
import com.garletia.mmc.agent.v3.dto.EndpointInfo;
import com.garletia.mmc.agent.v3.dto.FlowId;
import com.garletia.mmc.agent.v3.dto.FlowInfo;
import com.garletia.mmc.agent.v3.dto.RouterInfo;
import com.garletia.mmc.agent.v3.exception.FlowNotFoundException;
import com.garletia.mmc.agent.v3.service.ApplicationService;
import com.garletia.mmc.agent.v3.service.AuditService;
import com.garletia.mmc.agent.v3.service.FlowService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.MatchableMessageProcessor;
import org.mule.api.routing.OutboundRouter;
import org.mule.api.routing.OutboundRouterCollection;
import org.mule.api.service.Service;
import org.mule.api.source.MessageSource;
import org.mule.api.transport.MessageReceiver;
import org.mule.construct.AbstractPipeline;
import org.mule.management.stats.RouterStatistics;
import org.mule.module.http.api.listener.HttpListener;
import org.mule.module.http.api.listener.HttpListenerConfig;
import org.mule.routing.outbound.AbstractOutboundRouter;
import org.mule.routing.outbound.DefaultOutboundRouterCollection;
import org.mule.transport.AbstractConnector;

/**
 * Service for manipulating flow.
 *
 */
public class FlowServiceImpl extends AbstractService implements FlowService
{

    /**
     * Read only by getFlows() when not embedded, to list the applications; it stays null until
     * setApplicationService is called.
     */
    private ApplicationService applicationService;
    /**
     * Queried once for every FlowInfo built by toDTO, so it must be set before any flow is
     * converted.
     */
    private AuditService auditService;
    /**
     * Ordered list searched by toDTO, where the first transformer whose applicable type matches
     * wins; order decides precedence when applicable types overlap.
     */
    private final List<Transformer> transformers;

    public FlowServiceImpl(List<Transformer> transformers)
    {
        // An empty list would make every toDTO call end in IllegalStateException, so it is
        // rejected up front; a null list fails here with NullPointerException from isEmpty.
        if (transformers.isEmpty())
        {
            throw new IllegalArgumentException("transformers must not be empty");
        }

        // Keeps the caller's list reference itself, so later changes the caller makes to that list
        // are seen by toDTO.
        this.transformers = transformers;
    }

    @Override
	public FlowInfo getFlow(FlowId flowId) throws FlowNotFoundException
    {
        // A construct that exists but is not an AbstractPipeline is also reported as not found, so
        // getFlow agrees with what doGetFlows lists.
        FlowConstruct flowConstruct = getFlowConstruct(flowId);
        
        if (!isConvertibleToFlowDTO(flowConstruct))
        {
            throw new FlowNotFoundException(flowId);
        }

        return toDTO(flowId, flowConstruct);
    }

    @Override
	public List<FlowInfo> getFlows()
    {
        // Collects each application's flows in the order applicationService lists the
        // applications.
        List<FlowInfo> flows = new LinkedList<FlowInfo>();

        if (!isEmbedded())
        {
            for (ApplicationInfo application : applicationService.list())
            {
                flows.addAll(getFlows(application.getName()));
            }
        }
        else
        {
            // Embedded mode passes a null application name to getContext, and the FlowIds built in
            // doGetFlows then carry a null application.
            flows.addAll(getFlows(null));
        }

        return flows;
    }

    @Override
	public List<FlowInfo> getFlows(String applicationName)
    {
        // If getContext returns null, doGetFlows yields an empty list rather than failing.
        MuleContext context = getContext(applicationName);
        return doGetFlows(applicationName, context);
    }

    @Override
	public EndpointInfo getMessageSource(FlowId flowId) throws FlowNotFoundException
    {
        // Throws IllegalArgumentException for constructs that are not pipelines; a source that is
        // not an InboundEndpoint comes back as an EndpointInfo with no fields set.
        AbstractPipeline flowConstruct = getFlowConstructAs(flowId, AbstractPipeline.class);
        return toDTO(flowConstruct, flowConstruct.getMessageSource());
    }

    @Override
	public List<EndpointInfo> getMessageProcessors(FlowId flowId) throws FlowNotFoundException
    {
        AbstractPipeline pipeline = getFlowConstructAs(flowId, AbstractPipeline.class);
        List<EndpointInfo> endpoints = new LinkedList<EndpointInfo>();
        // Only processors that are endpoints are reported and the rest are skipped; because the
        // static type is MessageProcessor, the MessageProcessor overload of toDTO is used, so the
        // status is always "started".
        for (MessageProcessor messageProcessor : pipeline.getMessageProcessors())
        {
            if (messageProcessor instanceof ImmutableEndpoint)
            {
                endpoints.add(toDTO(pipeline, messageProcessor));
            }
        }
        return endpoints;
    }

    @Override
	public List<RouterInfo> getRouters(FlowId flowId) throws FlowNotFoundException
    {
        // Requires a Service, otherwise getFlowConstructAs throws IllegalArgumentException; the
        // inbound entry is always the first element of the result.
        Service service = getFlowConstructAsService(flowId);
        List<RouterInfo> routers = new LinkedList<RouterInfo>();

        RouterInfo inboundRouterInfo = new RouterInfo();
        inboundRouterInfo.setName("inbound");
        // fillRouterStatistics tolerates null statistics and leaves the counters at their
        // defaults.
        fillRouterStatistics(inboundRouterInfo, service.getStatistics().getInboundRouterStat());
        inboundRouterInfo.setEndpoints(toDto(service, ServiceHelper.getInboundEndpoints(service)));
        inboundRouterInfo.setInbound(true);
        routers.add(inboundRouterInfo);

        MessageProcessor messageProcessor = service.getOutboundMessageProcessor();
        // A service whose outbound processor is not a router collection reports only the inbound
        // entry.
        if (!(messageProcessor instanceof OutboundRouterCollection))
        {
            return routers;
        }

        OutboundRouterCollection outboundRouters = (OutboundRouterCollection) messageProcessor;
        // Only calls logSummary on the collection's router statistics; nothing from this step
        // reaches the returned list.
        if (outboundRouters instanceof DefaultOutboundRouterCollection)
        {
            ((DefaultOutboundRouterCollection) DefaultOutboundRouterCollection.class.cast(outboundRouters)).getRouterStatistics().logSummary();
        }
        // Routes are examined only when the collection reports endpoints; routes that are not
        // AbstractOutboundRouter are skipped, because their statistics and endpoints are read
        // through that class.
        if (outboundRouters.hasEndpoints())
        {
            for (MatchableMessageProcessor matchableMessageProcessor : outboundRouters.getRoutes())
            {
                if (!(matchableMessageProcessor instanceof AbstractOutboundRouter))
                {
                    continue;
                }

                AbstractOutboundRouter outboundRouter = (AbstractOutboundRouter) matchableMessageProcessor;
                // Each qualifying outbound router adds one RouterInfo, in route order.
                routers.add(toRouterInfo(service, outboundRouter, outboundRouter.getRouterStatistics(), ServiceHelper.getOutboundEndpoints(outboundRouter)));
            }
        }

        return routers;
    }

    @Override
    public List<EndpointInfo> getEndpoints(FlowId flowId) throws FlowNotFoundException
    {
        // Works for any flow construct, not only services; at most one HTTP listener entry is
        // appended after the inbound endpoints.
        FlowConstruct flow = getFlowConstruct(flowId);
        List<InboundEndpoint> inboundEndpoints = ServiceHelper.getInboundEndpoints(flow);
        HttpListener httpListeners = ServiceHelper.getHttpListener(flow);

        return toDto(flow, inboundEndpoints, httpListeners);
    }

    
    @Override
	public void start(FlowId flowId) throws FlowNotFoundException
    {
        // The context is resolved first so its execution class loader is on the thread during both
        // the lookup and the lifecycle call; the finally block restores the previous loader even
        // when an exception is thrown.
        final MuleContext context = getContext(flowId.getApplication());

        final ClassLoader originalCl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(context.getExecutionClassLoader());
        try {
            Startable flowConstruct = getFlowConstructAs(flowId, Startable.class);
            // A paused Service is resumed instead of started; every other Startable gets start().
            // A construct that is not Startable causes IllegalArgumentException.
            if (flowConstruct instanceof Service && ((Service) flowConstruct).isPaused()) {
                Service service = (Service) flowConstruct;
                service.resume();
            } else {
                flowConstruct.start();
            }
        } catch (MuleException e) {
            // MuleException is wrapped unchecked, while FlowNotFoundException propagates
            // unchanged.
            throw new RuntimeException(e);
        } finally {
            Thread.currentThread().setContextClassLoader(originalCl);
        }
    }

    @Override
	public void pause(FlowId flowId) throws FlowNotFoundException
    {
        // Only Service constructs can be paused; unlike start, no class loader switch is made
        // here.
        Service service = getFlowConstructAsService(flowId);
        try
        {
            service.pause();
        }
        catch (MuleException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
	public void stop(FlowId flowId) throws FlowNotFoundException
    {
        // Any Stoppable construct is accepted; the call runs on the caller's own context class
        // loader.
        Stoppable stoppable = getFlowConstructAs(flowId, Stoppable.class);
        try
        {
            stoppable.stop();
        }
        catch (MuleException e)
        {
            throw new RuntimeException(e);
        }
    }
        
    @Override
    public void clearStatistics(FlowId flowId) throws FlowNotFoundException
    {
        // Clears the construct-level statistics for any flow type, including non-pipelines.
        FlowConstruct flowConstruct = getFlowConstruct(flowId);
        flowConstruct.getStatistics().clear();
    }

    @Override
    public void clearRouterStatistics(FlowId flowId) throws FlowNotFoundException
    {
        // Each statistics object is cleared only when it exists and is enabled, so a null or
        // disabled one is skipped without error.
        Service service = getFlowConstructAsService(flowId);
        RouterStatistics inboundRouterStatistics = service.getStatistics().getInboundRouterStat();
        if (inboundRouterStatistics != null && inboundRouterStatistics.isEnabled())
        {
            inboundRouterStatistics.clear();
        }

        RouterStatistics outboundRouterStatistics = service.getStatistics().getOutboundRouterStat();
        if (outboundRouterStatistics != null && outboundRouterStatistics.isEnabled())
        {
            outboundRouterStatistics.clear();
        }
    }

    public void setApplicationService(ApplicationService applicationService)
    {
        this.applicationService = applicationService;
    }

    public void setAuditService(AuditService auditService)
    {
        this.auditService = auditService;
    }

    @Override
    public void startEndpoints(FlowId flowId, List<String> endpointNames) throws FlowNotFoundException, Exception
    {
        // The construct is looked up once, but the context and class loader switch are redone for
        // each name; the first exception stops the loop and leaves the earlier endpoints started.
        FlowConstruct flow = getFlowConstruct(flowId);
        for (String endpointName : endpointNames)
        {
            final MuleContext context = getContext(flowId.getApplication());
            final ClassLoader originalCl = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(context.getExecutionClassLoader());
            try
            {
                startEndpoint(flow, endpointName);
            }
            finally
            {
                Thread.currentThread().setContextClassLoader(originalCl);
            }
        }
    }

    /**
     * An unknown endpoint name is ignored silently. A receiver is connected and then started only
     * while it is disconnected, so calling this on a running endpoint does nothing, and if connect
     * throws, start is never reached.
     */
    public void startEndpoint(FlowConstruct flow, String endpointName) throws Exception
    {
        MessageReceiver receiver = ServiceHelper.getReceiver(flow, endpointName);
        
        if (receiver == null)
        {
            return;
        }

        if (!receiver.isConnected())
        {
            receiver.connect();
            receiver.start();
        }
    }

    /**
     * Mirrors startEndpoints but without the class loader switch; processing stops at the first
     * failing endpoint.
     */
    public void stopEndpoints(FlowId flowId, List<String> endpointNames) throws FlowNotFoundException, Exception
    {
        FlowConstruct f = getFlowConstruct(flowId);
        for (String endpointName : endpointNames)
        {
            stopEndpoint(f, endpointName);
        }
    }

    /**
     * An unknown name is ignored, and only a connected receiver is touched, being stopped before
     * it is disconnected.
     */
    public void stopEndpoint(FlowConstruct flow, String endpointName) throws Exception
    {
        MessageReceiver receiver = ServiceHelper.getReceiver(flow, endpointName);
        
        if (receiver == null)
        {
            return;
        }
        
        if (receiver.isConnected())
        {
            receiver.stop();            
            receiver.disconnect();
        }
    }
       
    /**
     * The registry is queried by the flow's name alone under the context's class loader; a null
     * result becomes FlowNotFoundException, and the caller's loader is restored in finally.
     */
    protected FlowConstruct doGetFlowConstruct(FlowId flowId, MuleContext context) throws FlowNotFoundException
    {
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(context.getExecutionClassLoader());
        try
        {
            FlowConstruct flowConstruct = context.getRegistry().lookupObject(flowId.getName());
            if (flowConstruct == null)
            {
                throw new FlowNotFoundException(flowId);
            }

            return flowConstruct;
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(classLoader);
        }
    }

    /**
     * A null context yields an empty list. Non-pipeline constructs are skipped, and each FlowId
     * pairs the given application name with the construct's own name.
     */
    protected List<FlowInfo> doGetFlows(String applicationName, MuleContext context)
    {
        if (context == null)
        {
            return new ArrayList<FlowInfo>();
        }

        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(context.getExecutionClassLoader());
        try
        {
            List<FlowInfo> flows = new LinkedList<FlowInfo>();
            
            for (FlowConstruct flowConstruct : context.getRegistry().lookupObjects(FlowConstruct.class))
            {
                if (!isConvertibleToFlowDTO(flowConstruct))
                {
                    continue;
                }

                FlowId flowId = new FlowId(applicationName, flowConstruct.getName());
                FlowInfo flow = toDTO(flowId, flowConstruct);
                flows.add(flow);
            }
            return flows;
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(classLoader);
        }
    }
    
    /**
     * The single path every flow lookup in this class takes, from application name to context to
     * registry.
     */
    protected final FlowConstruct getFlowConstruct(FlowId flowId) throws FlowNotFoundException
    {
        String applicationName = flowId.getApplication();
        MuleContext context = getContext(applicationName);
        
        return doGetFlowConstruct(flowId, context);
    }

    /**
     * Returns the first applicable transformer's result, stamped with the audit status and the id.
     * When none applies, the exception message lists the whole transformer list and the construct.
     */
    protected final FlowInfo toDTO(FlowId flowId, FlowConstruct flowConstruct)
    {
        for (Transformer transformer : transformers)
        {
            if (!transformer.getApplicableType().isInstance(flowConstruct))
            {
                continue;
            }
            FlowInfo flowInfo = transformer.transform(flowConstruct);
            flowInfo.setAuditStatus(auditService.getStatus(flowId));
            flowInfo.setFlowId(flowId);
            
            return flowInfo;
        }
        
        throw new IllegalStateException(new StringBuilder().append("None of <").append(transformers).append("> is applicable for <").append(flowConstruct).append(">").toString());
    }

    /**
     * A type mismatch gives IllegalArgumentException, for example "<flowX> is not an instance of
     * Service" when a plain flow is used with pause.
     */
    protected <T> T getFlowConstructAs(FlowId flowId, Class<T> clazz) throws FlowNotFoundException
    {
        FlowConstruct flowConstruct = getFlowConstruct(flowId);
        if (!clazz.isInstance(flowConstruct))
        {
            throw new IllegalArgumentException(String.format("<%s> is not an instance of %s", flowConstruct, clazz.getSimpleName()));
        }
        return clazz.cast(flowConstruct);
    }

    protected Service getFlowConstructAsService(FlowId flowId) throws FlowNotFoundException
    {
        return getFlowConstructAs(flowId, Service.class);
    }

    /**
     * The status is "stopped" only when a receiver is found and is disconnected; a missing
     * receiver counts as "started". The connector is cast to AbstractConnector to reach
     * getReceiver.
     */
    protected final EndpointInfo toDTO(FlowConstruct flowConstruct, MessageSource messageSource)
    {
        EndpointInfo dto = new EndpointInfo();
        if (messageSource instanceof InboundEndpoint)
        {
            InboundEndpoint inboundEndpoint = (InboundEndpoint) messageSource;
            dto.setType(inboundEndpoint.getConnector().getProtocol());
            dto.setAddress(inboundEndpoint.getEndpointURI().getAddress());
            dto.setConnector(inboundEndpoint.getConnector().getName());
            dto.setFiltered(inboundEndpoint.getFilter() != null);
            dto.setSynchronous(inboundEndpoint.getExchangePattern().hasResponse());
            dto.setTx(inboundEndpoint.getTransactionConfig() != null && inboundEndpoint.getTransactionConfig().isTransacted());
            MessageReceiver receiver = ((AbstractConnector) inboundEndpoint.getConnector()).getReceiver(flowConstruct, inboundEndpoint);
            if (receiver != null && !receiver.isConnected())
            {
                dto.setStatus("stopped");
            }
            else
            {
                dto.setStatus("started");
            }
        }

        return dto;
    }

    /**
     * Unlike the other endpoint conversions, no receiver is checked and no id is set; every
     * endpoint is reported as "started".
     */
    protected final EndpointInfo toDTO(FlowConstruct flowConstruct, MessageProcessor messageProcessor)
    {
        EndpointInfo dto = new EndpointInfo();
        if (messageProcessor instanceof ImmutableEndpoint)
        {
            ImmutableEndpoint immutableEndpoint = (ImmutableEndpoint) messageProcessor;
            dto.setType(immutableEndpoint.getConnector().getProtocol());
            dto.setAddress(immutableEndpoint.getEndpointURI().getAddress());
            dto.setConnector(immutableEndpoint.getConnector().getName());
            dto.setFiltered(immutableEndpoint.getFilter() != null);
            dto.setSynchronous(immutableEndpoint.getExchangePattern().hasResponse());
            dto.setTx(immutableEndpoint.getTransactionConfig() != null && immutableEndpoint.getTransactionConfig().isTransacted());
            dto.setStatus("started");
        }

        return dto;
    }

    /**
     * totalRecorded is filled from the received count; a null statistics object leaves every
     * counter unset.
     */
    private void fillRouterStatistics(RouterInfo routerInfo, RouterStatistics statistics)
    {
        if (statistics != null)
        {
            routerInfo.setCaughtMessages(statistics.getCaughtMessages());
            routerInfo.setTotalRouted(statistics.getTotalRouted());
            routerInfo.setTotalRecorded(statistics.getTotalReceived());
            routerInfo.setNotRouted(statistics.getNotRouted());
        }
    }

    private List<EndpointInfo> toDto(FlowConstruct service, List<? extends ImmutableEndpoint> endpoints, HttpListener httpListener)
    {
        List<EndpointInfo> endpointInfoList = toDto(service, endpoints);

        if (httpListener != null) {

            HttpListenerConfig httpListenerConfig = httpListener.getConfig();
            String id = httpListenerConfig.getName();
            String protocolType = httpListenerConfig.hasTlsConfig() ? "https" : "http";
            String host = httpListenerConfig.getHost();
            int port = httpListenerConfig.getPort();

            EndpointInfo endpointInfo = new EndpointInfo();
            endpointInfo.setAddress(String.format("%s://%s:%d", protocolType, host, port));
            endpointInfo.setType(protocolType);
            endpointInfo.setConnector("HttpListener");
            endpointInfo.setId(id);
            endpointInfo.setStatus("started");
            endpointInfo.setSynchronous(true);
            endpointInfo.setTx(false);
            endpointInfo.setFiltered(false);

            endpointInfoList.add(endpointInfo);
        }

        return endpointInfoList;
    }

    /**
     * Keeps the input order, converting each endpoint through the ImmutableEndpoint overload of
     * toDTO.
     */
    private List<EndpointInfo> toDto(FlowConstruct service, List<? extends ImmutableEndpoint> endpoints)
    {
        List<EndpointInfo> endpointInfos = new ArrayList<EndpointInfo>(endpoints.size());
        for (ImmutableEndpoint endpoint : endpoints)
        {
            EndpointInfo endpointInfo = toDTO(service, endpoint);
            endpointInfos.add(endpointInfo);
        }

        return endpointInfos;
    }

    /**
     * Sets the id to the endpoint name and finds the receiver through ServiceHelper by that name;
     * a missing receiver reads as "started", and a missing transaction config means tx is false.
     */
    protected EndpointInfo toDTO(FlowConstruct service, ImmutableEndpoint endpoint)
    {
        EndpointInfo endpointInfo;
        endpointInfo = new EndpointInfo();
        endpointInfo.setAddress(endpoint.getEndpointURI().getAddress());
        endpointInfo.setConnector(endpoint.getConnector().getName());
        endpointInfo.setFiltered(endpoint.getFilter() != null);
        endpointInfo.setId(endpoint.getName());
        MessageReceiver receiver = ServiceHelper.getReceiver(service,endpoint.getName());
        if (receiver != null && !receiver.isConnected())
        {
            endpointInfo.setStatus("stopped");
        }
        else
        {
            endpointInfo.setStatus("started");
        }
        endpointInfo.setSynchronous(endpoint.getExchangePattern().hasResponse());

        boolean transactionConfigDefined = endpoint.getTransactionConfig() != null;
        if (transactionConfigDefined)
        {
            endpointInfo.setTx(endpoint.getTransactionConfig().isTransacted());
        }
        else
        {
            endpointInfo.setTx(false);
        }
        endpointInfo.setType(endpoint.getConnector().getProtocol());
        return endpointInfo;
    }

    /**
     * Derives the name from the router object through ClassHelper and marks the entry as outbound.
     */
    private RouterInfo toRouterInfo(Service service, OutboundRouter router, RouterStatistics routerStatistics, List<? extends ImmutableEndpoint> endpoints)
    {
        RouterInfo routerInfo = new RouterInfo();
        routerInfo.setName(ClassHelper.camelCaseToDashBased(router));
        fillRouterStatistics(routerInfo, routerStatistics);
        routerInfo.setEndpoints(toDto(service, endpoints));
        routerInfo.setInbound(false);
        return routerInfo;
    }

    /**
     * Only AbstractPipeline instances count as flows for getFlow and the flow listings.
     */
    private boolean isConvertibleToFlowDTO(FlowConstruct flowConstruct)
    {
        return flowConstruct instanceof AbstractPipeline;
    }

}
