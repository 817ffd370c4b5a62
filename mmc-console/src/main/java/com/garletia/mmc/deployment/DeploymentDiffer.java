/*
 * Computes the difference between two deployment versions: which target ids and clusters were
 * added or removed, and which applications were added, updated or removed. All work happens in the
 * constructor through Guava Collections2.filter, which returns live views. Each predicate runs
 * when a view is iterated or queried, against whatever collections the two DeploymentVersion
 * objects return at that moment. Targets are split into servers and server groups by whether the
 * id contains '$'. Applications are matched by name; one present in both versions counts as
 * updated when its version string differs.
 */
package com.garletia.mmc.deployment;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;

public final class DeploymentDiffer
{
    /**
     * Each collection is a filtered view, not a copy, so its contents and size are computed on
     * every access.
     */
    private final Collection<String> addedServerIds;
    private final Collection<String> removedServerIds;
    private final Collection<String> addedServerGroupIds;
    private final Collection<String> removedServerGroupIds;
    private final Collection<String> addedClusterIds;
    private final Collection<String> removedClusterIds;

    private final Collection<ApplicationDescriptor> addedApplications;
    private final Collection<ApplicationDescriptor> updatedApplications;
    private final Collection<ApplicationDescriptor> removedApplications;

    public DeploymentDiffer(final DeploymentVersion currentVersion, final DeploymentVersion newVersion)
    {
        // Ids in the new version that the current version lacks, split below into servers and
        // server groups. Example: current {"s$1","g1"} and new {"s$1","s$2","g2"} give "s$2" as an
        // added server and "g2" as an added server group.
        Collection<String> allAddedServerIds = Collections2.filter(
            newVersion.getServerIds(),
                new Predicate<String>()
                {
                    @Override
                    public boolean apply(String serverId)
                    {
                        return !currentVersion.getServerIds().contains(serverId);
                    }
                }
            );

        this.addedServerIds = Collections2.filter(
            allAddedServerIds,
                new Predicate<String>()
                {
                    @Override
                    public boolean apply(String serverId)
                    {
                        return isServer(serverId);
                    }
                }
            );

        this.addedServerGroupIds = Collections2.filter(
                allAddedServerIds,
                new Predicate<String>()
                {
                    @Override
                    public boolean apply(String serverId)
                    {
                        return !isServer(serverId);
                    }
                }
            );

        // Mirror image of the added case: ids in the current version that the new one lacks, split
        // the same way. With the example above, "g1" becomes a removed server group.
        Collection<String> allRemovedServerIds = Collections2.filter(
            currentVersion.getServerIds(),
                new Predicate<String>()
                {
                    @Override
                    public boolean apply(String serverId)
                    {
                        return !newVersion.getServerIds().contains(serverId);
                    }
                }
            );

        this.removedServerIds = Collections2.filter(
                allRemovedServerIds,
                new Predicate<String>()
                {
                    @Override
                    public boolean apply(String serverId)
                    {
                        return isServer(serverId);
                    }
                }
            );

        this.removedServerGroupIds = Collections2.filter(
                allRemovedServerIds,
                new Predicate<String>()
                {
                    @Override
                    public boolean apply(String serverId)
                    {
                        return !isServer(serverId);
                    }
                }
            );

        // Clusters are compared as plain ids, with no split into servers and groups.
        this.addedClusterIds = Collections2.filter(
                newVersion.getClusterIds(),
                new Predicate<String>()
                {
                    @Override
                    public boolean apply(String clusterId)
                    {
                        return !currentVersion.getClusterIds().contains(clusterId);
                    }
                }
            );

        this.removedClusterIds = Collections2.filter(
                currentVersion.getClusterIds(),
                new Predicate<String>()
                {
                    @Override
                    public boolean apply(String clusterId)
                    {
                        return !newVersion.getClusterIds().contains(clusterId);
                    }
                }
            );

        // Names are copied into HashSets once, at construction. The application views therefore
        // test membership against these snapshots, even though they iterate the live application
        // collections.
        final Set<String> currentApplicationNames = new HashSet<String>(Collections2.transform(currentVersion.getApplications(),
                new Function<ApplicationDescriptor, String>()
                {
                    @Override
                    public String apply(ApplicationDescriptor input)
                    {
                        return input.getName();
                    }
                }));

        final Set<String> newApplicationNames = new HashSet<String>(Collections2.transform(newVersion.getApplications(),
                new Function<ApplicationDescriptor, String>()
                {
                    @Override
                    public String apply(ApplicationDescriptor input)
                    {
                        return input.getName();
                    }
                }));

        // Example: current {A v1, B v1} and new {A v2, C v1} give C as added, A as updated and B
        // as removed.
        this.addedApplications = Collections2.filter(
            newVersion.getApplications(),
                new Predicate<ApplicationDescriptor>()
                {
                    @Override
                    public boolean apply(ApplicationDescriptor application)
                    {
                        return !currentApplicationNames.contains(application.getName());
                    }
                }
            );

        this.updatedApplications = Collections2.filter(
            newVersion.getApplications(),
                new Predicate<ApplicationDescriptor>()
                {
                    @Override
                    public boolean apply(ApplicationDescriptor application)
                    {
                        final String name = application.getName();
                        // The && short-circuit matters: getVersionFor runs only for names found in
                        // the current version, because Iterables.find throws
                        // NoSuchElementException when nothing matches.
                        return currentApplicationNames.contains(name) &&
                               !getVersionFor(currentVersion.getApplications(), name).equals(application.getVersion());
                    }
                }
            );

        this.removedApplications = Collections2.filter(
            currentVersion.getApplications(),
                new Predicate<ApplicationDescriptor>()
                {
                    @Override
                    public boolean apply(ApplicationDescriptor application)
                    {
                        return !newApplicationNames.contains(application.getName());
                    }
                }
            );
    }

    private static String getVersionFor(Collection<ApplicationDescriptor> descriptors, final String name)
    {
        // Returns the version of the first descriptor with the given name; later descriptors with
        // the same name are ignored.
        return Iterables.find(descriptors, new Predicate<ApplicationDescriptor>()
            {
                @Override
                public boolean apply(ApplicationDescriptor input)
                {
                    return name.equals(input.getName());
                }
            }
            ).getVersion();
    }

    /**
     * Ids in a {@link DeploymentDiffer} refer either to a server or to a server group;
     * server ids contain a '$' character, server group ids do not.
     */
    private boolean isServer(String id)
    {
        // Example: "host$node" counts as a server and "group1" as a server group.
        return id.contains("$");
    }

    /**
     * The getters hand out the live views themselves, so each iteration re-runs the predicates.
     */
    public Collection<String> getAddedServerIds()
    {
        return addedServerIds;
    }

    public Collection<String> getRemovedServerIds()
    {
        return removedServerIds;
    }

    public Collection<String> getAddedServerGroupIds()
    {
        return addedServerGroupIds;
    }

    public Collection<String> getRemovedServerGroupIds()
    {
        return removedServerGroupIds;
    }

    public Collection<String> getAddedClusterIds()
    {
        return addedClusterIds;
    }

    public Collection<String> getRemovedClusterIds()
    {
        return removedClusterIds;
    }

    public Collection<ApplicationDescriptor> getAddedApplications()
    {
        return addedApplications;
    }

    public Collection<ApplicationDescriptor> getUpdatedApplications()
    {
        return updatedApplications;
    }

    public Collection<ApplicationDescriptor> getRemovedApplications()
    {
        return removedApplications;
    }
}
