/*
 * Reports on the running Mule context and its agents, and starts or stops the agent context.
 * getInfo merges properties copied from the MuleContext MBean, when it is registered, with a
 * standalone flag and the product version. The MBean lookup polls, so a caller can block for about
 * a minute before getting null. The agent listing omits WrapperManagerAgent when not running
 * standalone.
 */
package com.garletia.mmc.agent.service.impl;

import com.garletia.mmc.agent.v3.dto.AgentInfo;
import com.garletia.mmc.agent.v3.dto.MuleContextInfo;
import com.garletia.mmc.agent.v3.service.MuleContextService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.mule.api.agent.Agent;
import org.mule.api.registry.RegistrationException;
import org.mule.config.MuleManifest;
import org.mule.module.management.agent.WrapperManagerAgent;
import org.mule.module.management.mbean.MuleServiceMBean;
import org.mule.util.BeanUtils;

/**
 * Service for Mule context operations.
 *
 */
public class MuleContextServiceImpl extends AbstractService implements MuleContextService
{
    
    @Override
    public MuleContextInfo getInfo() throws Exception
    {
        MuleContextInfo info = new MuleContextInfo();
        
        // A null proxy leaves the MBean-derived fields at their defaults, but the standalone flag
        // and version are still filled.
        MuleServiceMBean proxy = getMuleServiceMBean();
        if (proxy != null)
        {
            BeanUtils.copyProperties(info, proxy);
        }
        info.setStandalone(isStandalone());
        info.setAgentVersion(getAgentVersion());

        return info;
    }

    protected MuleServiceMBean getMuleServiceMBean() throws MalformedObjectNameException
    {
        ObjectName on = jmxSupport.getObjectName(String.format("%s:%s", getDomain(), "name=MuleContext"));
        
        // Up to 12 checks with 5000 ms sleeps, about 60 seconds in total; registration is checked
        // before each sleep, so a bean that is already registered returns at once. Once the thread
        // is interrupted, the restored flag makes each later sleep throw immediately, so the
        // remaining checks run without waiting.
        for (int i = 0;i < 12;i++)
        {
            if (mBeanServer.isRegistered(on))
            {
                return (MuleServiceMBean) MBeanServerInvocationHandler.newProxyInstance(mBeanServer, on, MuleServiceMBean.class, false);
            }
            try
            {
                Thread.sleep(5000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        
        if (logger.isWarnEnabled())
        {
            logger.warn(String.format("Bean <%s> is not registered in <%s>", on, mBeanServer));
        }
        // Null is returned after the warning; getInfo handles that case.
        return null;
    }

    protected boolean isStandalone()
    {
        // Standalone is decided only by the presence of the mule.home system property; environment
        // variables are not consulted.
        if (System.getProperty("mule.home") != null)
        {
            return true;
        }

        return false;
    }
    
    @Override
    public void start() throws Exception
    {
        getAgentContext().start();
    }

    @Override
    public void stop() throws Exception
    {
        getAgentContext().stop();
    }

    public MBeanServer getMBeanServer()
    {
        return mBeanServer;
    }

    public void setMBeanServer(MBeanServer mBeanServer)
    {
        this.mBeanServer = mBeanServer;
    }

	private String getAgentVersion() throws RegistrationException
	{
		// The version reported is the Mule product version from MuleManifest.
		return MuleManifest.getProductVersion();
	}
	
	@Override
	public List<AgentInfo> getAgentsRunning() throws Exception
	{
		// Lists every registered Agent by name and description, and isStandalone is re-evaluated
		// for each agent before a WrapperManagerAgent is skipped.
		Collection<Agent> agents = getAgentContext().getRegistry().lookupObjects(Agent.class);
        List<AgentInfo> agentInfos = new ArrayList<AgentInfo>(agents.size());

        for (Agent agent : agents)
        {
        	if (!isStandalone())
        	{
                if (agent instanceof WrapperManagerAgent)
                {
                    continue;
                }                
        	}
        	
            AgentInfo agentInfo = new AgentInfo();
            agentInfo.setName(agent.getName());
            agentInfo.setDescription(agent.getDescription());

            agentInfos.add(agentInfo);
        }

        return agentInfos;
    }
	

}
