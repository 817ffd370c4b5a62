/*
 * Reads and controls the service wrapper through its JMX management bean. Every public operation
 * first resolves a proxy with getProxy, which looks for the bean under the inherited global domain
 * and then under the wrapper's own domain, using the inherited mBeanServer and jmxSupport. When
 * neither name is registered, getInfo returns null while restart and both stop variants throw
 * WrapperNotEnabledException.
 */
package com.garletia.mmc.agent.service.impl;

import com.garletia.mmc.agent.v3.dto.WrapperManagerInfo;
import com.garletia.mmc.agent.v3.exception.WrapperNotEnabledException;
import com.garletia.mmc.agent.v3.service.WrapperManagerService;

import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.mule.util.BeanUtils;
import org.tanukisoftware.wrapper.jmx.WrapperManagerMBean;

public class WrapperManagerServiceImpl extends AbstractService implements WrapperManagerService {

	public WrapperManagerInfo getInfo() throws Exception {
		WrapperManagerInfo info = null;
		WrapperManagerMBean proxy = getProxy();
		if (proxy != null) {
			info = new WrapperManagerInfo();
			// Fills the new info object from the proxy's bean properties, so each property read
			// here becomes a JMX call on the registered bean.
			BeanUtils.copyProperties(info, proxy);
		}
		return info;
	}
	
	public void restart() throws Exception {
		WrapperManagerMBean proxy = getProxy();
		if (proxy != null) {
			proxy.restart();
		} else {
			throw new WrapperNotEnabledException();
		}
	}
	
	public void stop() throws MalformedObjectNameException, WrapperNotEnabledException {
		// Exit code 0 is the default for a plain stop.
		stop(0);
	}
	
	public void stop(int exitCode) throws MalformedObjectNameException, WrapperNotEnabledException {
		WrapperManagerMBean proxy = getProxy();
		if (proxy != null) {
			proxy.stop(exitCode);
		} else {
			throw new WrapperNotEnabledException();
		}
	}

	protected WrapperManagerMBean getProxy()
			throws MalformedObjectNameException {
		
		// With a global domain of "X" this yields "X:name=WrapperManager".
		String jmxNameForMule = String.format("%s:%s",getGlobalDomain(),"name=WrapperManager"); 
		ObjectName on = jmxSupport.getObjectName(jmxNameForMule);
		
		if (!mBeanServer.isRegistered(on)) {
			//if we can't obtain a wrapperManager mbean from mule context try with global defined wrapper
			on = jmxSupport.getObjectName("org.tanukisoftware.wrapper:type=WrapperManager");
			if (!mBeanServer.isRegistered(on)) {
				// Returning null instead of throwing lets each caller choose between an empty
				// result and WrapperNotEnabledException.
				return null;
			}
		}
		
		// The false flag makes a proxy that is not a notification broadcaster; each method called
		// on it is forwarded to the MBean server for the resolved name.
		WrapperManagerMBean proxy = (WrapperManagerMBean ) MBeanServerInvocationHandler.newProxyInstance(mBeanServer, on, WrapperManagerMBean.class, false);
		
		return proxy;
	}
}
