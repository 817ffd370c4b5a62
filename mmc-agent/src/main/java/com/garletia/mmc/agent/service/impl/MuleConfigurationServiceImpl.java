/*
 * Reads the MBean named "<domain>:name=Configuration" through a JMX proxy and copies its readable
 * bean properties into a new MuleConfigurationInfo.
 */
package com.garletia.mmc.agent.service.impl;

import com.garletia.mmc.agent.v3.dto.MuleConfigurationInfo;
import com.garletia.mmc.agent.v3.service.MuleConfigurationService;

import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import org.mule.module.management.mbean.MuleConfigurationServiceMBean;
import org.mule.util.BeanUtils;

/**
 * Service providing Configuration and information about Mule Server.
 *
 */
public class MuleConfigurationServiceImpl extends AbstractService implements MuleConfigurationService
{

    @Override
    public MuleConfigurationInfo getInfo() throws Exception
    {
        MuleConfigurationInfo info = new MuleConfigurationInfo();
        String jmxName = String.format("%s:%s", getDomain(), "name=Configuration");
        ObjectName on = jmxSupport.getObjectName(jmxName);
        // Unlike the MuleContext lookup, no registration check or wait is made; each property read
        // during copyProperties becomes a getAttribute call on the MBean server.
        MuleConfigurationServiceMBean proxy = (MuleConfigurationServiceMBean) MBeanServerInvocationHandler.newProxyInstance(mBeanServer, on, MuleConfigurationServiceMBean.class, false);
        BeanUtils.copyProperties(info, proxy);

        return info;
    }
}
