/*
 * Offers static helpers over Mule flows and services: clearing statistics, finding inbound and
 * outbound endpoints, and resolving a named endpoint to its receiver. getNamedEndpoint builds on
 * getInboundEndpoints, and getReceiver builds on getNamedEndpoint. getAllOutboundEndpoints uses
 * getOutboundEndpoints for each router. Flows other than Service or AbstractPipeline give no
 * inbound endpoints.
 */
package com.garletia.mmc.agent.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.endpoint.InboundEndpoint;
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
import org.mule.service.ServiceCompositeMessageSource;
import org.mule.source.StartableCompositeMessageSource;
import org.mule.transport.AbstractConnector;

/**
 * <p>
 * Centralises access to Mule's API reflection code for interacting with Flows.
 * </p>
 */
public final class ServiceHelper {

  private ServiceHelper() {
  }

  public static void clearServiceStatistics(Service service) {
    // Each statistics object is cleared only when it is enabled; service-level and component-level
    // statistics are checked separately.
    if (service.getStatistics().isEnabled()) {
      service.getStatistics().clear();
    }

    if (service.getStatistics().getComponentStat().isEnabled()) {
      service.getStatistics().getComponentStat().clear();
    }
  }

  public static void clearRouterStatistics(Service service) {
    // Inbound and outbound router statistics are checked and cleared independently of the
    // service-level ones.
    RouterStatistics inboundRouterStatistics = service.getStatistics().getInboundRouterStat();
    if (inboundRouterStatistics.isEnabled()) {
      inboundRouterStatistics.clear();
    }
    RouterStatistics outboundRouterStatistics = service.getStatistics().getOutboundRouterStat();
    if (outboundRouterStatistics.isEnabled()) {
      outboundRouterStatistics.clear();
    }
  }

  /**
   * Searches in a fixed order, returning the first name match: inbound endpoints first, then, for
   * a Service only, endpoints used directly as outbound routes, and finally the async-reply
   * source. endpointName must be non-null whenever any endpoint is compared.
   */
  public static ImmutableEndpoint getNamedEndpoint(FlowConstruct flow, String endpointName) {

    for (InboundEndpoint inboundEndpoint : getInboundEndpoints(flow)) {
      if (endpointName.equals(inboundEndpoint.getName())) {
        return inboundEndpoint;
      }
    }

    if (flow instanceof Service) {
      Service service = (Service) flow;

      MessageProcessor messageProcessor = service.getOutboundMessageProcessor();
      if (messageProcessor instanceof OutboundRouterCollection) {

        OutboundRouterCollection outboundRouters = (OutboundRouterCollection) messageProcessor;
        // Routes are examined only when the collection reports that it has endpoints.
        if (outboundRouters.hasEndpoints()) {

          for (MatchableMessageProcessor matchableMessageProcessor : outboundRouters.getRoutes()) {
            // Routes that are routers rather than endpoints are not searched inside here;
            // getAllOutboundEndpoints is where routers are expanded.
            if (matchableMessageProcessor instanceof ImmutableEndpoint) {
              ImmutableEndpoint endpoint = (ImmutableEndpoint) matchableMessageProcessor;
              if (endpointName.equals(endpoint.getName())) {
                return endpoint;
              }
            }
          }
        }
      }
      // For a Service with no inbound or outbound match, the async-reply source's own lookup
      // decides the result.
      return service.getAsyncReplyMessageSource().getEndpoint(endpointName);
    }

    // A non-Service flow with no matching inbound endpoint ends here.
    return null;
  }

  public static MessageReceiver getReceiver(FlowConstruct service, String endpointName) {
    ImmutableEndpoint endpoint = ServiceHelper.getNamedEndpoint(service, endpointName);

    // Outbound and missing endpoints both give null, since only inbound endpoints have receivers.
    if (!(endpoint instanceof InboundEndpoint)) {
      return null;
    }

    // The endpoint's connector is cast to AbstractConnector, so it must be one.
    AbstractConnector connector = (AbstractConnector) endpoint.getConnector();
    return connector.getReceiver(service, (InboundEndpoint) endpoint);
  }

  /**
   * Gathers the inbound endpoints behind a flow's message source, looking through composite
   * sources. Unsupported flow types, and sources of any other kind, give an empty list.
   */
  public static List<InboundEndpoint> getInboundEndpoints(FlowConstruct service) {
    List<InboundEndpoint> endpoints = new LinkedList<InboundEndpoint>();
    MessageSource messageSource;
    if (service instanceof Service) {
      messageSource = ((Service) service).getMessageSource();
    }
    else if (service instanceof AbstractPipeline) {
      messageSource = ((AbstractPipeline) service).getMessageSource();
    }
    else {
      return new ArrayList<InboundEndpoint>();
    }
    if (messageSource instanceof InboundEndpoint) {
      endpoints.add((InboundEndpoint) messageSource);
    }
    else if (messageSource instanceof ServiceCompositeMessageSource) {
      ServiceCompositeMessageSource compositeSource = (ServiceCompositeMessageSource) messageSource;
      for (InboundEndpoint e : compositeSource.getEndpoints()) {
        endpoints.add(e);
      }
    }
    else if (messageSource instanceof StartableCompositeMessageSource) {
      StartableCompositeMessageSource compositeSource = (StartableCompositeMessageSource) messageSource;
      try {
        // The composite keeps its child sources in a private "sources" field, so they are read
        // reflectively. If that read fails, the method quietly returns whatever was collected
        // before the failure.
        Field declaredField = StartableCompositeMessageSource.class.getDeclaredField("sources");
        declaredField.setAccessible(true);
        List<MessageSource> sources = (List<MessageSource>) declaredField.get(compositeSource);
        for (MessageSource source : sources) {
          // Child sources that are not inbound endpoints are skipped.
          if (source instanceof InboundEndpoint) {
            endpoints.add((InboundEndpoint) source);
          }
        }
      }
      catch (Exception e) {
        // Do nothing
      }
    }
    else if (messageSource instanceof MessageReceiver) {
      MessageReceiver messageReceiver = (MessageReceiver) messageSource;
      // A receiver used as the source stands for its single endpoint.
      endpoints.add(messageReceiver.getEndpoint());
    }
    return endpoints;
  }

  /**
   * Returns the flow's message source only when that source is itself an HttpListener, otherwise
   * null.
   */
  public static HttpListener getHttpListener(FlowConstruct service) {
    MessageSource messageSource;
    if (service instanceof Service) {
      messageSource = ((Service) service).getMessageSource();
    }
    else if (service instanceof AbstractPipeline) {
      messageSource = ((AbstractPipeline) service).getMessageSource();
    }
    else {
      return null;
    }
    if (messageSource instanceof HttpListener) {
      return (HttpListener) messageSource;
    }
    return null;
  }

  /**
   * Keeps only the routes that are endpoints, in route order.
   */
  public static List<ImmutableEndpoint> getOutboundEndpoints(OutboundRouter router) {

    List<ImmutableEndpoint> endpoints = new LinkedList<ImmutableEndpoint>();
    for (MessageProcessor messageProcessor : router.getRoutes()) {
      if (messageProcessor instanceof ImmutableEndpoint) {
        endpoints.add((ImmutableEndpoint) messageProcessor);
      }
    }

    return endpoints;
  }

  /**
   * Flattens the endpoints of every outbound router of the service into one list, in route order.
   */
  public static List<ImmutableEndpoint> getAllOutboundEndpoints(Service service) {

    List<ImmutableEndpoint> allOutboundEndpoints = new LinkedList<ImmutableEndpoint>();
    // The cast requires the service's outbound processor to be an OutboundRouterCollection.
    OutboundRouterCollection outboundRouterCollection = (OutboundRouterCollection) service
        .getOutboundMessageProcessor();
    if (outboundRouterCollection.hasEndpoints()) {
      for (MatchableMessageProcessor matchableMessageProcessor : outboundRouterCollection.getRoutes()) {
        // Only routes that are routers are expanded; routes that are endpoints themselves are not
        // added here.
        if (matchableMessageProcessor instanceof OutboundRouter) {
          OutboundRouter outboundRouter = (OutboundRouter) matchableMessageProcessor;
          allOutboundEndpoints.addAll(getOutboundEndpoints(outboundRouter));
        }
      }
    }
    return allOutboundEndpoints;
  }
}
