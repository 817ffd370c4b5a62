package com.garletia.common.agent.jmx;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * An interface for browsing JMX beans and attributes, as well as managing
 * JMX collectors.
 *
 */
public interface JmxService {

    /**
     * Lists all JMX domains in current MBean server.
     *
     * @return list of domain names
     */
    List<String> getDomains();

    /**
     * Lists the MBeans for a given domain.
     *
     * @param domain an MBean domain, as returned by getDomains
     * @return the names of the MBeans for the given domain
     * @throws javax.management.MalformedObjectNameException
     * @throws NullPointerException
     */
    Set<ObjectName> getMBeansForDomain(String domain)
            throws MalformedObjectNameException, NullPointerException;

    /**
     * Lists all the JMX MBean attributes.
     *
     * @param objectName The name of the MBean
     * @return a map of attribute names and values
     * @throws IntrospectionException
     * @throws InstanceNotFoundException
     * @throws MalformedObjectNameException
     * @throws ReflectionException
     * @throws NullPointerException
     */
    Map<String, String> getAttributes(String objectName)
            throws IntrospectionException, InstanceNotFoundException,
            MalformedObjectNameException, ReflectionException, NullPointerException;

    /**
     * Takes the whole list, whereas setJmxCollector takes one collector and deleteJmxCollector
     * takes the object name as a string.
     */
    void setJmxCollectors(List<JmxCollectorInfo> collectors);

    void deleteJmxCollector(String objectName);

    void setJmxCollector(JmxCollectorInfo collector);
}
