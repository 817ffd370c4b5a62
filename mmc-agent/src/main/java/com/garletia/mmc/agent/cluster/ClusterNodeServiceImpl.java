/*
 * Serves a node's cluster-ticket operations by converting between the agent's ClusterTicket DTO
 * and the core ClusteringTicket, and delegating storage, lookup, removal and licence checks to an
 * injected ClusterCoreExtension. setClusterCoreExtension must be called before the other public
 * methods, since each of them dereferences that field. Issuing validates the ticket, then flattens
 * node addresses and network interfaces into comma-separated strings; reading splits those strings
 * back into lists and ip/port pairs. IOExceptions from the extension surface as
 * ClusterNodeException.
 */
package com.garletia.mmc.agent.cluster;

import com.garletia.mmc.agent.service.impl.AbstractService;
import com.garletia.mmc.agent.v3.exception.ClusterNodeException;
import com.garletia.mmc.agent.v3_1.dto.ClusterNodeAddress;
import com.garletia.mmc.agent.v3_1.dto.ClusterTicket;
import com.garletia.mmc.agent.v3_1.service.ClusterNodeService;
import com.garletia.mmc.agent.web.ClusterCoreExtensionAware;
import com.garletia.mule.cluster.ClusteringTicket;
import com.garletia.mule.cluster.boot.ClusterCoreExtension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.util.StringUtils;

public class ClusterNodeServiceImpl extends AbstractService implements ClusterNodeService, ClusterCoreExtensionAware {
	/**
	 * Used both to join and to split node addresses and interfaces, so the two conversions must
	 * agree for a ticket to round-trip.
	 */
	private static final String IP_SEPARATOR = ",";
	
	private final Log log = LogFactory.getLog(getClass());
	
	/**
	 * Set through setClusterCoreExtension; null until then.
	 */
	private ClusterCoreExtension clusterCoreExtension;
	
	private static final String IPV4_REGEX = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
	
	/**
	 * Compiled once and shared; Pattern is thread-safe, and a fresh Matcher is made per check.
	 */
	private static Pattern IPV4_PATTERN = Pattern.compile(IPV4_REGEX);

	@Override
	public void issueTicket(ClusterTicket ticket) throws ClusterNodeException {
		// Runs outside the try, so validation failures reach the caller as
		// IllegalArgumentException, not ClusterNodeException.
		validateTicket(ticket);
		if (log.isDebugEnabled())
			log.debug(String.format("Issuing ticket %s to cluster \"%s\"", ticket.getClusterId(), ticket.getClusterName()));
		
		try {
			// An IllegalArgumentException raised while building the core ticket is rethrown as
			// ClusterNodeException naming the cluster.
			ClusteringTicket coreTicket = transformTicket(ticket);
			putClusteringTicket(ticket.getClusterName(), coreTicket);
		} catch (IllegalArgumentException e) {
			throw new ClusterNodeException(String.format("Could not issue ticket to node \"%s\": %s", ticket.getClusterName(), e.getMessage()));
		}
	}

	/**
	 * Wraps the extension's IOException so callers handle only ClusterNodeException.
	 */
	private void putClusteringTicket(String clusterName, ClusteringTicket coreTicket) throws ClusterNodeException {
		try {
			clusterCoreExtension.putClusteringTicket(coreTicket);
		} catch (IOException e) {
			throw new ClusterNodeException(String.format("Could not issue ticket to node \"%s\": %s", clusterName, e.getMessage()));
		}
	}

	@Override
	public ClusterTicket getTicket() throws ClusterNodeException {
		return transformTicket(getCoreTicket());
	}

	private ClusteringTicket getCoreTicket() throws ClusterNodeException {
		if (log.isDebugEnabled())
			log.debug("Retrieving ticket");
		
		try {
			ClusteringTicket coreTicket = clusterCoreExtension.getClusteringTicket();
			return coreTicket;
		} catch (IOException e) {
			throw new ClusterNodeException(String.format("Could not get ticket from node with multicast disabled: %s", e.getMessage()));
		}
	}

	@Override
	public void revokeTicket() throws ClusterNodeException {
		if (log.isDebugEnabled())
			log.debug("Revoking ticket");
		
		try {
			clusterCoreExtension.removeClusteringTicket();
		} catch (IOException e) {
			throw new ClusterNodeException(String.format("Could not remove ticket from node: %s", e.getMessage()));
		}
	}

	@Override
	public boolean hasClusterEntitlement() {
		if (log.isDebugEnabled())
			log.debug("Checking for entitlement");
		
		boolean result = clusterCoreExtension.isClusteringLicensed();
		
		if (log.isDebugEnabled())
			log.debug("Cluster entitlement " + (result ? "available" : "not available"));
		
		return result;
	}
	
	/**
	 * Rejects a null ticket or a missing cluster id; a null or empty address list passes,
	 * otherwise each address's ip must match the IPv4 pattern.
	 */
	private void validateTicket(ClusterTicket ticket) {
		if (ticket == null)
			throw new IllegalArgumentException("The ticket must not be null"); 
		
		if (ticket.getClusterId() == null)
			throw new IllegalArgumentException("The ticket cluster id must not be null"); 
		
		// Validate given ips
		if (CollectionUtils.isNotEmpty(ticket.getNodeAddresses())) {
			// selectRejected keeps the addresses whose ip fails the predicate; the entries are the
			// ClusterNodeAddress objects themselves, joined into the message through their
			// toString.
			Collection<String> invalidIps = CollectionUtils.selectRejected(ticket.getNodeAddresses(), new Predicate() {
				
				@Override
				public boolean evaluate(Object object) {
					return isIpAddress(((ClusterNodeAddress)object).getIp());
				}
			});
			
			if (!invalidIps.isEmpty())
				throw new IllegalArgumentException("Invalid IPs for cluster ticket:"+StringUtils.join(invalidIps, IP_SEPARATOR));
		}
	}

	private boolean isIpAddress(String ipAddress) {
		Matcher matcher = IPV4_PATTERN.matcher(ipAddress);
		return matcher.matches();
	}
	
	/**
	 * Flattens the DTO for the core ticket: addresses join through each address's toString,
	 * interfaces through StringUtils.join, and an empty or null list becomes null rather than an
	 * empty string.
	 */
	private ClusteringTicket transformTicket(ClusterTicket ticket) {
		String ips = null;
		if (CollectionUtils.isNotEmpty(ticket.getNodeAddresses())) {
			StringBuilder nodeIPs = new StringBuilder();
			
			for (ClusterNodeAddress node : ticket.getNodeAddresses()) {
				// The separator goes before every entry except the first, so three nodes a, b, c
				// give "a,b,c" with no trailing comma.
				if (nodeIPs.length() != 0)
					nodeIPs.append(IP_SEPARATOR);
				
				nodeIPs.append(node.toString());
			}
			ips = nodeIPs.toString();
		}
		
		String networkInterfaces = null;
		if (CollectionUtils.isNotEmpty(ticket.getConfiguredNetworkInterfaces()))
			networkInterfaces = StringUtils.join(ticket.getConfiguredNetworkInterfaces(), IP_SEPARATOR);
		
		ClusteringTicket result = new ClusteringTicket(
				ticket.getClusterId(),
				ticket.getNodeId(),
				ticket.getNumNodes(), 
				null,
				ips, 
				networkInterfaces, 
				ticket.isMulticastEnabled());
		return result;
	}
	
	private ClusterTicket transformTicket(ClusteringTicket ticket) {
		ClusterTicket result = new ClusterTicket();

		result.setClusterId(ticket.getClusterId());
		result.setNodeId(ticket.getNodeNumber());
		result.setNumNodes(ticket.getClusterSize());
		if (StringUtils.isNotEmpty(ticket.getNodeIPs())) {
			List<String> ips = Arrays.asList(StringUtils.splitAndTrim(ticket.getNodeIPs(), IP_SEPARATOR));
			List<ClusterNodeAddress> clusterNodes = new ArrayList<ClusterNodeAddress>();
			for (String ipport : ips)
			{
				// An entry with more than one ':' keeps only the text before the first as ip and
				// gets no port, since port is set only for exactly two parts.
				String[] ipports = ipport.split(":");
				String ip = ipports[0];
				String port = null;
				if (ipports.length==2)
				{
					port = ipports[1];
				}
				clusterNodes.add(new ClusterNodeAddress(ip, port));
			}
			result.setNodeAddresses(clusterNodes);
		}
		
		if (StringUtils.isNotEmpty(ticket.getConfiguredNetworkInterfaces()))
			result.setConfiguredNetworkInterfaces(Arrays.asList(StringUtils.splitAndTrim(ticket.getConfiguredNetworkInterfaces(), IP_SEPARATOR)));
		
		result.setMulticastEnabled(ticket.isMulticastEnabled());
		
		return result;
	}

	@Override
	public void setClusterCoreExtension(ClusterCoreExtension clusterCoreExtension) {
		this.clusterCoreExtension = clusterCoreExtension;
	}
}
