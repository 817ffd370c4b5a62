package com.garletia.mmc;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder class to create cluster flows given a list of node flows
 * using instantiated child classes in the flow hierarchy.
 * 
 * For details on the hierarchy and the properties 
 * of each class please see the documentation for the
 * following classes: 
 * <ul>
 *  <li>{@link Flow}
 *  <li>{@link BaseFlow}
 *  <li>{@link SimpleFlow}
 *  <li>{@link Service}
 * </ul> 
 */
public class ClusterFlowBuilder
{
    /**
     * Create a single cluster flow instance given a list of node flows.
     * The node flows are used to aggregate the flows statistics into totals,
     * averages and other aggregated (ie. cluster-level) measures.
     * 
     * @param clusterId Id of the cluster the flow belongs to.
     * @param clusterName Name of the cluster the flow belongs to.
     * @param nodeFlows List of node flows for which we're building the cluster flow.
     * @return A single cluster flow.
     */
    public static Flow createFlow(String clusterId, String clusterName, List<? extends Flow> nodeFlows)
    {
        // A null or empty list is refused up front, since the first node flow supplies the
        // result's class and its shared fields.
        if (null == nodeFlows || nodeFlows.isEmpty())
        {
            throw new IllegalArgumentException("A cluster flow must have at least one node flow");
        }

        // We'll grab an instance of the node flow implementation
        // to get all the instance variables initialized with contextual information
        Flow exemplar = nodeFlows.get(0);
        Flow result = null;
        // The result gets the exemplar's runtime class, so the BaseFlow, SimpleFlow and Service
        // casts of the exemplar below always hold.
        Class<? extends Flow> flowClz = exemplar.getClass();
        
        try
        {
            // Needs a public no-arg constructor. An exception thrown by the constructor itself is
            // not caught here and propagates.
            result = flowClz.newInstance();
        }
        catch (InstantiationException ie)
        {
            throw new IllegalArgumentException(String.format("The flow class %s does not have a default constructor", flowClz.getName()));
        }
        catch (IllegalAccessException iae)
        {
            throw new IllegalArgumentException(String.format("The default constructor in the flow class %s must be public", flowClz.getName()));
        }
        
        // Attributes specific to this cluster flow
        long aer  = 0;             // Async Events Received
        long ser  = 0;             // Sync Events Received
        long fe   = 0;             // Fatal Errors
        long ee   = 0;             // Execution Errors
        // Stays -1 when no events were processed, so that case reads as no average rather than 0.
        long at   = -1;            // Average Processing Time
        // These start values give way to any real node value, so with a single node the min and
        // max are just that node's.
        long mint = Long.MAX_VALUE; // Minimum Processing Time
        long maxt = -1;            // Maximum Processing Time
        long tProc = 0;            // Total processing time
        long pe = 0;               // Processed Events
        long ter = 0;              // Total Events Received
        
        // Now we process each individual node flow summing up the counters for cluster stats
        for (Flow nodeFlow : nodeFlows)
        {
            aer += nodeFlow.getAsyncEventsReceived();
            ser += nodeFlow.getSyncEventsReceived();
            fe  += nodeFlow.getFatalErrors();
            ee  += nodeFlow.getExecutionErrors();
            
            // Min and max are taken across nodes, not summed. Mins 5 and 3 give 3; maxes 40 and 90
            // give 90.
            if (nodeFlow.getMinProcessingTime() < mint) mint = nodeFlow.getMinProcessingTime();
            if (nodeFlow.getMaxProcessingTime() > maxt) maxt = nodeFlow.getMaxProcessingTime();
            
            tProc += nodeFlow.getTotalProcessingTime();
            pe    += nodeFlow.getProcessedEvents();
            ter   += nodeFlow.getTotalEventsReceived();
        }
        
        // These are attributes that are common across all flow types
        result.setMuleTargetId(MuleTargetId.clusterInstance(clusterId));
        result.setMuleTargetName(clusterName);
        // Description, flow id, type, status and inbound endpoints come from the first node only,
        // on the premise that every node runs the same flow.
        result.setDescription(exemplar.getDescription());
        result.setFlowId(exemplar.getFlowId());
        result.setType(exemplar.getType());
        result.setStatus(exemplar.getStatus());
        // Auditing is always disabled at the cluster level
        result.setAuditStatus(AuditStatus.DISABLED);
        // The inbound endpoint list is shared with the exemplar. The processor types and outbound
        // endpoints below are copied into new lists.
        result.setInboundEndpoints(exemplar.getInboundEndpoints());
        result.setAsyncEventsReceived(aer);
        result.setSyncEventsReceived(ser);
        result.setFatalErrors(fe);
        result.setExecutionErrors(ee);
        if (pe != 0)
        {
            // Integer division of the summed totals, which weights each node by its event count.
            // Total 1000 over 3 events gives 333, not the mean of the node averages.
            at = tProc / pe;
        }
        result.setAverageProcessingTime(at);
        result.setMinProcessingTime(mint);
        result.setMaxProcessingTime(maxt);
        result.setTotalProcessingTime(tProc);
        result.setProcessedEvents(pe);
        result.setTotalEventsReceived(ter);

        // Now we deal with the attributes specific to each type of flow         
        if (result instanceof BaseFlow)
        {
            BaseFlow baseFlowResult = (BaseFlow) result;
            BaseFlow baseFlow = (BaseFlow) exemplar;
            baseFlowResult.setName(baseFlow.getName());
        }

        if (result instanceof SimpleFlow)
        {
            SimpleFlow simpleResult = (SimpleFlow) result;
            SimpleFlow simple = (SimpleFlow) exemplar;
            
            simpleResult.setMessageSourceType(simple.getMessageSourceType());

            List<String> mpTypes = new ArrayList<String>();
            // Copied into a new list so the cluster flow and the exemplar do not share one list.
            mpTypes.addAll(simple.getMessageProcessorTypes());
            
            simpleResult.setMessageProcessorTypes(mpTypes);
        }

        if (result instanceof Service)
        {
            Service svcResult = (Service) result;
            Service svc = (Service) exemplar;
            
            List<String> outboundEPs = new ArrayList<String>();
            outboundEPs.addAll(svc.getOutboundEndpoints());

            svcResult.setOutboundEndpoints(outboundEPs);
            svcResult.setComponentType(svc.getComponentType());
            
            // Local sums that will be aggregated across node flows
            // to yield the total
            long ase   = 0;         // Async Events Sent
            long epe   = 0;         // Events Processed
            // As above, -1 and Long.MAX_VALUE give way to the first node's values.
            long met   = -1;        // Maximum Execution Time
            long mqs   = -1;        // Maximum Queue Size
            long mnt   = Long.MAX_VALUE; // Minimum Execution Time
            int  qs    = 0;         // Queue Size
            long reply = 0;         // Reply To Events Sent
            long ses   = 0;         // Sync Events Sent
            long tes   = 0;         // Total Events Sent
            long tet   = 0;         // Total Execution Time

            // Now we process each individual node flow summing up the counters for cluster stats
            for (Flow flow : nodeFlows)
            {
                // Every node flow must be a Service like the exemplar, or this cast throws
                // ClassCastException.
                Service service = (Service) flow;
                ase   += service.getAsyncEventsSent();
                epe   += service.getEventsProcessed();
                // Queue sizes are summed across nodes, while the max queue size below is the
                // largest single node's value.
                qs    += service.getQueueSize();
                reply += service.getReplyToEventsSent();
                ses   += service.getSyncEventsSent();
                tes   += service.getTotalEventsSent();
                tet   += service.getTotalExecutionTime();
                
                if (met < service.getMaxExecutionTime()) met = service.getMaxExecutionTime();
                if (mqs < service.getMaxQueueSize())   mqs = service.getMaxQueueSize();
                if (mnt > service.getMinExecutionTime()) mnt = service.getMinExecutionTime();
            }
            
            // Now we finally set the values
            svcResult.setAsyncEventsSent(ase);
            svcResult.setEventsProcessed(epe);
            svcResult.setMaxExecutionTime(met);
            svcResult.setMaxQueueSize(mqs);
            svcResult.setMinExecutionTime(mnt);
            svcResult.setQueueSize(qs);
            svcResult.setReplyToEventsSent(reply);
            svcResult.setSyncEventsSent(ses);
            svcResult.setTotalEventsSent(tes);
            svcResult.setTotalExecutionTime(tet);
        }
        
        return result;
    }
}
