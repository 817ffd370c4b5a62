/*
 * Base for agent services, holding the Mule context and deployment service injected through the
 * MuleContextAware and DeploymentServiceAware setters, which subclasses use to build JMX domain
 * names, tell embedded from standalone runs and look up a named application's context through
 * MuleContextHelper. The platform MBean server and auto-discovered JMX support are set up at
 * construction.
 */
package com.garletia.mmc.agent.service.impl;

import com.garletia.mmc.agent.util.MuleContextHelper;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.DeploymentServiceAware;
import org.mule.module.management.support.AutoDiscoveryJmxSupportFactory;
import org.mule.module.management.support.JmxSupport;
import org.mule.module.management.support.JmxSupportFactory;
import org.springframework.beans.factory.InitializingBean;

public abstract class AbstractService implements MuleContextAware,
		InitializingBean, DeploymentServiceAware {

	protected final Log logger = LogFactory.getLog(getClass());

	private MuleContext muleContext;
	private DeploymentService deploymentService;

	protected MBeanServer mBeanServer;
	protected JmxSupportFactory jmxSupportFactory = AutoDiscoveryJmxSupportFactory
			.getInstance();
	/**
	 * Field initializers run in declaration order, so jmxSupportFactory must stay declared above
	 * this line.
	 */
	protected JmxSupport jmxSupport = jmxSupportFactory.getJmxSupport();

	public AbstractService() {

		this.mBeanServer = ManagementFactory.getPlatformMBeanServer();
	}

	public void setMuleContext(MuleContext context) {
		this.muleContext = context;
	}

	public final void setDeploymentService(
			DeploymentService deploymentService) {
		this.deploymentService = deploymentService;
	}

	protected String getGlobalDomain() {
		return "Mule";
	}

	protected String getDomain() {
		// Needs setMuleContext to have run first, or this throws a NullPointerException; a
		// configuration id of "app1" yields "Mule.app1".
		return new StringBuilder().append("Mule.")
				.append(muleContext.getConfiguration().getId()).toString();
	}

	public void afterPropertiesSet() throws Exception {
	}

	protected final MuleContext getAgentContext() {
		return muleContext;
	}

	protected final DeploymentService getDeploymentService() {
		return this.deploymentService;
	}

	protected final boolean isEmbedded() {
		return !getAgentContext().getConfiguration().isStandalone();
	}
	
	protected MuleContext getContext(String applicationName) {
		// Passes both injected references, so both setters must have been called before this.
		return MuleContextHelper.getContext(applicationName,muleContext,deploymentService);
	}

}
