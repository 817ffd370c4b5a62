/*
 * Implements the v3 MuleContextService contract for the console while still serving older agents.
 * The two read methods try the v3 client first and fall back to the v2 client when Spring remoting
 * throws RemoteAccessException, converting the v2 DTOs into v3 ones. The lifecycle methods instead
 * choose a client up front from getServer().isAtLeastMule3(). Both clients are set through setters
 * and must be present before the calls that use them.
 */
package com.garletia.mmc.adaptor;

import com.garletia.mmc.agent.v3.dto.AgentInfo;
import com.garletia.mmc.agent.v3.dto.MuleContextInfo;
import com.garletia.mmc.agent.v3.service.MuleContextService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.remoting.RemoteAccessException;

public class MuleContextServiceAdaptor extends AbstractServiceAdaptor implements MuleContextService {

    private com.garletia.mmc.agent.v2.service.MuleContextService muleContextService2;
    private com.garletia.mmc.agent.v3.service.MuleContextService muleContextService3;

    /**
     * Any RemoteAccessException from the v3 call, not only a version mismatch, triggers the v2
     * retry; other exceptions propagate unchanged, and a failure in the retry propagates as well.
     */
    public List<AgentInfo> getAgentsRunning() throws Exception {
        try {
            return muleContextService3.getAgentsRunning();
        } catch (RemoteAccessException e) {
            return toAgentInfo3s(muleContextService2.getAgentsRunning());
        }
    }

    /**
     * Same try-then-fallback as getAgentsRunning, with the v2 result copied by toMuleContextInfo3.
     */
    public MuleContextInfo getInfo() throws Exception {
        try {
            return muleContextService3.getInfo();
        } catch (RemoteAccessException e) {
            return toMuleContextInfo3(muleContextService2.getInfo());
        }
    }

    /**
     * start and stop skip the fallback: the client is chosen by version, so a remoting failure
     * reaches the caller directly.
     */
    public void start() throws Exception {
        if (getServer().isAtLeastMule3()) {
            muleContextService3.start();
        } else {
            muleContextService2.start();
        }
    }

    public void stop() throws Exception {
        if (getServer().isAtLeastMule3()) {
            muleContextService3.stop();
        } else {
            muleContextService2.stop();
        }
    }

    private AgentInfo toAgentInfo3(com.garletia.mmc.agent.v2.dto.AgentInfo agentInfo) {
        AgentInfo agentInfo3 = new AgentInfo();
        agentInfo3.setDescription(agentInfo.getDescription());
        agentInfo3.setName(agentInfo.getName());
        return agentInfo3;
    }

    /**
     * Presizes the result and keeps the input order; only description and name are copied for each
     * agent, and a null list throws NullPointerException.
     */
    private List<AgentInfo> toAgentInfo3s(List<com.garletia.mmc.agent.v2.dto.AgentInfo> agentInfos) {
        List<AgentInfo> agentInfo3s = new ArrayList<AgentInfo>(agentInfos.size());
        for (com.garletia.mmc.agent.v2.dto.AgentInfo agentInfo : agentInfos) {
            agentInfo3s.add(toAgentInfo3(agentInfo));
        }
        return agentInfo3s;
    }

    /**
     * Copies each build, host, memory and lifecycle field into a fresh v3 record, passing the
     * values through unchanged.
     */
    protected final MuleContextInfo toMuleContextInfo3(com.garletia.mmc.agent.v2.dto.MuleContextInfo muleContextInfo) {
        MuleContextInfo muleContextInfo3 = new MuleContextInfo();
        muleContextInfo3.setAgentVersion(muleContextInfo.getAgentVersion());
        muleContextInfo3.setBuildDate(muleContextInfo.getBuildDate());
        muleContextInfo3.setBuildNumber(muleContextInfo.getBuildNumber());
        muleContextInfo3.setConfigBuilderClassName(muleContextInfo.getConfigBuilderClassName());
        muleContextInfo3.setCopyright(muleContextInfo.getCopyright());
        muleContextInfo3.setFreeMemory(muleContextInfo.getFreeMemory());
        muleContextInfo3.setHostIp(muleContextInfo.getHostIp());
        muleContextInfo3.setHostname(muleContextInfo.getHostname());
        muleContextInfo3.setInitialised(muleContextInfo.isInitialised());
        muleContextInfo3.setJdkVersion(muleContextInfo.getJdkVersion());
        muleContextInfo3.setLicense(muleContextInfo.getLicense());
        muleContextInfo3.setMaxMemory(muleContextInfo.getMaxMemory());
        muleContextInfo3.setOsVersion(muleContextInfo.getOsVersion());
        muleContextInfo3.setServerId(muleContextInfo.getServerId());
        muleContextInfo3.setStandalone(muleContextInfo.isStandalone());
        muleContextInfo3.setStartTime(muleContextInfo.getStartTime());
        muleContextInfo3.setStopped(muleContextInfo.getStopped());
        muleContextInfo3.setTotalMemory(muleContextInfo.getTotalMemory());
        muleContextInfo3.setVendor(muleContextInfo.getVendor());
        muleContextInfo3.setVersion(muleContextInfo.getVersion());
        return muleContextInfo3;
    }

    /**
     * Setter injection for both clients; getInfo and getAgentsRunning need both set, since either
     * may be called.
     */
    public void setMuleContextService2(com.garletia.mmc.agent.v2.service.MuleContextService muleContextService2) {
        this.muleContextService2 = muleContextService2;
    }

    public void setMuleContextService3(MuleContextService muleContextService3) {
        this.muleContextService3 = muleContextService3;
    }
}
