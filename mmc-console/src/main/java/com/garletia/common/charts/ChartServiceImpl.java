/*
 * Stores chart definitions in JCR through the reflection DAO and keeps the JMX collectors on
 * managed servers in step with them. Saving or deleting a JMX attribute chart schedules an
 * executor task. That task sets or removes the collector on the destination server, or on each
 * member when the destination is a group. A server that comes up or changes group membership is
 * sent every JMX chart that applies to it, meaning charts for 'all', for its groups or for the
 * server itself. Unregistering a server deletes the charts aimed at it. Listing methods fill each
 * chart with a recent value, and a user's default charts are created once, on first listing.
 */
package com.garletia.common.charts;

import com.garletia.common.agent.jmx.JmxCollectorInfo;
import com.garletia.common.agent.jmx.JmxService;
import com.garletia.common.agent.stats.StatisticsService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.common.server.GroupMembershipEvent;
import com.garletia.common.server.ServerHealthEvent;
import com.garletia.common.server.ServerUnregisteredEvent;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.event.annotation.BindToEvents;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;
import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserManager;
import org.mule.galaxy.util.SecurityUtils;
import org.springmodules.jcr.JcrCallback;

@BindToEvents(
    {
        ServerHealthEvent.class,
        ServerUnregisteredEvent.class,
        GroupMembershipEvent.class
    }
)
public class ChartServiceImpl extends AbstractReflectionDao<ChartDefinition> implements ChartService
{

    // User property that marks default charts as created, so a user who deletes every chart does
    // not get the defaults again.
    private static final String CHARTS_INITIALIZED = "charts.initialized";

    private final Log logger = LogFactory.getLog(getClass());

    private StatisticsService statisticsService;

    private UserManager userManager;

    // Templates cloned for each user; initialize fills in the built-in chart only when this list
    // is empty.
    protected List<ChartDefinition> defaultChartTypes = new ArrayList<ChartDefinition>();

    private JmxService jmxService;

    private Executor executor;

    private ServerManager serverManager;

    private AggregateStatisticsService aggregateStatisticsService;

    public ChartServiceImpl() throws Exception
    {
        // Definitions are stored under the "chartDefinitions" node, which every XPath query here
        // starts from.
        super(ChartDefinition.class, "chartDefinitions", true);
    }

    @OnEvent
    public void onServerUnregisteredEvent(ServerUnregisteredEvent event)
    {
        // Goes through delete, so each removal also schedules removal of its JMX collector.
        List<ChartDefinition> charts = getChartsForServer(event.getServerId());
        for (ChartDefinition d : charts)
        {
            delete(d.getId());
        }
    }

    @OnEvent
    public void onGroupChange(GroupMembershipEvent event)
    {
        String serverId = event.getServerId();
        // Pushes the full set of JMX collectors that apply under the server's current groups.
        updateChartsForServer(serverId);
    }

    @OnEvent
    public void onServerHealthEvent(ServerHealthEvent event)
    {
        // only perform actions if the server is up
        if (!event.isUp())
        {
            return;
        }

        String serverId = event.getServerId();

        updateChartsForServer(serverId);
    }

    // Servers with no applicable JMX chart are not contacted at all.
    private void updateChartsForServer(String serverId)
    {
        List<ChartDefinition> charts = getJMXChartsForServerAndAll(serverId);
        List<JmxCollectorInfo> collectors = new ArrayList<JmxCollectorInfo>();

        for (ChartDefinition d : charts)
        {
            JmxCollectorInfo info = toCollectorInfo(d);
            collectors.add(info);
        }

        if (collectors.size() > 0)
        {
            // RemoteContext must name the server before the jmxService call that follows.
            RemoteContext.setServerId(serverId);
            jmxService.setJmxCollectors(collectors);
        }
    }

    // jmx.period goes through Long.valueOf, so a missing or non-numeric period throws
    // NumberFormatException. BooleanUtils gives true for "true", "yes" or "on" in any case, and
    // false otherwise.
    private JmxCollectorInfo toCollectorInfo(ChartDefinition d)
    {
        JmxCollectorInfo info = new JmxCollectorInfo();

        info.setId(d.getId());
        Map<String, String> config = d.getConfiguration();
        info.setObjectName(config.get("jmx.object.name"));
        info.setAttribute(config.get("jmx.attribute"));
        info.setPeriod(Long.valueOf(config.get("jmx.period")));
        info.setTrackDelta(BooleanUtils.toBoolean(config.get("jmx.trackDelta")));

        return info;
    }

    // Doubles single quotes so a value cannot break out of an XPath string literal
    private static String escapeQueryValue(String value)
    {
        // Example: o'x becomes o''x.
        return value == null ? null : value.replace("'", "''");
    }

    private List<ChartDefinition> getChartsForServer(String serverId)
    {
        // Matches only an exact server id, so charts for 'all' or for a group are kept.
        List<ChartDefinition> charts = doQuery("//chartDefinitions/*[serverTypeDestination/@id ='" + escapeQueryValue(serverId) + "']");
        return charts;
    }

    private List<ChartDefinition> getJMXChartsForServerAndAll(String serverId)
    {
        Server server;
        try
        {
            // Any lookup failure becomes an unchecked exception that propagates through the event
            // handlers.
            server = serverManager.getServer(serverId);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        List<ServerGroup> groups = server.getGroups();
        StringBuilder groupQuery = new StringBuilder();
        for (ServerGroup g : groups)
        {
            // Each group adds an or clause, so a server s1 in groups g1 and g2 matches
            // destinations 'all', 'g1', 'g2' and 's1'.
            groupQuery.append(" or serverTypeDestination/@id = '").append(escapeQueryValue(g.getId())).append("'");
        }


        List<ChartDefinition> charts = doQuery("//chartDefinitions/*[(serverTypeDestination/@id = 'all' " + groupQuery.toString() + "or serverTypeDestination/@id ='" + escapeQueryValue(serverId) + "') and @type = 'JMX_ATTRIBUTE_CHART']");
        return charts;
    }

    // The chart is loaded first because removing the collector needs its type and destination.
    // When it does not exist, that step is skipped and super.delete still runs. The async task
    // works on the loaded object, not the store.
    public void delete(String id)
    {
        try
        {
            ChartDefinition chart = get(id);
            updateChartAsync(chart, true);
        }
        catch (NotFoundException e)
        {
            // ignore
        }
        
        super.delete(id);
    }

    public void save(ChartDefinition chart) throws DuplicateItemException, NotFoundException
    {
        if (chart.getId() != null)
        {
            // a chart keeps its stored destination: the one getServerCharts points at a server is not persisted
            chart.setServerTypeDestination(get(chart.getId()).getServerTypeDestination());
        }
        super.save(chart);
        // The collector update is scheduled only after the chart has been persisted.
        updateChartAsync(chart, false);
    }

    private void updateChartAsync(final ChartDefinition chart, final boolean delete)
    {

        // Only JMX attribute charts have collectors; any other type returns without scheduling
        // work.
        if (!chart.getType().equals(ChartDefinitionTypes.JMX_ATTRIBUTE_CHART.getId()))
        {
            return;
        }
        executor.execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Runs on an executor thread in its own JCR transaction. Failures are logged
                    // as warnings and never reach the caller.
                    JcrUtil.doInTransaction(getSessionFactory(), new JcrCallback() {
                        @SuppressWarnings("synthetic-access")
                        public Object doInJcr(Session session) throws IOException, RepositoryException {
                            updateChart(chart, delete);
                            return null;
                        }
                    });
                }
                catch (Exception e)
                {
                    logger.warn("Could not synchronize chart information with servers for chart " + chart.getName(), e);
                }
            }
        });
    }

    private void updateChart(ChartDefinition chart, boolean delete)
    {
        try
        {
            // Server lookups run privileged; ending in finally keeps start and end paired even
            // when a step throws.
            SecurityUtils.startDoPrivileged();
            if (chart.getServerTypeDestination().isGroup())
            {
                // Members are updated one at a time, and a failure on one is logged without
                // stopping the rest.
                final List<Server> servers = serverManager.getServersForGroup(chart.getServerTypeDestination().getId(), 0, -1, null).getData();

                for (Server s : servers)
                {
                    try
                    {
                        updateChartForServer(chart, s.getId(), delete);
                    }
                    catch (Exception e)
                    {
                        logger.warn("Could not synchronize chart information with for chart " + chart.getName() + " with server " + s.getName(), e);
                    }
                }
            }
            else
            {
                // A non-group destination id is used directly as the server id.
                updateChartForServer(chart, chart.getServerTypeDestination().getId(), delete);
            }
        }
        catch (Exception e)
        {
            logger.warn("Could not synchronize chart information with servers for chart " + chart.getName(), e);
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }

    private void updateChartForServer(ChartDefinition d, String serverId, boolean delete)
    {
        RemoteContext.setServerId(serverId);
        if (delete)
        {
            jmxService.deleteJmxCollector(d.getId());
        }
        else
        {
            JmxCollectorInfo info = toCollectorInfo(d);
            jmxService.setJmxCollector(info);
        }
    }

    // Returns the current user's non-portlet charts that target 'all' or this server. The returned
    // objects are changed in memory only.
    public List<ChartDefinition> getServerCharts(String serverId)
    {

        User user = SecurityUtils.getCurrentUser();

        // All or server-specific
        List<ChartDefinition> defs = doQuery("//chartDefinitions/*[@userId = '" + escapeQueryValue(user.getId()) + "' and (serverTypeDestination/@id = 'all' or serverTypeDestination/@id ='" + escapeQueryValue(serverId) + "') and not(@portletId)]");

        // Defaults are created only when the user has no such charts and the initialized flag is
        // not set.
        if (defs.size() == 0 && !areChartsInitialized(user))
        {
            defs = intializeDefaultCharts(user);
        }

        ArrayList<String> datasets = new ArrayList<String>();

        for (ChartDefinition d : defs)
        {
            // Point the destination at this server and give it the server's name.
            // This is not persisted.
            d.getServerTypeDestination().setId(serverId);

            try
            {
                String name = serverManager.getServer(serverId).getName();
                d.getServerTypeDestination().setName(name);
            } 
            catch (Exception e)
            {
                if(logger.isDebugEnabled())
                {
                    logger.debug("Failed to fetch name from <"+serverId+">");
                }
            }

            // Metric names are collected so that the recent values come back in one remote call.
            datasets.add(d.getMetric());
        }

        // When the server is down, no remote call is made and lastData stays as loaded.
        if (serverManager.isServerUp(serverId))
        {
            RemoteContext.setServerId(serverId);
    
            try
            {
                Map<String,Long> recentValues = statisticsService.getRecentValues(datasets);

                for (ChartDefinition d : defs)
                {
                    // A metric absent from the returned map leaves that chart's lastData null.
                    d.setLastData(recentValues.get(d.getMetric()));
                }
            }
            catch (Exception e)
            {
                if(logger.isDebugEnabled())
                {
                    logger.debug("Failed to fetch recent values from <"+serverId+">");
                }
            }
        }
        
        return defs;
    }

    // Servers that are down contribute nothing. Sorting is by name without regard to case within
    // each server's charts, and the blocks follow the input order, so the combined list is not
    // sorted overall.
    public List<ChartDefinition> getServersCharts(List<String> serverIds)
    {
        List<ChartDefinition> defs = new ArrayList<ChartDefinition>();

        for (String serverId : serverIds)
        {
            if (serverManager.isServerUp(serverId))
            {
                List<ChartDefinition> d = getServerCharts(serverId);

                // sort by name
                Collections.sort(d, new Comparator<ChartDefinition>()
                {
                    public int compare(ChartDefinition cd1, ChartDefinition cd2)
                    {
                        return cd1.getName().compareToIgnoreCase(cd2.getName());
                    }
                });

                defs.addAll(d);
            }
        }
        
        return defs;
    }


    // Group charts get their value from the aggregate service, which may be -1 when the group
    // lookup fails. Single-server charts get a value only from a server that is up.
    public List<ChartDefinition> getPortletCharts(String portletId)
    {
        User user = SecurityUtils.getCurrentUser();

        List<ChartDefinition> defs = doQuery("//chartDefinitions/*[@userId = '" + escapeQueryValue(user.getId()) + "' and @portletId ='" + escapeQueryValue(portletId) + "']");

        for (ChartDefinition d : defs)
        {
            // Stays 0 when the server is down or any fetch fails, including a metric missing from
            // the returned map.
            long recent = 0;

            if (d.getServerTypeDestination().isGroup())
            {
                try
                {
                    recent = aggregateStatisticsService.getRecentValue(d.getId());
                }
                catch (NotFoundException e)
                {
                    //ignore
                }
            }
            else
            {
                try
                {
                    String serverId = d.getServerTypeDestination().getId();

                    if (serverManager.isServerUp(serverId))
                    {
                        RemoteContext.setServerId(serverId);

                        Map<String,Long> recentValues = statisticsService.getRecentValues(Arrays.asList(d.getMetric()));

                        recent = recentValues.get(d.getMetric());
                    }
                }
                catch (Exception e)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Could not retrieve recent value for server " + d.getServerTypeDestination().getName(), e);
                    }
                }
            }

            d.setLastData(recent);
        }

        return defs;
    }

    // Each template is cloned, aimed at 'all' and given the user's id, then saved; saving also
    // schedules a collector push for JMX types. Duplicate and not-found errors are ignored, and
    // the clone is still returned. The flag is then set and the user saved, so this runs once per
    // user.
    public List<ChartDefinition> intializeDefaultCharts(User user)
    {
        List<ChartDefinition> charts = new ArrayList<ChartDefinition>();

        for (ChartDefinition type : defaultChartTypes)
        {
            ChartDefinition toSave = (ChartDefinition) type.clone();
            // The 'all' id applies the chart to every server

            toSave.getServerTypeDestination().setId("all");

            toSave.setUserId(user.getId());

            try
            {
                save(toSave);
            }
            catch (DuplicateItemException e)
            {
                // ignore
            }
            catch (NotFoundException e)
            {
                // ignore
            }

            charts.add(toSave);
        }
        
        user.getProperties().put(CHARTS_INITIALIZED, "true");

        try
        {
            userManager.save(user);
        }
        catch (DuplicateItemException e)
        {
            // ignore
        }
        catch (NotFoundException e)
        {
            // ignore
        }

        return charts;
    }

    // Runs after the setters, so defaults supplied through setDefaultChartTypes replace the
    // built-in chart.
    @Override
    public void initialize() throws Exception
    {
        super.initialize();
        
        if (defaultChartTypes.size() == 0)
        {
            // only add the built-in defaults when none were configured
            initializeDefaultCharts();
        }
    }

    // Adds one built-in chart: JVM memory usage in bytes, for all servers, read from metric
    // memory.pool.Total.
    protected void initializeDefaultCharts()
    {
        ChartDefinition definition;

        // Default user charts
        definition = new ChartDefinition();
        definition.setName(ChartDefinitionTypes.JVM_MEMORY_USAGE_CHART.getName());
        definition.setUnit(ChartDefinition.Unit.BYTES);
        definition.getServerTypeDestination().setId("all");
        definition.setType(ChartDefinitionTypes.JVM_MEMORY_USAGE_CHART.getId());

        definition.setMetric("memory.pool.Total");

        defaultChartTypes.add(definition);

    }

    private boolean areChartsInitialized(User user)
    {
        // A missing property gives false.
        return BooleanUtils.toBoolean((String) user.getProperties().get(CHARTS_INITIALIZED));
    }

    public StatisticsService getStatisticsService()
    {
        return statisticsService;
    }

    public UserManager getUserManager()
    {
        return userManager;
    }

    public void setUserManager(UserManager userManager)
    {
        this.userManager = userManager;
    }

    public void setStatisticsService(StatisticsService statisticsService)
    {
        this.statisticsService = statisticsService;
    }

    public List<ChartDefinition> getDefaultChartTypes()
    {
        return defaultChartTypes;
    }

    public void setDefaultChartTypes(List<ChartDefinition> defaultChartTypes)
    {
        this.defaultChartTypes = defaultChartTypes;
    }

    public void setJmxService(JmxService jmxService)
    {
        this.jmxService = jmxService;
    }

    public void setExecutor(Executor executor)
    {
        this.executor = executor;
    }

    public void setServerManager(ServerManager serverManager)
    {
        this.serverManager = serverManager;
    }

    // Used by getPortletCharts for charts aimed at a server group.
    public void setAggregateStatisticsService(AggregateStatisticsService aggregateStatisticsService)
    {
        this.aggregateStatisticsService = aggregateStatisticsService;
    }
}
