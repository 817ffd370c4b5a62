/*
 * Exposes the v3 audit API over servers running either agent generation. Each public method
 * resolves the current server through getServer. When isAtLeastMule3 is true, it forwards the
 * FlowId unchanged to auditService3. Otherwise it calls auditService2 with the flow's name,
 * converts the returned v2 objects into v3 DTOs through the private toDTO overloads, and rethrows
 * the v2 AuditNotEnabledException as the v3 one. The branch is chosen on every call from
 * RemoteContext, so the server id must be set before each call and both services must be injected.
 */
package com.garletia.mmc.adaptor;

import com.garletia.mmc.agent.v2.dto.ServiceAuditMessage;
import com.garletia.mmc.agent.v2.dto.ServiceAuditMessageHolder;
import com.garletia.mmc.agent.v2.dto.ServiceAuditMessagePairSummary;
import com.garletia.mmc.agent.v3.dto.AuditMessage;
import com.garletia.mmc.agent.v3.dto.AuditMessageHolder;
import com.garletia.mmc.agent.v3.dto.AuditMessageSummary;
import com.garletia.mmc.agent.v3.dto.AuditMessages;
import com.garletia.mmc.agent.v3.dto.AuditStatus;
import com.garletia.mmc.agent.v3.dto.FlowId;
import com.garletia.mmc.agent.v3.exception.AuditNotEnabledException;
import com.garletia.mmc.agent.v3.service.AuditService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Service Adaptor for {@link AuditService}
 */
public class AuditServiceAdaptor extends AbstractServiceAdaptor implements AuditService
{
    /**
     * Agent service for servers where isAtLeastMule3 is false; it addresses flows by name only,
     * and its results need conversion.
     */
    private com.garletia.mmc.agent.v2.service.AuditService auditService2;
    /**
     * Agent service for servers where isAtLeastMule3 is true; its results are returned without
     * conversion.
     */
    private com.garletia.mmc.agent.v3.service.AuditService auditService3;

    /**
     * Keeps only the service name from the v2 exception, wrapped as a FlowId; the v2 exception
     * itself is not attached to the new one.
     */
    protected final AuditNotEnabledException toAuditNotEnabledException(com.garletia.mmc.agent.v2.exception.AuditNotEnabledException auditNotEnabledException)
    {
        return new AuditNotEnabledException(new FlowId(auditNotEnabledException.getServiceName()));
    }

    public void captureNextBatch(FlowId flowId, int batchSize)
    {
        // The server is resolved again here, so a missing RemoteContext server id throws
        // IllegalStateException before any agent call is made.
        if (getServer().isAtLeastMule3())
        {
            auditService3.captureNextBatch(flowId, batchSize);
        }
        else
        {
            auditService2.captureNextBatch(flowId.getName(), batchSize);
        }

    }

    public void continueAudit(FlowId flowId) throws AuditNotEnabledException
    {
        if (getServer().isAtLeastMule3())
        {
            auditService3.continueAudit(flowId);
        }
        else
        {
            try
            {
                auditService2.continueServiceAudit(flowId.getName());
            }
            catch (com.garletia.mmc.agent.v2.exception.AuditNotEnabledException e)
            {
                throw toAuditNotEnabledException(e);
            }
        }
    }

    public AuditMessageHolder getMessage(FlowId flowId, String messageId) throws AuditNotEnabledException
    {
        if (getServer().isAtLeastMule3())
        {
            return auditService3.getMessage(flowId, messageId);
        }
        else
        {
            try
            {
                // The v2 holder is flattened into one ordered message list by the holder overload
                // of toDTO; a null holder maps to null.
                return this.toDTO(auditService2.getAuditMessage(flowId.getName(), messageId));
            }
            catch (com.garletia.mmc.agent.v2.exception.AuditNotEnabledException e)
            {
                throw toAuditNotEnabledException(e);
            }
        }
    }

    public AuditMessages getMessages(FlowId flowId) throws AuditNotEnabledException
    {
        if (getServer().isAtLeastMule3())
        {
            return auditService3.getMessages(flowId);
        }
        else
        {
            try
            {
                // A null v2 result becomes null rather than an empty AuditMessages.
                return this.toDTO(auditService2.getAuditMessages(flowId.getName()));
            }
            catch (com.garletia.mmc.agent.v2.exception.AuditNotEnabledException e)
            {
                throw toAuditNotEnabledException(e);
            }
        }
    }

    public Map<FlowId, AuditMessages> getMessages(Map<FlowId, Long> flowIds) throws AuditNotEnabledException
    {
        if (getServer().isAtLeastMule3())
        {
            return auditService3.getMessages(flowIds);
        }
        else
        {
            try
            {
                // On the v2 path each flow is fetched separately, with its Long value passed as
                // the second argument. Flows whose result is null are left out, so the map may
                // hold fewer keys than flowIds: three flows with one null answer give a map of two
                // entries.
                Map<FlowId, AuditMessages> allMessages = new HashMap<FlowId, AuditMessages>();
                for (Map.Entry<FlowId, Long> entry : flowIds.entrySet())
                {
                    com.garletia.mmc.agent.v2.dto.AuditMessages auditMessages = auditService2.getAuditMessages(entry.getKey().getName(), entry.getValue());
                    if (auditMessages != null)
                    {
                        allMessages.put(entry.getKey(), toDTO(auditMessages));
                    }
                }
                return allMessages;
            }
            catch (com.garletia.mmc.agent.v2.exception.AuditNotEnabledException e)
            {
                // An exception on any flow ends the loop, and results already gathered for earlier
                // flows are discarded.
                throw toAuditNotEnabledException(e);
            }
        }
    }

    public AuditMessages getMessages(FlowId flowId, long since) throws AuditNotEnabledException
    {
        if (getServer().isAtLeastMule3())
        {
            return auditService3.getMessages(flowId, since);
        }
        else
        {
            try
            {
                return toDTO(auditService2.getAuditMessages(flowId.getName(), since));
            }
            catch (com.garletia.mmc.agent.v2.exception.AuditNotEnabledException e)
            {
                throw toAuditNotEnabledException(e);
            }
        }
    }

    /**
     * Null passes through as null. The summary list must be non-null because toDTOs reads its
     * size, and the last received date is copied as is.
     */
    private AuditMessages toDTO(com.garletia.mmc.agent.v2.dto.AuditMessages auditMessages)
    {
        if (auditMessages == null)
        {
            return null;
        }
        return new AuditMessages(auditMessages.getLastReceivedDate(), toDTOs(auditMessages.getMessageSummaries()),
                toDTO(auditMessages.getStatus()));
    }

    /**
     * Maps v2 status constants to v3 ones by matching name; a constant without a case here throws
     * IllegalArgumentException, so a new v2 value needs its own case.
     */
    private AuditStatus toDTO(com.garletia.mmc.agent.v2.dto.AuditStatus status)
    {
        if (status == null)
        {
            return null;
        }
        switch (status)
        {
        case CAPTURING:
            return AuditStatus.CAPTURING;
        case DISABLED:
            return AuditStatus.DISABLED;
        case FULL:
            return AuditStatus.FULL;
        case PAUSED:
            return AuditStatus.PAUSED;
        default:
            throw new IllegalArgumentException("Unknown type <" + status + ">");
        }
    }

    /**
     * Builds the v3 list in fixed order: inbound endpoint, before component, after component, then
     * each outbound endpoint message. With two outbound messages the list has five entries. The
     * three single messages are dereferenced by the message overload of toDTO, so each must be
     * non-null, while a null outbound list adds nothing.
     */
    private AuditMessageHolder toDTO(ServiceAuditMessageHolder auditMessage)
    {
        if (auditMessage == null)
        {
            return null;
        }
        List<AuditMessage> messages = new LinkedList<AuditMessage>();
        messages.add(toDTO(auditMessage.getInEndpointMessage()));
        messages.add(toDTO(auditMessage.getBeforeComponentMessage()));
        messages.add(toDTO(auditMessage.getAfterComponentMessage()));
        messages.addAll(toDTO3s(auditMessage.getOutEndpointMessages()));
        return new AuditMessageHolder(auditMessage.getId(), messages, auditMessage.getLastModified());
    }

    /**
     * Copies each field one to one; only the type needs translation, through the Type overload.
     */
    private AuditMessage toDTO(ServiceAuditMessage inEndpointMessage)
    {
        AuditMessage auditMessage = new AuditMessage();
        auditMessage.setInboundProperties(inEndpointMessage.getInboundProperties());
        auditMessage.setInvocationProperties(inEndpointMessage.getInvocationProperties());
        auditMessage.setNanoTimestamp(inEndpointMessage.getNanoTimestamp());
        auditMessage.setOutboundProperties(inEndpointMessage.getOutboundProperties());
        auditMessage.setPayload(inEndpointMessage.getPayload());
        auditMessage.setSessionProperties(inEndpointMessage.getSessionProperties());
        auditMessage.setTimestamp(inEndpointMessage.getTimestamp());
        auditMessage.setType(toDTO(inEndpointMessage.getType()));
        return auditMessage;
    }

    /**
     * Component phases become new ComponentType objects carrying BEFORE or AFTER, while endpoint
     * kinds map to the shared EndpointType constants; a null type stays null and any unlisted
     * value throws IllegalArgumentException.
     */
    private AuditMessage.Type toDTO(com.garletia.mmc.agent.v2.dto.ServiceAuditMessage.Type type)
    {
        if (type == null)
        {
            return null;
        }
        switch (type)
        {
        case AFTER_COMPONENT:
            return new AuditMessage.ComponentType(AuditMessage.Phase.AFTER);
        case BEFORE_COMPONENT:
            return new AuditMessage.ComponentType(AuditMessage.Phase.BEFORE);
        case INBOUND_ENDPOINT:
            return AuditMessage.EndpointType.INBOUND;
        case OUTBOUND_ENDPOINT:
            return AuditMessage.EndpointType.OUTBOUND;
        default:
            throw new IllegalArgumentException("Unknown type <" + type + ">");
        }
    }

    /**
     * Returns an empty list rather than null when there are no outbound messages, so addAll in the
     * holder conversion always receives a list.
     */
    private List<AuditMessage> toDTO3s(List<ServiceAuditMessage> outEndpointMessages)
    {
        List<AuditMessage> messages = new ArrayList<AuditMessage>();
        if (outEndpointMessages != null)
        {
            for (ServiceAuditMessage message : outEndpointMessages)
            {
                messages.add(toDTO(message));
            }
        }
        return messages;
    }

    /**
     * Presizes the result to the input size and keeps input order, converting each summary in
     * turn.
     */
    private List<AuditMessageSummary> toDTOs(List<ServiceAuditMessagePairSummary> messageSummaries)
    {
        List<AuditMessageSummary> serviceAuditMessagePairSummaries = new ArrayList<AuditMessageSummary>(
                messageSummaries.size());
        for (ServiceAuditMessagePairSummary serviceAuditMessagePairSummary : messageSummaries)
        {
            serviceAuditMessagePairSummaries.add(toDTO(serviceAuditMessagePairSummary));
        }
        return serviceAuditMessagePairSummaries;
    }

    /**
     * Copies id, both payload summaries, processing time and timestamp field by field.
     */
    private AuditMessageSummary toDTO(ServiceAuditMessagePairSummary serviceAuditMessagePairSummary)
    {
        AuditMessageSummary auditMessagePairSummary = new AuditMessageSummary();
        auditMessagePairSummary.setId(serviceAuditMessagePairSummary.getId());
        auditMessagePairSummary.setInPayloadSummary(serviceAuditMessagePairSummary.getInPayloadSummary());
        auditMessagePairSummary.setNanoProcessingTime(serviceAuditMessagePairSummary.getNanoProcessingTime());
        auditMessagePairSummary.setOutPayloadSummary(serviceAuditMessagePairSummary.getOutPayloadSummary());
        auditMessagePairSummary.setTimestamp(serviceAuditMessagePairSummary.getTimestamp());
        return auditMessagePairSummary;
    }

    public AuditStatus getStatus(FlowId flowId)
    {
        if (getServer().isAtLeastMule3())
        {
            return auditService3.getStatus(flowId);
        }
        else
        {
            // No exception translation is done on this path; a null v2 status comes back as null.
            return toDTO(this.auditService2.getAuditStatus(flowId.getName()));
        }
    }

    /**
     * Pause, purge and stop each follow the same two-way branch, translating only the v2
     * AuditNotEnabledException; other exceptions pass through unchanged.
     */
    public void pause(FlowId flowId) throws AuditNotEnabledException
    {
        if (getServer().isAtLeastMule3())
        {
            auditService3.pause(flowId);
        }
        else
        {
            try
            {
                this.auditService2.pauseServiceAudit(flowId.getName());
            }
            catch (com.garletia.mmc.agent.v2.exception.AuditNotEnabledException e)
            {
                throw toAuditNotEnabledException(e);
            }
        }
    }

    public void purgeMessages(FlowId flowId) throws AuditNotEnabledException
    {
        if (getServer().isAtLeastMule3())
        {
            auditService3.purgeMessages(flowId);
        }
        else
        {
            try
            {
                this.auditService2.purgeAuditMessages(flowId.getName());
            }
            catch (com.garletia.mmc.agent.v2.exception.AuditNotEnabledException e)
            {
                throw toAuditNotEnabledException(e);
            }

        }

    }

    public void stop(FlowId flowId) throws AuditNotEnabledException
    {
        if (getServer().isAtLeastMule3())
        {
            auditService3.stop(flowId);
        }
        else
        {
            try
            {
                this.auditService2.stopServiceAudit(flowId.getName());
            }
            catch (com.garletia.mmc.agent.v2.exception.AuditNotEnabledException e)
            {
                throw toAuditNotEnabledException(e);
            }
        }
    }

    public void setAuditService2(com.garletia.mmc.agent.v2.service.AuditService auditService2)
    {
        this.auditService2 = auditService2;
    }

    public void setAuditService3(com.garletia.mmc.agent.v3.service.AuditService auditService3)
    {
        this.auditService3 = auditService3;
    }

}
