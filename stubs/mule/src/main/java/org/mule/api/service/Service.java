/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.service;

import org.mule.api.MuleException;
import org.mule.api.component.Component;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.lifecycle.Lifecycle;
import org.mule.api.model.Model;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.source.MessageSource;
import org.mule.management.stats.ServiceStatistics;
import org.mule.service.ServiceCompositeMessageSource;

/**
 * A service: inbound endpoints, a component and outbound routers.
 */
public interface Service extends FlowConstruct, Lifecycle
{
    Model getModel();

    Component getComponent();

    @Override
    ServiceStatistics getStatistics();

    MessageSource getMessageSource();

    MessageProcessor getOutboundMessageProcessor();

    ServiceCompositeMessageSource getAsyncReplyMessageSource();

    boolean isPaused();

    void pause() throws MuleException;

    void resume() throws MuleException;
}
