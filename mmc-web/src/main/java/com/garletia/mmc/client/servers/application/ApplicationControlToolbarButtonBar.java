/*
 * Drives start, restart and stop of the applications selected in a grid of Application beans, and
 * keeps the three buttons enabled or disabled to match the selection's statuses. A click reads the
 * current selection, groups application names by server id, and for each server fetches an XSRF
 * token and then sends one start, restart or stop RPC for that server's names. Each RPC result
 * passes through a MultipleResourceCallback that reports failures to the error panel, wrapped in a
 * ToolbarButtonDisablingCallback that is given all three buttons plus the optional timer and
 * interval. After a call succeeds, the names that did not come back in the result list are handed
 * to an overridable hook.
 */
package com.garletia.mmc.client.servers.application;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.Application;
import com.garletia.mmc.client.rpc.RemoteApplicationServiceAsync;
import com.garletia.mmc.client.ui.ApplicationConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.ee.web.rpc.MultipleResourceCallback;
import org.mule.galaxy.ee.web.rpc.ToolbarButtonDisablingCallback;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.AbstractListPanel;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;

/**
 * Application control toolbar buttons.
 * 
 */
public class ApplicationControlToolbarButtonBar extends AbstractListPanel.GridAwareToolbarButtonBar
{

    /**
     * refreshSelection disables all three buttons when any selected application's name contains
     * this text anywhere, not only when the name matches it exactly.
     */
    private static final String DEFAULT_AGENT_NAME = "mmc-agent";
    /**
     * GWT deferred binding builds the localized constants once, and every instance shares them for
     * button labels, tooltips and failure messages.
     */
    private static final ApplicationConstants applicationMessages = GWT.create(ApplicationConstants.class);

    private final ToolbarButton startButton = new ToolbarButton(applicationMessages.start());
    private final ToolbarButton restartButton = new ToolbarButton(applicationMessages.restart());
    private final ToolbarButton stopButton = new ToolbarButton(applicationMessages.stop());
    /**
     * These are passed unchanged into every ToolbarButtonDisablingCallback; the four-argument
     * constructor leaves them as null and 0.
     */
    private final Timer timer;
    private final int interval;

    public ApplicationControlToolbarButtonBar(Grid<BeanModel> grid, Galaxy galaxy, final RemoteApplicationServiceAsync applicationService, final ErrorPanel errorPanel)
    {
        this(grid, galaxy, applicationService, errorPanel, null, 0);
    }

    public ApplicationControlToolbarButtonBar(Grid<BeanModel> grid,
                                              Galaxy galaxy,
                                              final RemoteApplicationServiceAsync applicationService,
                                              final ErrorPanel errorPanel,
                                              Timer timer,
                                              int interval)
    {
        // The grid must reach the superclass first, because the listeners and the final
        // refreshSelection call read the selection through getGrid().
        super(grid);

        startButton.setToolTip(applicationMessages.startBtn());
        // The selection is read when the button is clicked, not when the listener is built, so
        // each click acts on whatever rows are selected at that moment.
        startButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent ce)
            {
                start(applicationService, getSelectedApplicationsPerServer(), errorPanel);
            }
        });

        restartButton.setToolTip(applicationMessages.restartBtn());
        restartButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {

            public void componentSelected(ToolbarButtonEvent ce)
            {
                restart(applicationService, getSelectedApplicationsPerServer(), errorPanel);
            }
        });

        stopButton.setToolTip(applicationMessages.stopBtn());
        stopButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {

            public void componentSelected(ToolbarButtonEvent ce)
            {
                stop(applicationService, getSelectedApplicationsPerServer(), errorPanel);
            }
        });

        this.timer = timer;
        this.interval = interval;

        // The buttons and their listeners are always created, but each is put on the toolbar only
        // when the APPLICATION_MANAGE permission is held; refreshSelection still toggles buttons
        // that were never added.
        if (galaxy.hasPermission("APPLICATION_MANAGE"))
        {
            add(startButton);
        }
        if (galaxy.hasPermission("APPLICATION_MANAGE"))
        {
            add(restartButton);
        }
        if (galaxy.hasPermission("APPLICATION_MANAGE"))
        {
            add(stopButton);
        }
        // Sets the initial enabled state from whatever the grid already has selected.
        refreshSelection();
    }

    /**
     * Makes one token fetch and one RPC per server entry, so an empty map sends nothing. The
     * service must also implement HasRpcToken, or the cast in the token callback throws.
     */
    protected final void start(final RemoteApplicationServiceAsync applicationService, final Map<String, List<String>> applicationsPerServer, final ErrorPanel errorPanel)
    {
        for (final Map.Entry<String, List<String>> entry : applicationsPerServer.entrySet())
        {
            XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
            {

                @Override
                public void onSuccess(XsrfToken token)
                {
                    ((HasRpcToken)applicationService).setRpcToken(token);
                    // The inner callback shows the start failure message on the error panel, and
                    // the outer wrapper is given all three buttons along with the timer and
                    // interval.
                    applicationService.start(entry.getKey(), entry.getValue(), new ToolbarButtonDisablingCallback<List<String>>(new MultipleResourceCallback<String>(errorPanel, false,
                                    applicationMessages.failedToStart())
                    {
                        @Override
                        public void onCallSuccess(List<String> results)
                        {
                            super.onCallSuccess(results);
                            // The whole map is passed, not only this server's entry, so
                            // extractSuccessful decides which names count as successful.
                            onSuccessfulStart(extractSuccessful(applicationsPerServer, results));
                        }
                    }, new ToolbarButton[] {startButton, restartButton, stopButton}, timer, interval));
                }
            });

        }

    }

    /**
     * Same flow as start, but calls restart and reports through the restart message and hook.
     */
    protected final void restart(final RemoteApplicationServiceAsync applicationService, final Map<String, List<String>> applicationsPerServer, final ErrorPanel errorPanel)
    {
        for (final Map.Entry<String, List<String>> entry : applicationsPerServer.entrySet())
        {
            XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
            {

                @Override
                public void onSuccess(XsrfToken token)
                {
                    ((HasRpcToken)applicationService).setRpcToken(token);
                    applicationService.restart(entry.getKey(), entry.getValue(), new ToolbarButtonDisablingCallback<List<String>>(new MultipleResourceCallback<String>(errorPanel, false,
                                    applicationMessages.failedToRestart())
                    {
                        @Override
                        public void onCallSuccess(List<String> results)
                        {
                            super.onCallSuccess(results);
                            onSuccessfulRestart(extractSuccessful(applicationsPerServer, results));
                        }
                    }, new ToolbarButton[] {startButton, restartButton, stopButton}, timer, interval));

                }
            });

        }

    }

    /**
     * Same flow as start, but calls stop and reports through the stop message and hook.
     */
    protected final void stop(final RemoteApplicationServiceAsync applicationService, final Map<String, List<String>> applicationsPerServer, final ErrorPanel errorPanel)
    {

        for (final Map.Entry<String, List<String>> entry : applicationsPerServer.entrySet())
        {
            XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
            {

                @Override
                public void onSuccess(XsrfToken token)
                {
                    ((HasRpcToken)applicationService).setRpcToken(token);
                    applicationService.stop(entry.getKey(), entry.getValue(), new ToolbarButtonDisablingCallback<List<String>>(new MultipleResourceCallback<String>(errorPanel, false,
                                    applicationMessages.failedToStop())
                    {
                        @Override
                        public void onCallSuccess(List<String> results)
                        {
                            super.onCallSuccess(results);
                            onSuccessfulStop(extractSuccessful(applicationsPerServer, results));
                        }
                    }, new ToolbarButton[] {startButton, restartButton, stopButton}, timer, interval));
                }
            });

        }
    }

    /**
     * A status other than STARTED or STOPPED, including null, clears neither flag. For example,
     * one STARTED and one STOPPED application disable every button, while one application in some
     * third status enables restart and stop. An empty selection always disables all three.
     */
    @Override
    public final void refreshSelection()
    {
        boolean containsAgent = false;
        boolean allStarted = true;
        boolean allStopped = true;

        List<Application> applications = getSelectedApplications();
        for (Application application : applications)
        {
            if (application.getName().contains(DEFAULT_AGENT_NAME))
            {
                containsAgent = true;
            }
            if (Application.Status.STARTED.equals(application.getStatus()))
            {
                allStopped = false;
            }
            else if (Application.Status.STOPPED.equals(application.getStatus()))
            {
                allStarted = false;
            }
        }
        if (!containsAgent && allStarted && !applications.isEmpty())
        {
            startButton.setEnabled(false);
            restartButton.setEnabled(true);
            stopButton.setEnabled(true);
        }
        else if (!containsAgent && allStopped && !applications.isEmpty())
        {
            startButton.setEnabled(true);
            restartButton.setEnabled(false);
            stopButton.setEnabled(false);
        }
        else
        {
            startButton.setEnabled(false);
            restartButton.setEnabled(false);
            stopButton.setEnabled(false);
        }
    }

    /**
     * Builds a new list on each call, in the order the selection model returns the selected items.
     */
    protected final List<Application> getSelectedApplications()
    {
        List<Application> selectedapplications = new ArrayList<Application>();
        for (BeanModel model : getGrid().getSelectionModel().getSelectedItems())
        {
            selectedapplications.add(model.<Application> getBean());
        }
        return selectedapplications;
    }

    /**
     * Within a server, names keep selection order and duplicates are kept. The order of the
     * servers follows HashMap iteration and is not defined, and a null server id becomes an
     * ordinary key.
     */
    protected final Map<String, List<String>> getSelectedApplicationsPerServer()
    {
        Map<String, List<String>> selectedApplicationsPerServer = new HashMap<String, List<String>>();
        for (Application application : getSelectedApplications())
        {
            String serverId = application.getServerId();
            final List<String> applications;
            if (selectedApplicationsPerServer.containsKey(serverId))
            {
                applications = selectedApplicationsPerServer.get(serverId);
            }
            else
            {
                applications = new LinkedList<String>();
                selectedApplicationsPerServer.put(serverId, applications);
            }
            applications.add(application.getName());

        }
        return selectedApplicationsPerServer;
    }

    /**
     * Copies the name list of the first entry the map's iterator yields, then removes one
     * occurrence of each returned name. For example, {s1:[a,b,c]} with results [b] gives [a,c]. An
     * empty map gives an immutable empty list; otherwise the result is a new mutable list.
     */
    protected List<String> extractSuccessful(Map<String, List<String>> applicationsPerServer, List<String> results)
    {
        if (applicationsPerServer.isEmpty())
        {
            return Collections.emptyList();
        }
        List<String> all = new LinkedList<String>(applicationsPerServer.entrySet().iterator().next().getValue());
        for (String application : results)
        {
            all.remove(application);
        }
        return all;
    }

    /**
     * Empty hook that runs after the callback's own success handling; subclasses override it to
     * react to the names that started.
     */
    protected void onSuccessfulStart(List<String> successful)
    {
    }

    protected void onSuccessfulRestart(List<String> successful)
    {
    }

    protected void onSuccessfulStop(List<String> successful)
    {
    }
}
