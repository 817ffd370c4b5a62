/*
 * Describes a Mule server registered with the console as a mutable bean, and answers two questions
 * from its fields: whether it runs Mule 3 or later and whether it may join a cluster. Both go
 * through isAtLeast, which compares the leading digits of the version's major and minor parts.
 * Cluster membership comes from comparing clusterStatus with the fixed "clustered" marker.
 * Identity rests on the id alone: equals and hashCode ignore name, version and every other field.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.RuntimeInformation;
import org.mule.galaxy.ee.common.dto.SecureShellDetails;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerHealth;

/**
 * A Mule server registered with the console, paired with its agent.
 */
public class Server implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    /** Cluster status of a server that is a node of a cluster. */
    private static final String CLUSTERED = "clustered";

    private String id;
    private String name;
    private String agentUrl;
    private String agentVersion;
    private String hostIp;
    private String version;
    private String muleServerId;
    private String instanceId;
    private String license;
    private String started;
    /**
     * isClusterable requires this flag to be true as well as a status other than "clustered".
     */
    private boolean standalone;
    private String clusterStatus;
    private List<ServerGroup> groups;
    private List<Agent> agents;
    private ServerHealth health;
    private RuntimeInformation runtimeInfo;
    private SecureShellDetails secureShellDetails;
    private String serverProfile;
    private Map<String, String> deployments;
    private int runningServices;
    private int pausedServices;
    private int stoppedServices;

    public Server()
    {
    }

    public Server(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * @param version a Mule version such as "3.2.1"
     * @return true when the major version is 3 or more
     */
    public static boolean isAtLeastMule3(String version)
    {
        // Passes minor 0, so a major of 3 passes whenever the minor starts with a digit or is
        // absent: "3.2.1" gives true, "2.2.5" false, null false.
        return isAtLeast(version, 3, 0);
    }

    /**
     * Compares a dotted version with major.minor, using only its first two parts. With major 3 and
     * minor 2, "3.2.1" matches the major and 2 >= 2 gives true, "3.1" gives false, "4.0" returns
     * true at once, and "3" counts its minor as 0 and fails.
     */
    private static boolean isAtLeast(String version, int major, int minor)
    {
        if (version == null)
        {
            return false;
        }
        // Splits on an escaped dot, because split takes a regular expression and a bare dot would
        // match any character.
        String[] parts = version.trim().split("\\.");
        // An empty or non-numeric first part gives -1, which is below both the requested majors,
        // so such a version fails.
        int versionMajor = leadingNumber(parts[0]);
        if (versionMajor != major)
        {
            return versionMajor > major;
        }
        // A minor that does not start with a digit gives -1, so "3.x" fails even the minor-0 test.
        return (parts.length > 1 ? leadingNumber(parts[1]) : 0) >= minor;
    }

    /**
     * Reads the run of digits at the start of a part and stops at the first other character, so
     * "2-RC1" gives 2; -1 means the part is empty or starts with something else.
     */
    private static int leadingNumber(String s)
    {
        int n = 0;
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i)))
        {
            // Shifts the value one decimal place and adds the digit: for "32", 0 becomes 3, then
            // 32.
            n = n * 10 + (s.charAt(i) - '0');
            i++;
        }
        return i == 0 ? -1 : n;
    }

    public boolean isAtLeastMule3()
    {
        return isAtLeastMule3(version);
    }

    /**
     * A stand-alone server of Mule 3.2 or later, not yet a cluster node, can join a cluster.
     */
    public boolean isClusterable()
    {
        // For example, a stand-alone server on "3.2.0" with a null cluster status can join, while
        // one on "3.1.4" fails the version check.
        return standalone && !isClustered() && isAtLeast(version, 3, 2);
    }

    public boolean isClustered()
    {
        // Calls equals on the constant, so a null status yields false, and so does any other
        // status, such as an HA mode.
        return CLUSTERED.equals(clusterStatus);
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getAgentUrl()
    {
        return agentUrl;
    }

    public void setAgentUrl(String agentUrl)
    {
        this.agentUrl = agentUrl;
    }

    public String getAgentVersion()
    {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion)
    {
        this.agentVersion = agentVersion;
    }

    public String getHostIp()
    {
        return hostIp;
    }

    public void setHostIp(String hostIp)
    {
        this.hostIp = hostIp;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getMuleServerId()
    {
        return muleServerId;
    }

    public void setMuleServerId(String muleServerId)
    {
        this.muleServerId = muleServerId;
    }

    public String getInstanceId()
    {
        return instanceId;
    }

    public void setInstanceId(String instanceId)
    {
        this.instanceId = instanceId;
    }

    public String getLicense()
    {
        return license;
    }

    public void setLicense(String license)
    {
        this.license = license;
    }

    public String getStarted()
    {
        return started;
    }

    public void setStarted(String started)
    {
        this.started = started;
    }

    public boolean isStandalone()
    {
        return standalone;
    }

    public void setStandalone(boolean standalone)
    {
        this.standalone = standalone;
    }

    /**
     * @return "clustered" for a cluster node, the HA mode of its flows, or null for a server outside any cluster
     */
    public String getClusterStatus()
    {
        return clusterStatus;
    }

    public void setClusterStatus(String clusterStatus)
    {
        this.clusterStatus = clusterStatus;
    }

    public List<ServerGroup> getGroups()
    {
        return groups;
    }

    public void setGroups(List<ServerGroup> groups)
    {
        this.groups = groups;
    }

    public List<Agent> getAgents()
    {
        return agents;
    }

    public void setAgents(List<Agent> agents)
    {
        this.agents = agents;
    }

    public ServerHealth getHealth()
    {
        return health;
    }

    public void setHealth(ServerHealth health)
    {
        this.health = health;
    }

    public RuntimeInformation getRuntimeInfo()
    {
        return runtimeInfo;
    }

    public void setRuntimeInfo(RuntimeInformation runtimeInfo)
    {
        this.runtimeInfo = runtimeInfo;
    }

    public SecureShellDetails getSecureShellDetails()
    {
        return secureShellDetails;
    }

    public String getServerProfile()
    {
        return serverProfile;
    }

    /**
     * @return names of the deployments on the server, by deployment id
     */
    public Map<String, String> getDeployments()
    {
        return deployments;
    }

    public void setDeployments(Map<String, String> deployments)
    {
        this.deployments = deployments;
    }

    public int getRunningServices()
    {
        return runningServices;
    }

    public void setRunningServices(int runningServices)
    {
        this.runningServices = runningServices;
    }

    public int getPausedServices()
    {
        return pausedServices;
    }

    public void setPausedServices(int pausedServices)
    {
        this.pausedServices = pausedServices;
    }

    public int getStoppedServices()
    {
        return stoppedServices;
    }

    public void setStoppedServices(int stoppedServices)
    {
        this.stoppedServices = stoppedServices;
    }

    @Override
    public int hashCode()
    {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object)
    {
        // Servers with the same id are equal even if names or versions differ, and two servers
        // with null ids are equal too.
        if (!(object instanceof Server))
        {
            return false;
        }
        String otherId = ((Server) object).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
