/*
 * Maps the registry tree under "/Applications" to ApplicationDescriptor objects. Each child of
 * that path is an application and each grandchild is one of its versions. Lookup, listing and
 * deletion all work on version items, and toDTO takes the name from the parent node and the
 * version from the node itself. Deletion checks access through the injected AccessControlManager
 * and removes an application node once its last version is gone. Static helpers join and split
 * "name-v<version>" strings, swapping ':' for '+' in the version part.
 */
package com.garletia.mmc.deployment;

import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.impl.jcr.JcrRegistryImpl;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;

public class ApplicationDAOImpl implements ApplicationDAO
{
    /**
     * Root path: its children are application nodes and its grandchildren are version nodes.
     */
    public static final String APPLICATION_PATH = "/Applications";

    private static final String APPLICATION_VERSION_SEPARATOR = "-v";

    static final String APPLICATION_VERSION_TIME_FORMAT_SEPARATOR = ":";
    /**
     * A regex-escaped plus sign. As a replacement string it yields a literal '+', and as a pattern
     * in fromSafeVersion it matches one.
     */
    private static final String APPLICATION_VERSION_TIME_FORMAT_SEPARATOR_REPLACEMENT = "\\+";

    /**
     * Set through the setter, not the constructor. delete dereferences it, so it must be set
     * before any delete call.
     */
    private AccessControlManager accessControlManager;

    private final JcrRegistryImpl registry;

    public ApplicationDAOImpl(Registry registry)
    {
        super();
        // The cast fails with ClassCastException for any Registry that is not a JcrRegistryImpl,
        // so construction requires that implementation.
        this.registry = (JcrRegistryImpl) registry;
    }

    protected final Item getAsItem(String versionId) throws RegistryException, NotFoundException
    {
        Item aplicationVersionItem = registry.getItemById(versionId);
        String parentPath = aplicationVersionItem.getParent().getPath();

        // Rejects direct children of the root, which are application nodes rather than versions;
        // nodes at other depths are returned without a check.
        if (APPLICATION_PATH.equals(parentPath))
        {
            throw new IllegalArgumentException("Provided id <" + versionId + "> is not an application version id.");
        }

        return aplicationVersionItem;
    }

    public final ApplicationDescriptor get(String id) throws RegistryException, NotFoundException
    {
        return toDTO(getAsItem(id));
    }

    protected final List<Item> listAsItems() throws AccessException, RegistryException, NotFoundException
    {
        return registry.getItemByPath(APPLICATION_PATH).getItems();
    }

    protected final List<Item> listVersionsAsItems() throws AccessException, RegistryException, NotFoundException
    {
        List<Item> versions = new LinkedList<Item>();
        // Flattens each application's version children into one list, in application order and
        // then child order.
        for (Item application : listAsItems())
        {
            versions.addAll(application.getItems());
        }

        return versions;
    }

    protected final Results<Item> listVersionsAsItems(int start, int maxCount)
        throws AccessException, RegistryException, NotFoundException
    {
        StringBuilder q = new StringBuilder();
        // JCR XPath query for every node two levels below Applications, which are the version
        // nodes. The registry applies start and maxCount, so paging happens in the query rather
        // than in memory.
        q.append("//Applications/*/* order by @jcr:score descending");
        Results<Item> versions = registry.doQuery(q.toString(), start, maxCount);

        return versions;
    }

    public final List<ApplicationDescriptor> list() throws RegistryException, NotFoundException
    {
        List<Item> items = listVersionsAsItems();

        List<ApplicationDescriptor> applications = new ArrayList<ApplicationDescriptor>(items.size());
        for (Item item : items)
        {
            applications.add(toDTO(item));
        }

        return applications;
    }

    public final PagingLoadResult<ApplicationDescriptor> list(int start, int count) throws RegistryException, NotFoundException
    {
        Results<Item> items = listVersionsAsItems(start, count);

        List<ApplicationDescriptor> applications = new ArrayList<ApplicationDescriptor>();

        for (Item item : items.getData())
        {
            applications.add(toDTO(item));
        }

        // The total comes from the query results rather than from the page size, so a paging view
        // can compute page counts; it is narrowed from long to int.
        PagingLoadResult<ApplicationDescriptor> results= new BasePagingLoadResult<ApplicationDescriptor>(applications, start,
                (int) items.getTotal());

        return results;
    }

    public void delete(String applicationVersionId) throws RegistryException, NotFoundException, PolicyException
    {
        // Access is asserted before the null check, so a caller without DELETE_ITEM rights fails
        // on access even when the id is null.
        accessControlManager.assertAccess("DELETE_ITEM");

        if (applicationVersionId == null)
        {
            throw new NullPointerException("null applicationVersionId");
        }

        Item applicationVersion = getAsItem(applicationVersionId);
        // The parent is captured before the version is deleted so it can still be checked
        // afterwards.
        Item application = applicationVersion.getParent();

        applicationVersion.delete();
        // Removes the application node when the version just deleted was its last one, so no empty
        // applications remain under the root.
        if (application.getItems().isEmpty())
        {
            application.delete();
        }
    }

    private static String extractApplicationName(Item version)
    {
        return version.getParent().getName();
    }

    protected final String extractApplicationVersion(Item version)
    {
        return version.getName();
    }

    /**
     * Transform a version to a safe-string, for use as a child node in the JCR.
     */
    protected static String asSafeVersion(String version)
    {
        // Example: "1:2" becomes "1+2"; every ':' is replaced.
        return version.replaceAll(APPLICATION_VERSION_TIME_FORMAT_SEPARATOR, APPLICATION_VERSION_TIME_FORMAT_SEPARATOR_REPLACEMENT);
    }

    /**
     * Transform a version from a safe-string to a normal one, the inverse operation of "asSafeVersion".
     */
    protected static String fromSafeVersion(String version)
    {
        // Example: "1+2" becomes "1:2"; every '+' is replaced.
        return version.replaceAll(APPLICATION_VERSION_TIME_FORMAT_SEPARATOR_REPLACEMENT, APPLICATION_VERSION_TIME_FORMAT_SEPARATOR);
    }

    public static String fromLongApplicationName(ApplicationDescriptor descriptor)
    {
        if (descriptor.getVersion() == null)
        {
            return descriptor.getName();
        }

        // Example: name "orders" with version "1:2" gives "orders-v1+2"; a null version gives just
        // "orders".
        return descriptor.getName() + asSafeVersion(APPLICATION_VERSION_SEPARATOR + descriptor.getVersion());
    }

    /**
     * Return the application name in a String that contains the name and the version
     * (in case the version is different that null).
     */
    public static String extractName(String applicationName)
    {
        // A null argument throws NullPointerException here, and the same holds in extractVersion.
        if (!applicationName.contains(APPLICATION_VERSION_SEPARATOR))
        {
            return applicationName;
        }
        // Cuts at the last "-v", so "orders-v1+2" gives "orders" and "a-vb-v1" gives "a-vb".
        return applicationName.substring(0, applicationName.lastIndexOf(APPLICATION_VERSION_SEPARATOR));
    }

    /**
     * Return the application version in a String that contains the name and the version
     * or null if it does not have any version information.
     */
    public static String extractVersion(String applicationName)
    {
        if (!applicationName.contains(APPLICATION_VERSION_SEPARATOR))
        {
            return null;
        }

        // Takes the text after the last "-v" and converts it back, so "orders-v1+2" gives "1:2".
        return fromSafeVersion(applicationName.substring(
                                                         applicationName.lastIndexOf(APPLICATION_VERSION_SEPARATOR) + APPLICATION_VERSION_SEPARATOR.length(),
                                                         applicationName.length()));
    }

    protected final ApplicationDescriptor toDTO(Item item) throws NotFoundException, RegistryException
    {
        // The id is the version node's id, the name is its parent's node name, and the version is
        // the version node's name exactly as stored.
        ApplicationDescriptor application = new ApplicationDescriptor();
        application.setId(item.getId());
        application.setName(extractApplicationName(item));
        application.setVersion(extractApplicationVersion(item));

        return application;
    }

    public void setAccessControlManager(AccessControlManager accessControlManager)
    {
        this.accessControlManager = accessControlManager;
    }

    public AccessControlManager getAccessControlManager()
    {
        return accessControlManager;
    }
}
