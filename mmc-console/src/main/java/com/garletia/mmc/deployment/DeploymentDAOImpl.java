/*
 * Keeps deployments in the Galaxy registry under a fixed root path: each deployment item holds
 * child version items named with random UUIDs, and each version carries link properties to
 * applications, servers and clusters, a list property of server groups, and a status string. Read
 * methods turn version items into Deployment and DeploymentVersion DTOs, resolving linked
 * applications through ApplicationDAO and flattening server groups and clusters into parallel id
 * and name lists. Status is worked out by expanding a version's targets into server and
 * cluster-node ids and, for each server that is up, comparing the names of the applications it
 * reports running with the names of the linked applications. The remote listing is always preceded
 * by RemoteContext.setServerId for the server being asked. Every setter changes a property on an
 * item and then calls registry.save on it.
 */
package com.garletia.mmc.deployment;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.mmc.ClusterManager;
import com.garletia.mmc.ServerDownException;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.agent.v3.dto.ApplicationInfo;
import com.garletia.mmc.agent.v3.service.ApplicationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.Link;
import org.mule.galaxy.Links;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.Cluster;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentStatus;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;
import org.mule.galaxy.impl.link.LinkDao;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.type.TypeManager;
import org.springframework.remoting.RemoteAccessException;

/**
 * DeploymentDAO backed by registry items; which level an id names depends on the method: get,
 * getStatus, setStatus and the link getters work on version item ids, while getCurrentVersion and
 * getPreviousVersion take the parent deployment item id.
 */
public class DeploymentDAOImpl implements DeploymentDAO
{
    protected final Log logger = LogFactory.getLog(getClass());
    
    /**
     * Root item under which create adds every deployment and which listAsItems walks.
     */
    public static final String PATH = "/Provisioning/Deployments";
    /**
     * Property names used on version items: the servers, clusters and artifacts properties hold
     * Links values, the server groups property holds a List of TreeItem, and the status property
     * holds a DeploymentStatus enum name as a String.
     */
    public static final String SERVERS_PROPERTY = "deployment.servers";
    public static final String CLUSTERS_PROPERTY = "deployment.clusters";
    public static final String SERVER_GROUPS_PROPERTY = "deployment.server.groups";
    public static final String APPLICATIONS_PROPERTY = "deployment.artifacts";
    public static final String STATUS_PROPERTY = "deployment.status";

    /**
     * Used both for lookups by id or path and for persisting items after a property change.
     */
    private final Registry registry;
    private final TypeManager typeManager;
    private final ApplicationService applicationService;
    private final ApplicationDAO applicationDAO;
    /**
     * Used for liveness checks in determineStatus and to expand a server group into its server
     * items.
     */
    private final ServerManager serverManager;
    /**
     * Resolves the clusters belonging to a server group when collecting node ids.
     */
    private final ClusterManager clusterManager;
    /**
     * Supplies every link in one call so list() can avoid reading each version's properties.
     */
    private final LinkDao linkDao;

    public DeploymentDAOImpl(Registry registry, TypeManager typeManager, ApplicationService applicationService, ApplicationDAO applicationDAO,
        ServerManager serverManager, LinkDao linkDao, ClusterManager clusterManager)
    {
        this.registry = registry;
        this.typeManager = typeManager;
        this.applicationService = applicationService;
        this.applicationDAO = applicationDAO;
        this.serverManager = serverManager;
        this.clusterManager = clusterManager;
        this.linkDao = linkDao;
    }
    
    /**
     * Internal
     */
    protected final Item getRootDeployments() throws RegistryException, NotFoundException
    {
        // Resolved by path on each call; nothing is cached in this class.
        return this.registry.getItemByPath(PATH);
    }

    /**
     * Internal
     */
    public Item create(String name) throws RegistryException, NotFoundException, DuplicateItemException, PolicyException
    {
        // Creates the named deployment under the root and immediately gives it a first version;
        // the version, not the deployment, is returned, so callers receive a version id.
        Item deployment = getRootDeployments().newItem(name, typeManager.getTypeByName("Deployment")).getItem();
        return createVersion(deployment);
    }

    /**
     * Internal
     */
    protected final Item createVersion(Item deployment) throws RegistryException, NotFoundException, PolicyException, PropertyException,
        DuplicateItemException
    {
        // Version names are random UUIDs, so they are unique in practice; ordering between
        // versions relies on their updated timestamps instead (see getPreviousVersionAsItem).
        return deployment.newItem(UUID.randomUUID().toString(),
            typeManager.getTypeByName("Deployment Version")).getItem();
    }

    /**
     * Create new Deployment version with the same status
     */
    public Item update(String deploymentVersionId) throws PropertyException, RegistryException, NotFoundException, DuplicateItemException, PolicyException
    {
        // Parent and status are read from the old version before the new one exists. Only the
        // status is carried over here, and only when the old version had one, because setStatus
        // rejects null.
        Item deployment = getAsItem(deploymentVersionId).getParent();
        DeploymentStatus status = getStatus(deploymentVersionId);
        Item newVersion = createVersion(deployment);
        if (status != null) 
        {
            setStatus(newVersion.getId(), status);
        }
        return newVersion;
    }

    /**
     * Internal
     */
    protected final Item getAsItem(String deploymentVersionId) throws NotFoundException, RegistryException
    {
        return this.registry.getItemById(deploymentVersionId);
    }

    /**
     * Internal
     */    
    public final Item getDeploymentAsItem(String deploymentVersionId) throws NotFoundException, RegistryException
    {
        return getAsItem(deploymentVersionId);
    }

    /**
     * {@inheritDoc}
     */    
    public final Deployment get(String deploymentVersionId) throws NotFoundException, RegistryException
    {
        return toDTO(getAsItem(deploymentVersionId));
    }

    /**
     * {@inheritDoc}
     */
    public final Item getCurrentVersionAsItem(String deploymentId) throws NotFoundException, RegistryException
    {
        // Returns the parent's latest child; listAsItems treats a null result here as a deployment
        // whose latest version cannot be read.
        return getAsItem(deploymentId).getLatestItem();
    }
    
    /**
     * {@inheritDoc}
     */
    public final DeploymentVersion getCurrentVersion(String deploymentId) throws NotFoundException, RegistryException
    {
        return toVersionDTO(getCurrentVersionAsItem(deploymentId));
    }
    
    /**
     * Internal
     */
    public final Item getPreviousVersionAsItem(String deploymentId) throws NotFoundException, RegistryException
    {
        // Returns the second-newest version by updated time. With fewer than two versions an
        // IllegalArgumentException is thrown rather than a NotFoundException.
        final List<Item> deploymentVersions = getAsItem(deploymentId).getItems();
        if (deploymentVersions.size() < 2) 
        {
            throw new IllegalArgumentException("No previous version");
        }
        Collections.sort(deploymentVersions, new Comparator<Item>() {
            public int compare(Item o1, Item o2) 
            {
                // Comparing o2 to o1 reverses the natural order, so the list sorts newest first;
                // e.g. versions updated at t=10, t=30, t=20 sort to 30, 20, 10, and index 1 picks
                // the one at t=20.
                return o2.getUpdated().getTime().compareTo(o1.getUpdated().getTime());
            }
        });
        return deploymentVersions.get(1);
    }
    
    /**
     * {@inheritDoc}
     */    
    public final DeploymentVersion getPreviousVersion(String deploymentId) throws NotFoundException, RegistryException
    {
        return toVersionDTO(getPreviousVersionAsItem(deploymentId));
    }

    /**
     * Internal
     */
    protected final List<Item> listAsItems() throws RegistryException, NotFoundException 
    {
        // Produces the latest version item of each deployment under the root, so the results are
        // version items, not deployment items; deployments with no readable latest version are
        // logged and left out.
        List<Item> deployments = getRootDeployments().getItems();
        List<Item> latestVersions = new ArrayList<Item>(deployments.size());
        for (Item deployment : deployments)
        {
            Item item = getCurrentVersionAsItem(deployment.getId());
            if (item == null) 
            {
                if (logger.isWarnEnabled()) 
                {
                    logger.warn("Could not access latest version for deployment <" + deployment.getName() + "> with ID <" + deployment.getId() + ">.");
                }
                continue;
            }
            latestVersions.add(item);
        }
        return latestVersions;
    }

    /**
     * {@inheritDoc}
     */
    public List<Deployment> list() throws NotFoundException, RegistryException
    {
        // Results pass through a HashSet, so the returned order does not follow listAsItems, and
        // Deployments that are equal under Deployment.equals collapse into one.
        Set<Deployment> deployments = new HashSet<Deployment>();

        // All links are fetched once and filtered per version in memory, unlike toDTO(Item), which
        // reads each version's link properties itself.
        List<Link> links = linkDao.getAllLinks();

        for (Item item : listAsItems())
        {
            List<Link> linksForThisDeployment = new ArrayList<Link>();

            for(Link l : links)
            {
            	try
            	{
            			// A link whose getItem() or item id is null throws NullPointerException
            			// here; the exception is logged as a possible orphan, that link is
            			// skipped, and the loop continues with the next one.
            			if(l.getItem().getId().equals(item.getId()))
	            			linksForThisDeployment.add(l);
            	}
            	catch(NullPointerException ex)
            	{
            		if(logger.isWarnEnabled())
                    {
                        logger.warn("Possible orphaned object found. Try running the script \"remove-orphan-items.groovy\" from the Admin Shell utility in Administration");
                    }
            	}
            }
            // Each version receives only the links whose source item is that version.
            deployments.add(toDTO(item, linksForThisDeployment));
        }

        return new LinkedList<Deployment>(deployments);
    }
    
    /**
     * Builds a Deployment from a version and its pre-filtered links: the id is the version's id,
     * the name comes from the parent deployment, and a missing status is reported as UNDEPLOYED
     * without being saved. lastModified comes from the parent's latest version, and the versions
     * list holds just this one version.
     */
    protected final Deployment toDTO(Item item, List<Link> links) throws NotFoundException, RegistryException
	{
		Deployment deployment = new Deployment();
		deployment.setId(item.getId());
		deployment.setName(item.getParent().getName());
		deployment.setStatus(getStatus(deployment.getId()));
		if (deployment.getStatus() == null) 
		{
		    deployment.setStatus(DeploymentStatus.UNDEPLOYED);
		}
		deployment.setLastModified(item.getParent().getLatestItem().getUpdated().getTime());
		DeploymentVersion deploymentVersion = toVersionDTO(item, links);
		deployment.setLatest(deploymentVersion);
		List<DeploymentVersion> deploymentVersions = new LinkedList<DeploymentVersion>();
		deploymentVersions.add(deploymentVersion);
		deployment.setVersions(deploymentVersions);
		return deployment;
	}

	/**
	 * Sorts each link into applications, servers or clusters by matching its property against the
	 * id of the version's property descriptor for each name. Links with a null target or with any
	 * other property are ignored.
	 */
	protected DeploymentVersion toVersionDTO(Item versionItem, List<Link> links) throws RegistryException, NotFoundException
	{
		List<ApplicationDescriptor> applications = new LinkedList<ApplicationDescriptor>();
		List<Item> servers = new LinkedList<Item>();
		List<String> serverIds = new LinkedList<String>();
		List<String> serverNames = new LinkedList<String>();
		List<Item> clusters = new LinkedList<Item>();
		List<String> clusterIds = new LinkedList<String>();
		List<String> clusterNames = new LinkedList<String>();
		DeploymentVersion deploymentVersion = new DeploymentVersion();
		deploymentVersion.setId(versionItem.getId());
		deploymentVersion.setDate(versionItem.getUpdated().getTime());
		
		for(Link l : links)
		{  
			String property = l.getProperty();
			if(l.getLinkedTo() != null)
			{
				// The descriptor ids are looked up again for every link; the continue statements
				// make the first matching category the only one a link lands in.
				if(property.equals(versionItem.getPropertyDescriptor(APPLICATIONS_PROPERTY).getId()))
				{
					// A NotFoundException from the application lookup propagates out of this
					// method, unlike in getReferencedApplicationDescriptors, which drops that
					// application.
					applications.add(applicationDAO.get(l.getLinkedTo().getId()));
					continue;
				}
				if(property.equals(versionItem.getPropertyDescriptor(SERVERS_PROPERTY).getId()))
				{
					servers.add(l.getLinkedTo());
					continue;
				}
				if(property.equals(versionItem.getPropertyDescriptor(CLUSTERS_PROPERTY).getId()))
				{
					clusters.add(l.getLinkedTo());
					continue;
				}
			}
		}
		
		deploymentVersion.setApplications(applications);
		for(Item server : servers)
		{
			serverIds.add(server.getId());
			serverNames.add(server.getName());
		}
		// Server groups are appended after the directly linked servers, using the group id and the
		// group's full path as the name, so index i of serverIds and serverNames describes the
		// same target.
		List<TreeItem> serverGroups = getReferencedServerGroups(versionItem);
		if (serverGroups != null) 
		{
			for(TreeItem serverGroup : serverGroups)
			{
				serverIds.add(serverGroup.getId());
				serverNames.add(serverGroup.getFullPath(false));
			}
		}
		for(Item cluster : clusters)
		{
			String id = cluster.getId();
			// A cluster id that starts with this prefix has it stripped: "local$abc" becomes
			// "abc", while "xlocal$abc" is kept whole because indexOf must return 0.
			String toRemove = "local$"; 
			if (id.indexOf(toRemove) == 0) 
			{
				id = id.substring(toRemove.length());
			}
			clusterIds.add(id);
			// The display name is read from the cluster item's "name" property, not from the item
			// name.
			clusterNames.add(cluster.getProperty("name"));
		}
		deploymentVersion.setServerIds(serverIds);
		deploymentVersion.setServerNames(serverNames);
		deploymentVersion.setClusterIds(clusterIds);
		deploymentVersion.setClusterNames(clusterNames);
		return deploymentVersion;
	}
	
    /**
     * Same shape as the links overload, but the version's links are read from its own properties
     * through toVersionDTO(Item); this is the path used by get.
     */
    protected final Deployment toDTO(Item item) throws NotFoundException, RegistryException
    {
        Deployment deployment = new Deployment();
        deployment.setId(item.getId());
        deployment.setName(item.getParent().getName());
        deployment.setStatus(getStatus(deployment.getId()));
        if (deployment.getStatus() == null) 
        {
            deployment.setStatus(DeploymentStatus.UNDEPLOYED);
        }
        deployment.setLastModified(item.getParent().getLatestItem().getUpdated().getTime());
        DeploymentVersion deploymentVersion = toVersionDTO(item);
        deployment.setLatest(deploymentVersion);
        List<DeploymentVersion> deploymentVersions = new LinkedList<DeploymentVersion>();
        deploymentVersions.add(deploymentVersion);
        deployment.setVersions(deploymentVersions);
        return deployment;
    }
    
    /**
     * Reads applications, servers and clusters through the getReferenced helpers. Each linked
     * application is turned into a descriptor with ApplicationDAO, whose NotFoundException
     * propagates to the caller.
     */
    protected DeploymentVersion toVersionDTO(Item versionItem) throws RegistryException, NotFoundException
    {
        List<ApplicationDescriptor> applications = new LinkedList<ApplicationDescriptor>();
        for (Item application : getReferencedApplications(versionItem))
        {
            applications.add(applicationDAO.get(application.getId()));
        }
        DeploymentVersion deploymentVersion = new DeploymentVersion();
        deploymentVersion.setId(versionItem.getId());
        deploymentVersion.setApplications(applications);
        deploymentVersion.setDate(versionItem.getUpdated().getTime());
        List<String> serverIds = new LinkedList<String>();
        List<String> serverNames = new LinkedList<String>();
        for (Item server : getReferencedServers(versionItem)) 
        {
            serverIds.add(server.getId());
            serverNames.add(server.getName());
        }
        List<String> clusterIds = new LinkedList<String>();
        List<String> clusterNames = new LinkedList<String>();
        for (Item cluster : getReferencedClusters(versionItem)) 
        {
            String id = cluster.getId();
            String toRemove = "local$"; 
            if (id.indexOf(toRemove) == 0) 
            {
                id = id.substring(toRemove.length());
            }
            clusterIds.add(id);
            clusterNames.add(cluster.getProperty("name"));
        }
        // As in the links overload, groups follow the direct servers so the id and name lists stay
        // index-aligned.
        List<TreeItem> serverGroups = getReferencedServerGroups(versionItem);
        if (serverGroups != null) 
        {
            for (TreeItem serverGroup : serverGroups) 
            {
                serverIds.add(serverGroup.getId());
                serverNames.add(serverGroup.getFullPath(false));
            }
        }
        deploymentVersion.setServerIds(serverIds);
        deploymentVersion.setServerNames(serverNames);
        deploymentVersion.setClusterIds(clusterIds);
        deploymentVersion.setClusterNames(clusterNames);
        return deploymentVersion;
    }

    /**
     * {@inheritDoc}
     */
    public void delete(String id) throws RegistryException, NotFoundException, PolicyException
    {
        // Deletes the version named by id and then also deletes its parent deployment item; both
        // are logged before removal.
        Item deploymentVersion = getAsItem(id);
        // The parent is read before the version is deleted, so it is still held for the second
        // delete.
        Item deployment = deploymentVersion.getParent();
        logger.info("Deleting Deployment version " + deploymentVersion.getName() + " with path " + deploymentVersion.getPath());
        deploymentVersion.delete();
        logger.info("Deleting Parent Deployment  " + deployment.getName() + " with path " + deployment.getPath());
        deployment.delete();
    }

    /**
     * Returns the non-null targets of the server links in link order; an unset property gives an
     * empty list.
     */
    public final List<Item> getReferencedServers(Item deploymentVersion) throws RegistryException
    {
        List<Item> servers = new LinkedList<Item>();
        Links links = (Links) deploymentVersion.getProperty(SERVERS_PROPERTY);
        if (links != null) 
        {
            for (Link link : links.getLinks())
            {
                if (link.getLinkedTo() != null) 
                {
                    servers.add(link.getLinkedTo());
                }
            }
        }
        return servers;
    }

    /**
     * Returns the non-null targets of the cluster links in link order.
     */
    public final List<Item> getReferencedClusters(Item deploymentVersion) throws RegistryException
    {
        List<Item> clusters = new LinkedList<Item>();
        for (Link link : ((Links)deploymentVersion.getProperty(CLUSTERS_PROPERTY)).getLinks())
        {
            if (link.getLinkedTo() != null) 
            {
                clusters.add(link.getLinkedTo());
            }
        }
        return clusters;
    }

    /**
     * Replaces the server links: each existing link is removed from the Links value, one new link
     * from this version is added per given server, and the item is saved so the change persists.
     */
    public final void setReferencedServers(Item deploymentVersion, List<Item> servers) throws RegistryException, PolicyException
    {
        Links links = (Links) deploymentVersion.getProperty(SERVERS_PROPERTY);
        for (Link link : links.getLinks())
        {
            links.removeLinks(link);
        }
        for (Item server : servers)
        {
            links.addLinks(new Link(deploymentVersion, server, null, false));
        }
        registry.save(deploymentVersion);
    }

    /**
     * Same replace-and-save pattern as setReferencedServers, applied to the clusters property.
     */
    public final void setReferencedClusters(Item deploymentVersion, List<Item> clusters) throws RegistryException, PolicyException
    {
        Links links = (Links) deploymentVersion.getProperty(CLUSTERS_PROPERTY);
        for (Link link : links.getLinks())
        {
            links.removeLinks(link);
        }
        for (Item cluster : clusters)
        {
            links.addLinks(new Link(deploymentVersion, cluster, null, false));
        }
        registry.save(deploymentVersion);
    }

    /**
     * An unset property yields an immutable empty list, so callers can iterate without a null
     * check but cannot add to the result.
     */
    public final List<TreeItem> getReferencedServerGroups(Item deploymentVersion) throws RegistryException
    {
        @SuppressWarnings("unchecked")
        List<TreeItem> serverGroups = (List<TreeItem>) deploymentVersion.getProperty(SERVER_GROUPS_PROPERTY);   
        if (serverGroups == null) 
        {
            return Collections.emptyList();
        }
        return serverGroups;
    }

    /**
     * Stores the list directly as the property value and saves; unlike the link setters, no Link
     * objects are built.
     */
    public void setReferencedServerGroups(Item deploymentVersion, List<TreeItem> groups) throws RegistryException, PolicyException 
    {
        deploymentVersion.setProperty(SERVER_GROUPS_PROPERTY, groups);
        registry.save(deploymentVersion);
    }


    /**
     * Keeps input order, so the ids line up with toNames on the same list.
     */
    protected final List<String> toIds(List<Item> items)
    {
        List<String> itemIds = new ArrayList<String>(items.size());
        for (Item item : items)
        {
            itemIds.add(item.getId());
        }
        return itemIds;
    }

    protected final List<String> toNames(List<Item> items)
    {
        List<String> itemIds = new ArrayList<String>(items.size());
        for (Item item : items)
        {
            itemIds.add(item.getName());
        }
        return itemIds;
    }

    /**
     * Internal.
     */
    protected final List<Item> getAllReferencedServers(Item deploymentVersion) throws RegistryException, NotFoundException
    {
        // Direct servers come first, then the servers that serverManager reports for each group,
        // queried one group at a time with 0, -1 and null as the remaining arguments. No
        // duplicates are removed, so a server linked directly and also in a group appears twice.
        List<Item> allServers = new LinkedList<Item>();

        allServers.addAll(getReferencedServers(deploymentVersion));

        for (TreeItem item : getReferencedServerGroups(deploymentVersion))
        {
            for (Item server : serverManager.getServersResultsForGroup(Collections.singletonList(item.getId()), 0, -1, null).getResults())
            {
                allServers.add(server);
            }

        }
        return allServers;
    }

    /**
    * {@inheritDoc}
    */
    public final List<String> getAllReferencedServerAndNodeIds(Item deploymentVersion) throws RegistryException, NotFoundException
    {
        // Server ids, including group members, come before cluster node ids; duplicates are kept,
        // so determineStatus can check one server more than once.
        List <String> result = toIds(getAllReferencedServers(deploymentVersion));
        result.addAll(getAllReferencedNodeIds(deploymentVersion));
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public final List<String> getAllReferencedServerAndNodeIds(String id) throws RegistryException, NotFoundException
    {
        Item deployment = getAsItem(id);
        return getAllReferencedServerAndNodeIds(deployment);
    }

    /**
     * {@inheritDoc}
     */
    public final List<String> getAllReferencedServerIds(Item deploymentVersion) throws RegistryException, NotFoundException
    {
        return toIds(getAllReferencedServers(deploymentVersion));
    }
    
    protected final List<String> getAllReferencedNodeIds(Item deploymentVersion) throws RegistryException, AccessException, NotFoundException
    {
        // Node ids come first from each linked cluster's "nodeServerIds" property, then from the
        // clusters that clusterManager reports for each server group.
        List <String> result = new ArrayList<String>();

        List<Item> clusterItems = getReferencedClusters(deploymentVersion);

        for (Item clusterItem : clusterItems)
        {
            List<String> nodeIds = (List<String>) clusterItem.getProperty("nodeServerIds");

            for (String nodeId : nodeIds)
            {
                result.add(nodeId);
            }
        }

        for (TreeItem item : getReferencedServerGroups(deploymentVersion))
        {
            // ServerDownException and IOException for one group are swallowed, so that group
            // contributes no node ids and the remaining groups are still processed.
            try
            {
                for (Cluster cluster : clusterManager.getClustersForGroup(item.getId()))
                    result.addAll(cluster.getNodeServerIds());
            }
            catch (ServerDownException e)
            {
                // Intentionally ignore this
            }
            catch (IOException e)
            {
                // Intentionally ignore this
            }
        }

        return result;
     }

    /**
     * Names follow the same order and duplication as getAllReferencedServers.
     */
    protected final List<String> getAllReferencedServerNames(Item deploymentVersion) throws RegistryException, NotFoundException
    {
        return toNames(getAllReferencedServers(deploymentVersion));
    }

    /**
     * {@inheritDoc}
     */
    public final List<Item> getReferencedApplications(Item deploymentVersion) throws RegistryException
    {
        // Returns the non-null targets of the application links in link order.
        List<Item> applications = new LinkedList<Item>();
        for (Link link : ((Links) deploymentVersion.getProperty(APPLICATIONS_PROPERTY)).getLinks())
        {
            if (link.getLinkedTo() != null) 
            {
                applications.add(link.getLinkedTo());
            }
        }
        return applications;
    }

    /**
     * Same as the Item overload after resolving the id, which must name an item carrying the
     * applications property, i.e. a version.
     */
    public final List<Item> getReferencedApplications(String deploymentId) throws RegistryException, NotFoundException
    {
        Item deployment =  getAsItem(deploymentId);
        List<Item> applications = new LinkedList<Item>();
        for (Link link : ((Links) deployment.getProperty(APPLICATIONS_PROPERTY)).getLinks())
        {
            if (link.getLinkedTo() != null) 
            {
                applications.add(link.getLinkedTo());
            }
        }
        return applications;
    }

    /**
     * {@inheritDoc}
     */
    public final List<ApplicationDescriptor> getReferencedApplicationDescriptors(Item deploymentVersion) throws RegistryException
    {
        // Applications whose descriptor lookup throws NotFoundException are left out, so the
        // result can be shorter than the list of links.
        List<ApplicationDescriptor> applications = new LinkedList<ApplicationDescriptor>();
        for (Link link : ((Links) deploymentVersion.getProperty(APPLICATIONS_PROPERTY)).getLinks())
        {
            if (link.getLinkedTo() != null) 
            {
                try 
                {
                    applications.add(applicationDAO.get(link.getLinkedTo().getId()));
                } catch (NotFoundException e) 
                {
                }
            }
        }
        return applications;
    }

    /**
     * {@inheritDoc}
     */
    public final void setReferencedApplications(Item deploymentVersion, List<Item> applications) throws RegistryException, PolicyException
    {
        // Same replace-and-save pattern as setReferencedServers, applied to the applications
        // property.
        Links links = (Links) deploymentVersion.getProperty(APPLICATIONS_PROPERTY);
        for (Link link : links.getLinks())
        {
            links.removeLinks(link);
        }
        for (Item application : applications)
        {
            links.addLinks(new Link(deploymentVersion, application, null, false));
        }
        registry.save(deploymentVersion);
    }

    /**
     * {@inheritDoc}
     */
    public final Map<String, List<Item>> getReferencedApplicationsPerServer(String id) throws RegistryException, NotFoundException
    {
        // Maps each server or node id to the version's applications. The application list is read
        // again for every id, and a repeated id gets it appended again; e.g. ids [s1, s1] with
        // applications [a, b] give s1 -> [a, b, a, b].
        Item deployment = getAsItem(id);
        Map<String, List<Item>> applicationsPerServer = new HashMap<String, List<Item>>();
        for(String serverId : getAllReferencedServerAndNodeIds(deployment))
        {
            List<Item> applications;
            if (applicationsPerServer.containsKey(serverId)) 
            {
                applications = applicationsPerServer.get(serverId);
            } else {
                applications = new LinkedList<Item>();
                applicationsPerServer.put(serverId, applications);
            }
            applications.addAll(getReferencedApplications(deployment));
        }
        return applicationsPerServer;
    }

    /**
     * {@inheritDoc}
     */
    public final Map<String, Item> fetchMissingApplications(String serverId, Item deploymentVersion) throws RegistryException, NotFoundException
    {
        // The RemoteContext server id is set just before applicationService.list(), and the two
        // calls are kept in that order so the listing is the one for serverId.
        RemoteContext.setServerId(serverId);
        Set<ApplicationInfo> runningApplications = applicationService.list();
        // Collections2.transform returns a lazy view, so each contains check below maps the
        // running applications to names again instead of using a stored copy.
        Collection<String> runningApplicationNames = Collections2.transform(runningApplications, new Function<ApplicationInfo, String>() {
            public String apply(ApplicationInfo application) 
            {
                return application.getName();
            }
        });
        Map<String, Item> missingApplications = new HashMap<String, Item>();
        List<Item> applications = getReferencedApplications(deploymentVersion);
        for (Item application : applications) 
        {
            ApplicationDescriptor applicationDescriptor = applicationDAO.get(application.getId());
            // Linked applications are compared by the name that
            // ApplicationDAOImpl.fromLongApplicationName returns; e.g. with A running and A and B
            // linked, the result is {B -> item B}.
            String applicationName = ApplicationDAOImpl.fromLongApplicationName(applicationDescriptor);
            if (!runningApplicationNames.contains(applicationName)) 
            {
                missingApplications.put(applicationName, application);
            }
        }
        return missingApplications;
    }
    
    /**
     * Lists the server's applications once and checks every given version against that list; the
     * result is keyed by version id.
     */
    public final Map<String, Map<String, Item>> fetchMissingApplications(String serverId, List<Item> deploymentVersions) throws RegistryException, NotFoundException
    {
        RemoteContext.setServerId(serverId);
        Set<ApplicationInfo> runningApplications = applicationService.list();
        Collection<String> runningApplicationNames = Collections2.transform(runningApplications, new Function<ApplicationInfo, String>() {
            public String apply(ApplicationInfo application) 
            {
                return application.getName();
            }
        });
        Map<String, Map<String, Item>> missingApplicationsPerDeployment = new HashMap<String, Map<String, Item>>();
        for (Item deploymentVersion : deploymentVersions) 
        {
            // Only versions whose stored status is UNDEPLOYED are skipped and get no entry;
            // versions with no status, or any other status, are checked.
            if (getStatus(deploymentVersion.getId()) == DeploymentStatus.UNDEPLOYED) 
            {
                continue;
            }
            List<Item> applications = getReferencedApplications(deploymentVersion);
            Map<String, Item> missingApplications = new HashMap<String, Item>();
            for (Item application : applications) 
            {
                ApplicationDescriptor applicationDescriptor = applicationDAO.get(application.getId());
                String applicationName = ApplicationDAOImpl.fromLongApplicationName(applicationDescriptor);
                if (!runningApplicationNames.contains(applicationName)) 
                {
                    missingApplications.put(applicationName, application);
                }
            }
            missingApplicationsPerDeployment.put(deploymentVersion.getId(), missingApplications);
        }
        return missingApplicationsPerDeployment;
    }
    
    /**
     * Internal
     */
    protected final DeploymentStatus determineStatus(String id) throws NotFoundException, RegistryException
    {
        // Checks every server and node id: ids whose server is not up are skipped, the first up
        // server missing any linked application gives FAILED, and a RemoteAccessException from the
        // liveness check or the listing also gives FAILED. E.g. s1 down and s2 up with all
        // applications running give DEPLOYED.
        Item deployment = getAsItem(id);
        List<String> referencedServerAndNodesIds = getAllReferencedServerAndNodeIds(deployment);
        // An empty target list is only traced; the loop below then does nothing and DEPLOYED is
        // returned.
        if (referencedServerAndNodesIds.isEmpty()) {
            if (logger.isTraceEnabled()) 
            {
                logger.trace("No target server for deployment <" + id + ">; will be set as DEPLOYED");
            }
        }
        for(String serverId : referencedServerAndNodesIds)
        {
            try 
            {
                if (!serverManager.isServerUp(serverId)) 
                {
                    continue;
                }
                Map<String, Item> missingApplications = fetchMissingApplications(serverId, deployment);
                if (missingApplications.isEmpty()) 
                {
                    continue;
                }
                if (logger.isDebugEnabled()) 
                {
                    logger.debug("Missing application for server <" + serverId + "> : <" + missingApplications.keySet() + ">");
                }
                return DeploymentStatus.FAILED;
            } catch (RemoteAccessException e) 
            {
                return DeploymentStatus.FAILED;
            }
            
        }
        return DeploymentStatus.DEPLOYED;
    }
    
    /**
     * {@inheritDoc}
     */
    public final DeploymentStatus updateStatus(String id) throws NotFoundException, RegistryException, PolicyException
    {
        // Computes and saves in one step; the id must resolve to the version whose links drive
        // determineStatus.
        DeploymentStatus status = determineStatus(id);
        setStatus(id, status);
        return status;
    }

    /**
     * {@inheritDoc}
     */
    public final DeploymentStatus getStatus(String id) throws RegistryException, NotFoundException
    {
        // An unset property gives null, which toDTO shows as UNDEPLOYED; a stored string that is
        // not an enum name makes valueOf throw IllegalArgumentException.
        String status = (String) getAsItem(id).getProperty(STATUS_PROPERTY);
        if (status == null) 
        {
            return null;
        }
        return DeploymentStatus.valueOf(status);
    }

    /**
     * {@inheritDoc}
     */
    public final void setStatus(String id, DeploymentStatus status) throws RegistryException, NotFoundException, PolicyException
    {
        // Null is rejected before the registry is touched, which is why update checks the status
        // before copying it.
        if (status == null) 
        {
            throw new IllegalArgumentException("null status");
        }
        Item item = getAsItem(id);
        item.setProperty(STATUS_PROPERTY, status.name());
        registry.save(item);
    }

    public final void setName(String id, String name) throws RegistryException, NotFoundException, PolicyException
    {
        // Renames the parent deployment item, so the new name is what toDTO reports for every
        // version of that deployment.
        Item item = getAsItem(id).getParent();
        item.setName(name);
        registry.save(item);
    }
    
    public final List<Item> getDeploymentsReferencingServerById(String id) throws NotFoundException, RegistryException, AccessException
    {
        // Checks the latest version of each deployment against both its expanded servers and its
        // cluster node ids. A version is added once per match, so one that references the id in
        // two places appears twice.
        List<Item> deploymentsReferencingServer = new LinkedList<Item>();
        for (Item deployment : listAsItems())
        {
            for (Item server : getAllReferencedServers(deployment))
            {
                if (id.equals(server.getId())) 
                {
                    deploymentsReferencingServer.add(deployment);
                }
            }
            for (String nodeId : getAllReferencedNodeIds(deployment))
            {
                if (id.equals(nodeId)) 
                {
                    deploymentsReferencingServer.add(deployment);
                }
            }
            
        }
        return deploymentsReferencingServer;
    }
    
    public final List<Item> getDeploymentsReferencingServerGroupById(String id) throws NotFoundException, RegistryException, AccessException
    {
        // Compares only with the group ids stored on each latest version, without expanding groups
        // into their servers.
        List<Item> deploymentsReferencingServerGroup = new LinkedList<Item>();
        for (Item deployment : listAsItems())
        {
            for (TreeItem serverGroup : getReferencedServerGroups(deployment))
            {
                if (id.equals(serverGroup.getId())) 
                {
                    deploymentsReferencingServerGroup.add(deployment);
                }
            }
            
        }
        return deploymentsReferencingServerGroup;
    }


    public final List<Item> getDeploymentsReferencingApplicationById(String id) throws NotFoundException, RegistryException
    {
        // Checks the application links of each deployment's latest version; a version is added
        // once per matching link.
        List<Item> deploymentsReferencingApplication = new LinkedList<Item>();
        for (Item deployment : listAsItems())
        {
            for (Item application : getReferencedApplications(deployment))
            {
                if (id.equals(application.getId())) 
                {
                    deploymentsReferencingApplication.add(deployment);
                }
            }
            
        }
        return deploymentsReferencingApplication;
    }

}
