/*
 * Relays console audit requests to an agent-side AuditService and converts the agent's DTOs back
 * into console types. Each remote call first sets the server id on RemoteContext and converts the
 * console FlowId. Audit sessions are counted per (server, flow) pair in flowAuditMonitor. start
 * captures a batch, then registers one more user of the session. When its ttl is positive, start
 * also schedules an automatic stop on a single-thread executor and keeps the future in
 * scheduledStops under a fresh session id. stop removes one user and stops auditing on the agent
 * only when none remain or when forced.
 */
package com.garletia.mmc.audit;

import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.mmc.AuditManager;
import com.garletia.mmc.AuditMessage;
import com.garletia.mmc.AuditMessageHolder;
import com.garletia.mmc.AuditMessageSummary;
import com.garletia.mmc.AuditMessages;
import com.garletia.mmc.AuditStatus;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.ServerFlowId;
import com.garletia.mmc.agent.v3.dto.NullPayload;
import com.garletia.mmc.agent.v3.dto.StreamPayload;
import com.garletia.mmc.agent.v3.exception.AuditNotEnabledException;
import com.garletia.mmc.agent.v3.service.AuditService;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.util.SecurityUtils;

/**
 * Shared state for start, stop, timers and getAuditedFlows sits in two Hashtables; compound
 * read-then-write steps on flowAuditMonitor are also done under this instance's lock.
 */
public class AuditManagerImpl implements AuditManager {
    
    /** This class represents the metadata for a auditing session (start to stop flow auditing). It 
     *  contains the number of users of the session, ttl, and start time. 
     */
    protected class AuditingMetadata {
        /**
         * Milliseconds counted from started, not from lastStarted; updateWith may replace both ttl
         * and started.
         */
        private long ttl;
        private long started;
        /**
         * Set to 1 by the constructor and raised by each updateWith, so it counts the starts not
         * yet matched by a stop.
         */
        private short users = 0;
        /**
         * Time of the most recent start for this session, reported by getAuditedFlows.
         */
        private long lastStarted;
        
        public AuditingMetadata (long ttl) {
            this.ttl = ttl;
            this.started = System.currentTimeMillis();
            this.lastStarted = this.started;
            this.users++;
        }
        
        public long getTtl() {
            return this.ttl;
        }
        
        public long getStarted() {
            return this.started;
        }
        
        /**
         * Goes negative once the ttl has passed: with a ttl of 60000 that started 70000 ms ago, it
         * returns -10000.
         */
        public long remainingTime() {
            return this.ttl - (System.currentTimeMillis() - started);
        }
        
        /**
         * The window is replaced only when the new ttl exceeds the time left and the current ttl
         * is positive. Example: ttl 60000 started 50000 ms ago leaves 10000, so a new ttl of 30000
         * restarts the window at 30000 from now, while 5000 leaves it as is. Either way the call
         * records a new lastStarted, adds a user and returns true.
         */
        public boolean updateWith(long ttl) {
            synchronized (this) {
                long remainingTime = remainingTime();
                if (remainingTime < ttl  && this.ttl > 0) {
                    this.ttl = ttl;
                    this.started = System.currentTimeMillis();
                }
                this.lastStarted = System.currentTimeMillis();
                this.users++;
            }
            return true;
        }
        
        public long getLastStarted() {
            return this.lastStarted;
        }
        
        public short getUsers() {
            return this.users;
        }
        
        /**
         * Called only from stop, which already holds the manager's lock.
         */
        public boolean stopInstance() {
            // one user less; returns true once no user is left
            synchronized (this) {
                 
                this.users--;
                if (this.users == 0) {                
                    return true;
                }
                else {
                    return false;
                }
            }
        }
    }
    
    /**
     * The counter starts at 1 and is atomic, so concurrent callers each get a distinct id without
     * locking.
     */
    private Integer getAuditSessionForInstance() {
        return this.nextAuditSessionId.getAndIncrement();
    }

    
    /**
     * Returns a session id even when ttlInMs is zero or negative; in that case no timer is
     * scheduled and nothing is stored under that id.
     */
    private Integer scheduleAuditingStop(long ttlInMs, final String serverId, final FlowId flowId) {
        AuditingMetadata al = null;
        final AbstractMap.SimpleImmutableEntry<String, FlowId> entry = new AbstractMap.SimpleImmutableEntry<String, FlowId> (serverId, flowId);
        // Get-or-create runs under the manager lock, so two starts for the same pair cannot both
        // create metadata, and the step cannot interleave with stop removing the entry.
        synchronized (this) {
            al = flowAuditMonitor.get(entry);
            if (al == null) {
                al = new AuditingMetadata(ttlInMs);
                flowAuditMonitor.put(entry, al);
            }
            else {
                al.updateWith(ttlInMs);
            }
            
        }
        
        final Integer auditSessionId = getAuditSessionForInstance();
        
        // The timer releases one user of the session, not the whole audit: it calls stop with
        // forceStop false, so the agent stops auditing only if this was the last user.
        Runnable stopper = new Runnable () {
            
            public void run() {
                
                logger.info("AuditManagerImpl|starting timer to stop flow auditing for server:" + entry.getKey() + " and flow:" + entry.getValue() );
                try {
                    // Same lock as stop and scheduleAuditingStop; the nested synchronized block
                    // inside stop re-enters it on this thread.
                    synchronized (AuditManagerImpl.this) {
                        AuditingMetadata al = flowAuditMonitor.get(entry);
                        if (al != null) {
                            // stop asserts MANAGE_FLOW_AUDIT, and this runs on the executor
                            // thread, so the call is wrapped in a privileged section that the
                            // finally block closes.
                            SecurityUtils.startDoPrivileged();
                            stop(entry.getKey(), entry.getValue(), false);
                            logger.info("AuditManagerImpl| automatically stopping flow auditing for server:" + entry.getKey() + " and flow:" + entry.getValue() + " after(ms): " + ttlInMs );
                        }
                        else {
                            logger.info("AuditManagerImpl| automatically stopping flow auditing for server:" + entry.getKey() + " and flow:" + entry.getValue() + " after(ms): " + ttlInMs );
                        }
                        // remove scheduled stop from list now that it has finished executing
                        scheduledStops.remove(auditSessionId);
                        
                    }
                } catch (AuditNotEnabledException e) {
                    // Failures are logged at debug level and swallowed, so nothing propagates out
                    // of the executor task.
                    logger.debug("Auditing was not enabled on server, flow " + entry.getKey() + ", " + entry.getValue() + " so stop command was ignored on timer stop", e);
                } 
                catch (Exception e) {
                    logger.debug("Encounter exception stopping server, flow " + entry.getKey() + ", " + entry.getValue() + " on timer", e);
                }
                finally {
                    SecurityUtils.endDoPrivileged();
                }
            }
        
        };
        
        // A ttl of zero or less schedules nothing, so the session lasts until stop is called.
        if (ttlInMs > 0) {
            ScheduledFuture<?> scheduledStop = this.executorService.schedule(stopper, ttlInMs, TimeUnit.MILLISECONDS);
            // keep track of scheduled stops
            scheduledStops.put(auditSessionId, scheduledStop);
        }
        
        
        return auditSessionId;
        
        
    }

    /**
     * One thread, so automatic stops run one at a time, each after its own delay.
     */
    private ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor (1);
    
    /**
     * Batch size sent with every captureNextBatch call, including the one that start makes.
     */
    private final int defaultBatchSize;
    private AccessControlManager accessControlManager;

    /** map of flow that are being audited*/
    private Map<AbstractMap.SimpleImmutableEntry<String, FlowId>, AuditingMetadata> flowAuditMonitor = new Hashtable<AbstractMap.SimpleImmutableEntry<String, FlowId>, AuditingMetadata>();

    /** next auditing session id (a session of auditing a flow), used as key of scheduledStops */    
    private AtomicInteger nextAuditSessionId = new AtomicInteger(1);
    
    /** all the scheduled stops created, by auditing session id, so that they can be cancelled */
    private Map<Integer, ScheduledFuture<?>> scheduledStops = new Hashtable<Integer, ScheduledFuture<?>>();


    private final Log logger = LogFactory.getLog(getClass());
    
    public AuditManagerImpl(final int defaultBatchSize) {
        this.defaultBatchSize = defaultBatchSize;
    }

    /**
     * Returns null when the agent has no message for that id.
     */
    public AuditMessageHolder getMessage(String serverId, FlowId flowId, String messageId) throws AuditNotEnabledException {
        RemoteContext.setServerId(serverId);
        // no flow audit permission is asserted to get a message

        com.garletia.mmc.agent.v3.dto.AuditMessageHolder pair = auditService.getMessage(toDTO(flowId),
            messageId);

        if (pair == null)
            return null;

        return toDto(pair);
    }

    /**
     * Only application and name are copied into the agent FlowId.
     */
    protected final com.garletia.mmc.agent.v3.dto.FlowId toDTO(FlowId flowId) {
        final com.garletia.mmc.agent.v3.dto.FlowId id = new com.garletia.mmc.agent.v3.dto.FlowId();
        id.setApplication(flowId.getApplication());
        id.setName(flowId.getName());
        return id;
    }

    /**
     * The reverse of the conversion above, again copying only application and name.
     */
    protected final FlowId toDTO(com.garletia.mmc.agent.v3.dto.FlowId flowId) {
        final FlowId id = new FlowId();
        id.setApplication(flowId.getApplication());
        id.setName(flowId.getName());
        return id;
    }

    /**
     * The before, after and in-endpoint messages may be null and stay null. The out-endpoint list
     * is left unset when the agent sent none. getMessages is iterated without a null check, so the
     * agent holder must carry a non-null list.
     */
    protected final AuditMessageHolder toDto(com.garletia.mmc.agent.v3.dto.AuditMessageHolder holder) {
        final AuditMessageHolder dto = new AuditMessageHolder();
        dto.setBeforeMessage(toDto(holder.getBeforeMessage()));
        dto.setAfterMessage(toDto(holder.getAfterMessage()));
        dto.setInEndpointMessage(toDto(holder.getInEndpointMessage()));

        if (holder.getOutEndpointMessages() != null) {
            final List<AuditMessage> messages = new ArrayList<AuditMessage>();
            for (com.garletia.mmc.agent.v3.dto.AuditMessage message : holder.getOutEndpointMessages()) {
                messages.add(toDto(message));
            }
            dto.setOutEndpointMessages(messages);
        }
        final List<AuditMessage> messages = new ArrayList<AuditMessage>();
        for (com.garletia.mmc.agent.v3.dto.AuditMessage message : holder.getMessages()) {
            messages.add(toDto(message));
        }
        dto.setMessages(messages);
        return dto;
    }

    /**
     * Copies field by field; the property maps are passed on as given, and the payload becomes
     * display text.
     */
    protected final AuditMessage toDto(com.garletia.mmc.agent.v3.dto.AuditMessage msg) {
        if (msg == null)
            return null;

        final AuditMessage dto = new AuditMessage();
        dto.setTimestamp(msg.getTimestamp());
        dto.setNanoTimestamp(msg.getNanoTimestamp());
        dto.setType(toDTO(msg.getType()));
        dto.setInboundProperties(msg.getInboundProperties());
        dto.setOutboundProperties(msg.getOutboundProperties());
        dto.setInvocationProperties(msg.getInvocationProperties());
        dto.setSessionProperties(msg.getSessionProperties());
        dto.setPayload(getPayloadText(msg.getPayload()));
        return dto;
    }

    /**
     * Endpoint types map one to one. Any other type is cast to MessageProcessorType, so an
     * unexpected subtype fails the cast. The phase must be BEFORE or AFTER, or an
     * IllegalArgumentException is thrown.
     */
    protected final AuditMessage.Type toDTO(com.garletia.mmc.agent.v3.dto.AuditMessage.Type type) {
        if (type instanceof com.garletia.mmc.agent.v3.dto.AuditMessage.EndpointType) {
            switch ((com.garletia.mmc.agent.v3.dto.AuditMessage.EndpointType) type) {
            case INBOUND:
                return AuditMessage.EndpointType.INBOUND;
            case OUTBOUND:
                return AuditMessage.EndpointType.OUTBOUND;
            }
            // Reached only when the switch matched neither INBOUND nor OUTBOUND.
            throw new IllegalArgumentException("Unrecognized type <" + type + ">");
        } else {
            final com.garletia.mmc.agent.v3.dto.AuditMessage.MessageProcessorType messageProcessorType = (com.garletia.mmc.agent.v3.dto.AuditMessage.MessageProcessorType) type;

            final AuditMessage.Phase phase;
            switch (messageProcessorType.getPhase()) {
            case AFTER:
                phase = AuditMessage.Phase.AFTER;
                break;
            case BEFORE:
                phase = AuditMessage.Phase.BEFORE;
                break;
            default:
                throw new IllegalArgumentException("Unknown phase <" + messageProcessorType.getPhase() + ">");
            }
            return new AuditMessage.MessageProcessorType(messageProcessorType.getName(), phase,
                messageProcessorType.isInternal());
        }
    }

    /**
     * A null payload stays null, NullPayload becomes "<null>", and a StreamPayload is shown by its
     * stream class name, because its content is not rendered. Any other object falls back to
     * toString.
     */
    private String getPayloadText(final Object payload) {
        if (payload == null) {
            return null;
        }
        final String text;
        if (payload instanceof NullPayload) {
            text = "<null>";
        } else if (payload instanceof StreamPayload) {
            text = "Stream of type " + ((StreamPayload) payload).getStreamClassName();
        } else {
            text = payload.toString();
        }
        return text;
    }

    /**
     * since is passed through unchanged to the agent.
     */
    public AuditMessages getMessages(String serverId, FlowId flowId, long since) throws AuditNotEnabledException {
        RemoteContext.setServerId(serverId);
        // no flow audit permission is asserted to get message summaries
        return toDTO(flowId, auditService.getMessages(toDTO(flowId), since));
    }

    /**
     * Every summary is tagged with the caller's flowId rather than one from the agent. Processing
     * time is the agent's nanosecond value. The paging result uses offset 0 and total dtos.size(),
     * so the whole list is a single page.
     */
    protected final AuditMessages toDTO(final FlowId flowId,
                                        final com.garletia.mmc.agent.v3.dto.AuditMessages auditMessages) {
        final List<AuditMessageSummary> dtos = new ArrayList<AuditMessageSummary>();
        final List<com.garletia.mmc.agent.v3.dto.AuditMessageSummary> messages = auditMessages.getMessageSummaries();
        for (com.garletia.mmc.agent.v3.dto.AuditMessageSummary message : messages) {
            final AuditMessageSummary dto = new AuditMessageSummary();
            dto.setId(message.getId());
            dto.setFlowId(flowId);
            dto.setInPayloadSummary(getPayloadText(message.getInPayloadSummary()));
            dto.setOutPayloadSummary(getPayloadText(message.getOutPayloadSummary()));
            dto.setProcessingTime(message.getNanoProcessingTime());
            dto.setTimestamp(message.getTimestamp());
            dtos.add(dto);
        }
        
        // all summaries wrapped as a single page load result
        AuditMessages holderDto = new AuditMessages();
        holderDto.setMessageSummaries(new BasePagingLoadResult<AuditMessageSummary>(dtos, 0, dtos.size()));
        holderDto.setLastReceivedDate(auditMessages.getLastReceivedDate());
        holderDto.setStatus(toDto(auditMessages.getStatus()));
        
        return holderDto;
    }

    /**
     * Converts the request map, makes a single agent call for all flows, and keys the results by
     * the converted agent FlowIds. Flows the agent leaves out of its answer are absent from the
     * result.
     */
    public Map<FlowId, AuditMessages> getMessages(String serverId, final Map<FlowId, Long> flowIds)
        throws AuditNotEnabledException {
        RemoteContext.setServerId(serverId);
        // no flow audit permission is asserted to get message summaries
        final Map<com.garletia.mmc.agent.v3.dto.FlowId, Long> request = new HashMap<com.garletia.mmc.agent.v3.dto.FlowId, Long>();
        for (Map.Entry<FlowId, Long> entry : flowIds.entrySet()) {
            request.put(toDTO(entry.getKey()), entry.getValue());
        }

        final Map<FlowId, AuditMessages> allMessages = new HashMap<FlowId, AuditMessages>();
        for (Map.Entry<com.garletia.mmc.agent.v3.dto.FlowId, com.garletia.mmc.agent.v3.dto.AuditMessages> entry : auditService.getMessages(
            request).entrySet()) {
            final FlowId flowId = toDTO(entry.getKey());
            allMessages.put(flowId, toDTO(flowId, entry.getValue()));
        }

        return allMessages;
    }

    private AuditService auditService;

    /**
     * No permission is asserted; the result is null for a status that toDto does not map.
     */
    public AuditStatus getStatus(String serverId, FlowId flowId) {
        RemoteContext.setServerId(serverId);
        final com.garletia.mmc.agent.v3.dto.AuditStatus auditStatus = auditService.getStatus(toDTO(flowId));
        return toDto(auditStatus);
    }

    /**
     * The permission check runs before the server is set or the agent is contacted.
     */
    public void captureNextBatch(String serverId, FlowId flowId) throws AuditNotEnabledException {
        accessControlManager.assertAccess("MANAGE_FLOW_AUDIT");
        RemoteContext.setServerId(serverId);
        auditService.captureNextBatch(toDTO(flowId), this.defaultBatchSize);
    }

    /**
     * Capture comes first, so if it throws (access denied or AuditNotEnabledException) no session
     * is counted and no timer is scheduled. The returned id is what cancelScheduledTimers accepts.
     */
    public Integer start(String serverId, FlowId flowId, long ttlInMs) throws AuditNotEnabledException {
        captureNextBatch(serverId, flowId);
        return scheduleAuditingStop(ttlInMs, serverId, flowId);
    }
    
    /**
     * Reads without the manager lock and returns the ttl as last set, not the time left; null when
     * no session is recorded for the pair.
     */
    public Long getAuditTTL (String serverId, FlowId flowId) {
        AuditingMetadata metadata = flowAuditMonitor.get(new AbstractMap.SimpleImmutableEntry<String, FlowId> (serverId, flowId));
        if (metadata != null) {
            return metadata.getTtl();
        }
        else {
            return null;
        }
    }

    public void pause(String serverId, FlowId flowId) throws AuditNotEnabledException {
        accessControlManager.assertAccess("MANAGE_FLOW_AUDIT");
        RemoteContext.setServerId(serverId);
        auditService.pause(toDTO(flowId));
    }

    public void continueAudit(String serverId, FlowId flowId) throws AuditNotEnabledException {
        accessControlManager.assertAccess("MANAGE_FLOW_AUDIT");
        RemoteContext.setServerId(serverId);
        auditService.continueAudit(toDTO(flowId));
    }

    /**
     * A forced stop needs the admin permission and stops the agent whatever the user count, even
     * with no recorded session. A plain stop with no recorded session does nothing on the agent.
     * Example: two starts give users 2; the first stop leaves 1 and auditing continues; the second
     * reaches 0, stops the agent and removes the entry.
     */
    public void stop(String serverId, FlowId flowId, boolean forceStop) throws AuditNotEnabledException {
        if (forceStop) {
            accessControlManager.assertAccess("MANAGE_FLOW_AUDIT_ADMIN_FUNCTIONS");
        } else {
            accessControlManager.assertAccess("MANAGE_FLOW_AUDIT");
        }
        
        synchronized (this) {
            AbstractMap.SimpleImmutableEntry<String, FlowId> key = new AbstractMap.SimpleImmutableEntry<String, FlowId> (serverId, flowId);
            AuditingMetadata metadata = flowAuditMonitor.get(key);
            boolean stop = false;

            if (metadata != null) {            
                stop = metadata.stopInstance();                
            }
            
            if (stop || forceStop) {
                // The entry is removed only after auditService.stop returns; if it throws, the
                // entry stays with its lowered count.
                RemoteContext.setServerId(serverId);
                auditService.stop(toDTO(flowId));
                flowAuditMonitor.remove(key);
            }        
            
        }
    }
    
    /**
     * cancel(true) may interrupt a timer already running. Unknown or finished ids are skipped.
     * Cancelling only drops the timer, so the session's user count stays as it was.
     */
    public void cancelScheduledTimers(List<Integer> scheduledIds) {
        for (Integer scheduledId : scheduledIds) {
            ScheduledFuture<?> future = this.scheduledStops.get(scheduledId);
            if (future != null) {
                future.cancel(true);
                this.scheduledStops.remove(scheduledId);
            }
        }
    }

    public void purgeMessages(String serverId, FlowId flowId) throws AuditNotEnabledException {
        accessControlManager.assertAccess("MANAGE_FLOW_AUDIT");
        RemoteContext.setServerId(serverId);
        auditService.purgeMessages(toDTO(flowId));
    }
    
    /**
     * Returns null for any agent status not listed here.
     */
    private AuditStatus toDto(final com.garletia.mmc.agent.v3.dto.AuditStatus auditStatus) {
        switch (auditStatus) {
            case CAPTURING:
                return AuditStatus.CAPTURING;
            case DISABLED:
                return AuditStatus.DISABLED;
            case PAUSED:
                return AuditStatus.PAUSED;
            case FULL:
                return AuditStatus.FULL;
        }
        return null;
    }
    
    /**
     * Lists every recorded session with its server id, flow, last start time and current user
     * count.
     */
    public List<ServerFlowId> getAuditedFlows() {
        accessControlManager.assertAccess("MANAGE_FLOW_AUDIT_ADMIN_FUNCTIONS");
        List<ServerFlowId> serverFlowIds = new ArrayList<ServerFlowId>();
        
        for (Map.Entry<AbstractMap.SimpleImmutableEntry<String, FlowId>, AuditingMetadata> auditedEntry : flowAuditMonitor.entrySet()) {
            AbstractMap.SimpleImmutableEntry<String, FlowId> auditedFlow = auditedEntry.getKey();
            AuditingMetadata auditingMetadata = auditedEntry.getValue();
            ServerFlowId serverFlowId = new ServerFlowId(auditedFlow.getKey(), auditedFlow.getValue(), auditingMetadata.getLastStarted(), auditingMetadata.getUsers());
            serverFlowIds.add(serverFlowId);
        }
        return serverFlowIds;
    }

    /**
     * Must be set before any method that calls the agent.
     */
    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    /**
     * Must be set before any method that asserts access, including stop and the automatic stops it
     * serves.
     */
    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }

}
