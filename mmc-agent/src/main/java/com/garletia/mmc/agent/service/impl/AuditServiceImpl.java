/*
 * Keeps one AuditListener per FlowId to capture messages for that flow, subscribing it to the
 * owning application's notification manager with the flow's name as the subscription.
 * captureNextBatch creates and subscribes a listener on first use, after initialising an
 * MmcBootstrapper on the application's context, or enlarges the existing listener's buffer. stop
 * unsubscribes, purges and forgets the listener. The read, purge, pause and continue methods look
 * the listener up and throw AuditNotEnabledException when the flow has none. getStatus derives
 * DISABLED, PAUSED, FULL or CAPTURING from whether a listener is known and still subscribed.
 */
package com.garletia.mmc.agent.service.impl;

import com.garletia.mmc.agent.MmcBootstrapper;
import com.garletia.mmc.agent.audit.AuditListener;
import com.garletia.mmc.agent.audit.AuditMessageTransformer;
import com.garletia.mmc.agent.flow.name.MessageProcessorNameExtractor;
import com.garletia.mmc.agent.v3.dto.AuditMessageHolder;
import com.garletia.mmc.agent.v3.dto.AuditMessages;
import com.garletia.mmc.agent.v3.dto.AuditStatus;
import com.garletia.mmc.agent.v3.dto.FlowId;
import com.garletia.mmc.agent.v3.exception.AuditNotEnabledException;
import com.garletia.mmc.agent.v3.service.AuditService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections.Predicate;
import org.mule.api.MuleContext;
import org.mule.api.MuleRuntimeException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.context.notification.ListenerSubscriptionPair;
import org.mule.util.CollectionUtils;

public class AuditServiceImpl extends AbstractService implements AuditService {

    /**
     * An entry means auditing is enabled for that flow, even while paused; only stop removes it.
     */
    protected ConcurrentMap<FlowId, AuditListener> auditListeners = new ConcurrentHashMap<FlowId, AuditListener>();
    private final AuditMessageTransformer transformer;
    private final List<MessageProcessorNameExtractor> extractors;
    private final Set<String> internalMessageProcessors;

    /**
     * The transformer, extractors and internal processor names are passed unchanged to every
     * AuditListener this service creates.
     */
    public AuditServiceImpl(AuditMessageTransformer transformer, List<MessageProcessorNameExtractor> extractors, Set<String> internalMessageProcessors) {
        this.transformer = transformer;
        this.extractors = extractors;
        this.internalMessageProcessors = internalMessageProcessors;
    }

    /**
     * @param flowId    the flow id on wich we want to capture messages
     * @param batchSize the number of events to capture
     */
    @Override
    public synchronized void captureNextBatch(FlowId flowId, int batchSize) {

        // The method is synchronized, so two captureNextBatch calls cannot both create and
        // subscribe a listener for the same flow; the other methods are not synchronized.
        AuditListener listener = auditListeners.get(flowId);

        if (listener == null) {
            //we create a new audit listener and register it
            listener = new AuditListener(this, flowId, batchSize, transformer, extractors, internalMessageProcessors);

            final MuleContext context = getContext(flowId.getApplication());

            // The bootstrapper is initialised on the application's context before subscribing; if
            // it fails, the error is rethrown as MuleRuntimeException and no listener is
            // registered.
            MmcBootstrapper bootstrapper = new MmcBootstrapper();
            bootstrapper.setMuleContext(context);
            try {
                bootstrapper.initialise();
            } catch (InitialisationException e) {
                throw new MuleRuntimeException(e);
            }

            context.getNotificationManager().addListenerSubscription(listener, flowId.getName());
            auditListeners.putIfAbsent(flowId, listener);

        } else {
            //we call the listener to increase the buffer size
            listener.increaseBuffer(batchSize);
        }
    }

    @Override
    public void stop(FlowId flowId) throws AuditNotEnabledException {
        // Throws AuditNotEnabledException before the context is touched when the flow has no
        // listener.
        AuditListener listener = getAuditListener(flowId);

        //unregister the listener
        final MuleContext context = getContext(flowId.getApplication());
        // The listener is unsubscribed before its messages are purged and its map entry removed.
        context.getNotificationManager().removeListener(listener);

        //remove the listener and purge the messages
        listener.purgeAuditMessages();
        auditListeners.remove(flowId);
    }

    @Override
    public AuditMessages getMessages(FlowId flowId, long since) throws AuditNotEnabledException {
        AuditListener listener = getAuditListener(flowId);
        return listener.getAuditMessages(since);
    }

    @Override
    public Map<FlowId, AuditMessages> getMessages(Map<FlowId, Long> flowIds) throws AuditNotEnabledException {
        Map<FlowId, AuditMessages> allMessages = new HashMap<FlowId, AuditMessages>();
        for (Map.Entry<FlowId, Long> entry : flowIds.entrySet()) {
            // Stops at the first flow without a listener and throws, so a partial map is never
            // returned.
            allMessages.put(entry.getKey(), getAuditListener(entry.getKey()).getAuditMessages(entry.getValue()));
        }

        return allMessages;
    }

    private AuditListener getAuditListener(FlowId flowId) throws AuditNotEnabledException {
        if (!auditListeners.containsKey(flowId)) {
            throw new AuditNotEnabledException(flowId);
        }
        return auditListeners.get(flowId);
    }

    @Override
    public AuditMessages getMessages(FlowId flowId) throws AuditNotEnabledException {
        // Delegates with a since value of -1L; AuditListener.getAuditMessages decides what that
        // value selects.
        return getMessages(flowId, -1L);
    }

    @Override
    public AuditMessageHolder getMessage(FlowId flowId, String messageId) throws AuditNotEnabledException {
        AuditListener listener = getAuditListener(flowId);
        return listener.getAuditMessages(messageId);
    }

    @Override
    public void purgeMessages(FlowId flowId) throws AuditNotEnabledException {
        AuditListener listener = getAuditListener(flowId);
        listener.purgeAuditMessages();
    }

    @Override
    public void pause(FlowId flowId) throws AuditNotEnabledException {
        AuditListener listener = getAuditListener(flowId);
        // Only the subscription is removed; the map entry and buffered messages stay, so getStatus
        // reports PAUSED and continueAudit can resubscribe the same listener.
        getContext(flowId.getApplication()).unregisterListener(listener);
    }

    @Override
    public void continueAudit(FlowId flowId) throws AuditNotEnabledException {
        AuditListener listener = getAuditListener(flowId);
        // Resubscribes with the flow name, exactly as captureNextBatch did when it created the
        // listener.
        getContext(flowId.getApplication()).getNotificationManager().addListenerSubscription(listener, flowId.getName());
    }

    @Override
    public AuditStatus getStatus(FlowId flowId) {
        final AuditStatus status;
        if (auditListeners.containsKey(flowId)) {
            final AuditListener auditListener = auditListeners.get(flowId);
            // The registered subscription pairs are copied and searched by identity for one whose
            // listener is this audit listener.
            final Collection subscribedListeners = new HashSet(getContext(flowId.getApplication()).getNotificationManager().getListeners());
            Object find = CollectionUtils.find(subscribedListeners, new Predicate() {
                @Override
                public boolean evaluate(Object object) {
                    final ListenerSubscriptionPair pair = (ListenerSubscriptionPair) object;
                    if (pair.getListener() == auditListener) {
                        return true;
                    }
                    return false;
                }
            });
            // Still subscribed gives FULL when the listener's buffer is full and CAPTURING
            // otherwise; not subscribed gives PAUSED.
            if (find != null) {
                status = auditListener.isFull() ? AuditStatus.FULL : AuditStatus.CAPTURING;
            } else {
                status = AuditStatus.PAUSED;
            }
        } else {
            // With no listener, getStatus returns DISABLED rather than throwing
            // AuditNotEnabledException like the other lookups.
            status = AuditStatus.DISABLED;
        }

        return status;
    }


}
