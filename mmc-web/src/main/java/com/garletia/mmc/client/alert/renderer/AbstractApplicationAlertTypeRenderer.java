/*
 * Extends the server alert form with an application picker whose choices come from a remote
 * service, and saves the pick under the alert property application.name. Each server or group
 * selection calls populateApplications. That call clears the store, the selection and the combo's
 * enabled state. When the server qualifies, it then fetches an XSRF token, sets it on the service
 * and requests the application list, and the combo is re-enabled only in the success callback. The
 * combo's listener keeps selectedApplication in step and calls the onApplicationSelection hook,
 * and populateDTO writes the chosen name back. populateApplications works on the combo and store
 * that renderApplicationsComboBox creates, so rendering must happen before any server selection.
 */
package com.garletia.mmc.client.alert.renderer;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;
import com.garletia.console.client.alert.renderer.AbstractServerAlertTypeRenderer;
import com.garletia.mmc.Application;
import com.garletia.mmc.MuleServerTypeDestination;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.rpc.RemoteApplicationServiceAsync;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.web.client.ui.field.BasicComboBox;
import org.mule.galaxy.web.rpc.AbstractCallback;

public abstract class AbstractApplicationAlertTypeRenderer extends AbstractServerAlertTypeRenderer
{
    /**
     * Application last picked in the combo: the selection listener sets it, every reload resets it
     * to null, and getSelectedApplicationName reads it.
     */
    private Application selectedApplication;
    private final RemoteApplicationServiceAsync applicationService;

    /**
     * Wraps Application beans, one at a time or a whole set, into BeanModel entries for the
     * combo's store.
     */
    public final BeanModelFactory applicationTypeBeanFactory = BeanModelLookup.get().getFactory(Application.class);
    protected ComboBox<BeanModel> applicationCombo;
    protected ListStore<BeanModel> applicationStore;

    public AbstractApplicationAlertTypeRenderer(RemoteApplicationServiceAsync applicationService,
                                                AlertDefinition alert,
                                                AlertModule alertModule,
                                                AlertMenuPanel menuPanel)
    {
        super(alert, alertModule, menuPanel);
        this.applicationService = applicationService;
        this.setDisallowGroups(true);
    }

    /**
     * Hook called with the chosen application after each combo selection, and with null when a
     * single server fails canDefineApplication; subclasses override it to react.
     */
    public void onApplicationSelection(Application selectedApplication)
    {
        // nothing by default
    }

    @Override
    protected void renderPostSeverity(LayoutContainer panel)
    {
        super.renderPostSeverity(panel);
        // The application combo is added after whatever the base class places at this point.
        panel.add(renderApplicationsComboBox());
    }

    @Override
    public void populateDTO()
    {
        super.populateDTO();

        Map<String, String> props = alert.getProperties();
        // Creates and attaches a property map when the alert has none, so the put below always has
        // a map.
        if (props == null)
        {
            props = new HashMap<String, String>();
            alert.setProperties(props);
        }

        // Stores null when no application is chosen, for example right after a reload has cleared
        // the selection.
        props.put("application.name", getSelectedApplicationName());
    }

    protected final String getSelectedApplicationName()
    {
        if (selectedApplication != null)
        {
            return selectedApplication.getName();
        }
        else
        {
            return null;
        }
    }

    @Override
    protected void onServerSelection()
    {
        super.onServerSelection();
        // A new server choice makes the old list stale, so the list is rebuilt from scratch for
        // the current selection.
        populateApplications(this.getSelectedServer(), applicationCombo, applicationStore,
            applicationTypeBeanFactory);

    }

    @Override
    protected void onServerGroupSelection()
    {
        super.onServerGroupSelection();
        populateApplications(this.getSelectedServer(), applicationCombo, applicationStore,
            applicationTypeBeanFactory);
    }

    /**
     * Builds a fresh store and combo on each call and keeps both in fields for
     * populateApplications; the combo starts enabled only if the currently selected server passes
     * canDefineApplication.
     */
    protected ComboBox<BeanModel> renderApplicationsComboBox()
    {
        applicationStore = new ListStore<BeanModel>();
        applicationStore.setMonitorChanges(true);
        applicationCombo = new BasicComboBox<BeanModel>();
        applicationCombo.setLazyRender(false);
        applicationCombo.setAllowBlank(true);
        applicationCombo.setFieldLabel("Application");
        applicationCombo.setStore(applicationStore);
        applicationCombo.setEnabled(canDefineApplication(getSelectedServer()));
        applicationCombo.addSelectionChangedListener(new SelectionChangedListener<BeanModel>()
        {
            public void selectionChanged(SelectionChangedEvent<BeanModel> event)
            {
                // The cast holds because the store is filled only with models made from
                // Application beans by applicationTypeBeanFactory.
                Application application = (Application) event.getSelectedItem().getBean();
                selectedApplication = application;
                onApplicationSelection(application);
            }
        });
        return applicationCombo;
    }

    protected final RemoteApplicationServiceAsync getApplicationService()
    {
        return this.applicationService;
    }

    /**
     * Resets the store, selection and combo state synchronously, then branches on the server kind.
     * A null server stops there. A group is always queried by its id. A single server is queried
     * only if canDefineApplication allows it; otherwise the hook receives null. Results arrive
     * asynchronously, and the combo is enabled only inside onCallSuccess.
     */
    protected final void populateApplications(final ServerTypeDestination server,
                                              final ComboBox<BeanModel> applicationCombo,
                                              final ListStore<BeanModel> applicationStore,
                                              final BeanModelFactory applicationTypeBeanFactory)
    {
        applicationStore.removeAll();
        applicationCombo.clearSelections();
        // Clearing the field as well keeps populateDTO from saving a name that belongs to the
        // previous server's list.
        selectedApplication = null;
        applicationCombo.setEnabled(false);

        if (isNullServer(server))
        {
            return;
        }

        final RemoteApplicationServiceAsync service = getApplicationService();

        if (server.isGroup())
        {
            // The group overload of list takes a list of ids; here that list holds only this one
            // group.
            final List<String> groupIds = new LinkedList<String>();
            groupIds.add(server.getId());

            XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
            {

                @Override
                public void onSuccess(XsrfToken xsrfToken)
                {
                    ((HasRpcToken) service).setRpcToken(xsrfToken);

                    // This runs only after the token has been set on the service, so the list
                    // request carries it.
                    service.list(groupIds, new AbstractCallback<Set<Application>>(getMenuPanel())
                    {
                        @Override
                        protected void onCallSuccess(Set<Application> result)
                        {
                            // Adds every returned application as a model and pre-selects the saved
                            // name if it is present. Only after that is the user allowed to pick.
                            applicationStore.add(applicationTypeBeanFactory.createModel(result));
                            setDefaultApplication(result);
                            applicationCombo.setEnabled(true);
                        }
                    });

                }
            });

        }
        else if (!canDefineApplication(server))
        {
            // A server that fails canDefineApplication gets no list: the hook is told there is no
            // application, and the combo stays disabled and empty.
            onApplicationSelection(null);
            return;
        }
        else
        {
            XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
            {

                @Override
                public void onSuccess(XsrfToken xsrfToken)
                {
                    ((HasRpcToken) service).setRpcToken(xsrfToken);

                    // Same token-then-list sequence as the group branch, but the list is requested
                    // for the single server's id.
                    service.list(server.getId(), new AbstractCallback<Set<Application>>(getMenuPanel())
                    {
                        @Override
                        protected void onCallSuccess(Set<Application> result)
                        {
                            applicationStore.add(applicationTypeBeanFactory.createModel(result));
                            setDefaultApplication(result);
                            applicationCombo.setEnabled(true);

                        }
                    });

                }
            });

        }
    }

    /**
     * Pre-selects the application whose name equals the stored application.name property. With no
     * stored name nothing is selected, and with no match the combo stays empty. If several
     * applications share the name, the last one iterated wins.
     */
    protected void setDefaultApplication(Set<Application> result)
    {
        String applicationName = getAlertProperties().get("application.name");
        if (applicationName != null)
        {
            for (Application application : result)
            {
                if (application.getName().equals(applicationName))
                {
                    applicationCombo.setValue(applicationTypeBeanFactory.createModel(application));
                }
            }
        }

    }

    /**
     * False for null. Otherwise the server must pass Server.isAtLeastMule3 on its version and also
     * MuleServerTypeDestination.isStandalone.
     */
    protected final boolean canDefineApplication(ServerTypeDestination server)
    {
        if (server == null)
        {
            return false;
        }
        else
        {
            return Server.isAtLeastMule3(server.getVersion()) && MuleServerTypeDestination.isStandalone(server);
        }
    }
}
