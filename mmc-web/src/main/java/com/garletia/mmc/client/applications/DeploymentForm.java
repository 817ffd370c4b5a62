/*
 * Client-side GXT page for creating, editing, saving, deploying and deleting a deployment, which
 * pairs a named set of applications with target servers, server groups and clusters. showPage uses
 * its first parameter to choose between building a fresh UNDEPLOYED Deployment and loading one
 * remotely, and renderDeployment then lays out the name, application and server sections and a
 * button bar in one FlexTable. The name field and the two ListStores are the shared state: their
 * validation, add and remove events call toggleActionButtonsIfValid, which enables Save and Deploy
 * only for a valid name, at least one application and at least one destination. save copies that
 * state into the Deployment and calls create or update; on success it either returns to the
 * deployment list or reloads the deployment and calls deploy. Each remote call first obtains an
 * XSRF token and sets it on the service proxy before sending the request.
 */
package com.garletia.mmc.client.applications;

import com.extjs.gxt.ui.client.Style.HorizontalAlignment;
import com.extjs.gxt.ui.client.Style.VerticalAlignment;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ButtonBar;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.ComboBox.TriggerAction;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.CellEditor;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.garletia.console.XSRFUtils;
import com.garletia.console.XSRFUtils.XSRFCallback;
import com.garletia.mmc.ClusterData;
import com.garletia.mmc.MuleServerTypeDestination;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.applications.deployment.MessageResolvers;
import com.garletia.mmc.client.rpc.RemoteDeploymentServiceAsync;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.ApplicationConstants;
import com.garletia.mmc.client.ui.DeploymentConstants;
import com.garletia.mmc.client.util.MmcUIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentStatus;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination.DestinationType;
import org.mule.galaxy.ee.common.ui.Forms;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.ee.common.util.WidgetUtil;
import org.mule.galaxy.repository.rpc.RemoteRegistryServiceAsync;
import org.mule.galaxy.repository.rpc.WType;
import org.mule.galaxy.web.client.ui.AbstractErrorHandlingPopup;
import org.mule.galaxy.web.client.ui.dialog.LightBox;
import org.mule.galaxy.web.client.ui.field.Oracle;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractShowable;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.client.ui.validator.ComposedValidator;
import org.mule.galaxy.web.client.ui.validator.FieldNotEmptyValidator;
import org.mule.galaxy.web.client.ui.validator.JackrabbitNameValidator;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemModifiedException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public class DeploymentForm extends AbstractShowable {

    /**
     * Supplies the localized constants, the remote services and the galaxy object that handles
     * permission checks and message-plus-navigation.
     */
    private final MmcModule mmcModule;

    private ErrorPanel errorPanel;

    private FlowPanel panel;

    private FlexTable layoutTable;

    /**
     * Set to true by the constructor, then replaced on every showPage by whether the first
     * parameter is "new". It decides between the create and update paths and which buttons the bar
     * shows.
     */
    private boolean isNewDeployment = false;

    /**
     * Replaced by a new field in renderNameTable on each render; save reads the deployment name
     * from whichever instance is current.
     */
    private TextField<String> name = new TextField<String>();

    /**
     * The model being edited: either a local instance built for a new deployment or one loaded by
     * id. A deploy-triggered reload in save replaces it again, and save writes the name and, on
     * the create path, the targets and applications into its latest version.
     */
    private Deployment deployment;

    private Button cancelButton;

    private Button saveButton;

    private Button deployButton;

    /**
     * Holds the suggestion that was just picked; the selection listener clears it as soon as the
     * pick has been copied into the server store.
     */
    private ModelData selectedServer;

    /**
     * Built in renderServerTable; the proxy sends its raw text as the suggestion query.
     */
    private ComboBox serverSuggest;

    /**
     * Both lists are overwritten on every suggestion load and used only to find the Server or
     * ClusterData object whose permission must be checked for a suggested destination.
     */
    private List<Server> servers;
    private List<ClusterData> clusters;

    /**
     * Rows for chosen servers, groups and clusters, each model exposing id, name and
     * destinationType. createServerTable replaces this store, so the listeners and grid always
     * refer to the replacement.
     */
    private ListStore<BeanModel> serverTypeDestinationStore = new ListStore<BeanModel>();

    /**
     * Chosen applications, at most one per name when added through addApplication(id, name,
     * version, path). createApplicationTable replaces this instance so its listeners are attached
     * to the store the grid displays.
     */
    private ListStore<BeanModel> applicationStore = new ListStore<BeanModel>();

    /**
     * Editor for the version column; the model chosen in it has its id copied into selectedApp by
     * the cell editor.
     */
    private ComboBox<ModelData> appVersionComboBox;

    /**
     * Row most recently clicked in the application grid; the version editor writes the chosen
     * version id into this model.
     */
    private BeanModel selectedApp;

    /**
     * Type id to WType, filled only when the getTypes reply arrives, so it stays null until then.
     */
    private Map<String, WType> types;

    private ApplicationConstants applicationMessages;

    private DeploymentConstants deploymentConstants;

    /**
     * Wraps ApplicationDescriptor beans as BeanModels for the application store.
     */
    private static final BeanModelFactory appRefFactory = BeanModelLookup
        .get().getFactory(ApplicationDescriptor.class);

    /**
     * Wraps ServerTypeDestination beans as BeanModels for the destination store.
     */
    private static final BeanModelFactory serverTypeDestinationFactory = BeanModelLookup
        .get().getFactory(ServerTypeDestination.class);

    /**
     * Builds only the outer panel; all form content is built later by showPage, so the form shows
     * nothing until a page is shown.
     */
    public DeploymentForm(MmcModule mmcModule, ErrorPanel errorPanel) {
        this.mmcModule = mmcModule;
        this.applicationMessages = mmcModule.getApplicationConstants();
        this.deploymentConstants = mmcModule.getDeploymentConstants();
        this.errorPanel = errorPanel;
        isNewDeployment = true;

        init();
    }

    private void init() {
        panel = new FlowPanel();
        panel.setStyleName("padded-panel");
        // Registers the FlowPanel as this composite's widget; showPage clears and refills it each
        // time the page is shown.
        initWidget(panel);
    }

    @Override
    public void showPage(List<String> params) {
        super.showPage(params);

        // Only the literal "new" selects the create path; any other first parameter, or the empty
        // id kept when no parameter is given, is sent to the load call.
        String deploymentId = "";

        if (params.size() > 0) { // get deployment ID
            String param = params.get(0);
            deploymentId = param;
        }
        isNewDeployment = "new".equals(deploymentId);
        // Clearing removes the previous visit's content so repeated navigation does not stack
        // several forms in the panel.
        panel.clear();

        ContentPanel contentPanel = new ContentPanel();
        contentPanel.setBodyBorder(false);
        contentPanel.setHeaderVisible(false);

        layoutTable = new FlexTable();
        contentPanel.add(layoutTable);
        contentPanel.addStyleName("no-border");
        // A new deployment gets the new-package tip and an existing one the package-details tip.
        String helpString = isNewDeployment ? mmcModule.getDeploymentConstants()
            .deploy_NewPkg_Tip() : mmcModule.getDeploymentConstants()
            .deploy_PkgDetails_Tip();
        contentPanel.setTopComponent(new InlineHelpPanel(helpString, 21));

        // For a new deployment this renders synchronously into layoutTable before contentPanel is
        // added below; for an existing one rendering waits for the load reply.
        fetchDeployment(deploymentId, isNewDeployment);

        // Fetched on every show so the upload form has a type map; the reply arrives independently
        // of the deployment load.
        getTypes();

        panel.add(contentPanel);
    }

    /**
     * The sections are filled top to bottom in one table, and the button bar comes last, so the
     * save button starts disabled whatever data the earlier sections loaded, until a later store
     * change or name validation event calls toggleActionButtonsIfValid.
     */
    private void renderDeployment() {
        renderNameTable();
        renderApplicationTable();
        renderServerTable();
        renderDeploymentButtonBar(isNewDeployment);
    }

    /**
     * Changing the history token makes GWT fire a history change, which moves the app to the full
     * deployment list.
     */
    private void navigateToDeploymentList() {
        History.newItem("deployments/all");
    }

    /**
     * Builds Cancel, Save and, in some states, Deploy, and places them in row 6, column 1 of the
     * layout table. deployment must already be set, because its status is read whenever
     * newDeployment is false.
     */
    private void renderDeploymentButtonBar(final boolean newDeployment) {

        // the cancel button CLOSE the form
        cancelButton = new Button(applicationMessages.cancel());
        cancelButton.setToolTip(mmcModule.getDeploymentConstants()
            .deploy_PkgDetails_Cancel());
        cancelButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                navigateToDeploymentList();
            }
        });

        String saveLabel;
        String saveLabelToolTip;
        SelectionListener<ButtonEvent> saveListener;

        // A new or undeployed deployment gets a plain Save; any other status gets an "apply
        // changes" label whose tooltip is the save-and-deploy one. Example: a loaded deployment in
        // a status other than UNDEPLOYED shows "apply changes", and clicking it calls save(false,
        // true), an update without deploy.
        if (newDeployment
            || deployment.getStatus() == DeploymentStatus.UNDEPLOYED) {
            saveLabel = applicationMessages.save();
            saveLabelToolTip = mmcModule.getDeploymentConstants()
                .deploy_PkgDetails_Save();
            saveListener = new SelectionListener<ButtonEvent>() {
                public void componentSelected(ButtonEvent event) {
                    // For a new deployment the server has no record yet, so the create call is
                    // used; an existing undeployed one is updated.
                    if (newDeployment) {
                        save(false, false); // uses create as default.
                    } else {
                        save(false, true); // uses update as default.
                    }
                }
            };
        } else {
            saveLabel = applicationMessages.applyChanges();
            saveLabelToolTip = mmcModule.getDeploymentConstants()
                .deploy_PkgDetails_SaveDeploy();
            saveListener = new SelectionListener<ButtonEvent>() {
                public void componentSelected(ButtonEvent event) {
                    save(false, true); // uses update as default.
                }
            };

        }
        saveButton = new Button(saveLabel);
        // Starts disabled; toggleActionButtonsIfValid enables it once the name is valid and both
        // stores are non-empty.
        saveButton.disable();
        saveButton.setToolTip(saveLabelToolTip);
        saveButton.addSelectionListener(saveListener);

        // the deploy button SAVEs and DEPLOYs
        deployButton = new Button(applicationMessages.deploy());

        // it's always disabled for a new deployment at this point
        if (newDeployment) {
            deployButton.disable();
        }
        deployButton.setToolTip(mmcModule.getDeploymentConstants()
            .deploy_PkgDetails_SaveDeploy());
        // Deploy always saves first: save(true, false) creates a new deployment and save(true,
        // true) updates an existing one, and the deploy call happens in the save callback after
        // the deployment is reloaded.
        deployButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                if (newDeployment) {
                    save(true, false);
                } else {
                    save(true, true);
                }
            }
        });

        HorizontalPanel buttonBar = new HorizontalPanel();
        buttonBar.add(cancelButton);
        buttonBar.add(newSpacer());
        buttonBar.add(saveButton);

        // The deploy button is created in every case but added to the bar only for new or
        // undeployed deployments, so deployed ones offer only Cancel and apply-changes.
        if (newDeployment
            || deployment.getStatus() == DeploymentStatus.UNDEPLOYED) {
            buttonBar.add(newSpacer());

            buttonBar.add(deployButton);
        }

        layoutTable.setWidget(6, 1, buttonBar);
        layoutTable.getFlexCellFormatter().setHorizontalAlignment(6, 1,
            HasHorizontalAlignment.ALIGN_RIGHT);

    }

    /**
     * Sends the deployment version chosen by getDeploymentVersion to the deploy service and
     * returns to the deployment list whatever the outcome; the id argument is not read here.
     */
    private void deploy(final String id) {
        // The token request completes first, and only its onSuccess sets the token on the service
        // proxy and issues the real call; the same two-step pattern wraps every remote call in
        // this class.
        XSRFUtils.makeXSRFRemoteCall(new XSRFCallback() {

            @Override
            public void onSuccess(XsrfToken xsrfToken) {
                final RemoteDeploymentServiceAsync deploymentService =
                    mmcModule.getMmcService();
                ((HasRpcToken) deploymentService).setRpcToken(xsrfToken);

                deploymentService.deploy(
                    getDeploymentVersion(),
                    new AbstractCallback<Map<String, Map<String, Map<String, Exception>>>>(
                        errorPanel, false) {

                        @Override
                        protected void onCallSuccess(
                            Map<String, Map<String, Map<String, Exception>>> result) {

                            // MmcUIUtil decides from the nested result map whether the deployment
                            // succeeded; on success a possible empty-server-group message is added
                            // for the currently selected server and group ids.
                            if (MmcUIUtil.isDeploymentSuccessful(result)) {
                                MessageResolvers.addEmptyServerGroupMessage(
                                    mmcModule.getMmcService(),
                                    getSelectedServerIds(), errorPanel,
                                    deploymentConstants);
                            } else {
                                // Failures are turned into a single message from the same result
                                // map and reported through setErrorMessage.
                                setErrorMessage(MmcUIUtil
                                    .getDeploymentExceptionMessage(result));
                            }

                            // Runs after either branch, so the list is shown both after a success
                            // message and after an error message.
                            navigateToDeploymentList();
                        }
                    });

            }
        });
    }

    /**
     * A new deployment is built locally and rendered at once; an existing one is loaded by id and
     * rendered only in the load's success callback, so a failed load leaves the form empty.
     */
    private void fetchDeployment(final String id, boolean isNewDeployment) {
        if (isNewDeployment) {
            // The new deployment gets an empty latest version and UNDEPLOYED status, which the
            // button bar reads to show Save and Deploy and which the render methods read for
            // initial applications and targets.
            this.deployment = new Deployment();
            this.deployment.setLatest(new DeploymentVersion());
            this.deployment.setStatus(DeploymentStatus.UNDEPLOYED);

            renderDeployment();
        } else {
            XSRFUtils.makeXSRFRemoteCall(new XSRFCallback() {

                @Override
                public void onSuccess(XsrfToken xsrfToken) {
                    final RemoteDeploymentServiceAsync deploymentService =
                        mmcModule.getMmcService();
                    ((HasRpcToken) deploymentService).setRpcToken(xsrfToken);

                    deploymentService.load(id,
                        new AbstractCallback<Deployment>(errorPanel) {
                            public void onCallSuccess(Deployment d) {
                                // The loaded object replaces the field before rendering because
                                // every render method reads deployment.
                                deployment = d;

                                renderDeployment();
                            }
                        });
                }
            });

        }
    }

    /**
     * Builds a descriptor from the given values and adds it unless an application with the same
     * name is already listed, in which case the error panel shows a message and the store is left
     * unchanged.
     */
    protected void addApplication(final String id, final String name,
        final String version, final String path) {
        ApplicationDescriptor app = new ApplicationDescriptor();
        app.setName(name);
        app.setPath(path);
        app.setId(id);
        app.setVersion(version);

        if (isApplicationAlreadyDefined(app)) {
            errorPanel.setMessage(deploymentConstants
                .applicationAlreadyDefined());
        } else {
            addApplication(app);
        }

    }

    /**
     * Linear scan of the application store; only names are compared, so a second version of an
     * application already in the list counts as already defined. Existing names must be non-null
     * because equals is called on them.
     */
    private boolean isApplicationAlreadyDefined(ApplicationDescriptor application) {
        List<BeanModel> models = applicationStore.getModels();
        for (BeanModel model : models) {
            ApplicationDescriptor bean = model.getBean();
            if (bean.getName().equals(application.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds without any duplicate check; the store's Add event then runs
     * toggleActionButtonsIfValid.
     */
    protected void addApplication(final ApplicationDescriptor app) {

        BeanModel appBean = appRefFactory.createModel(app);

        applicationStore.add(appBean);

    }

    /**
     * Places the applications title in row 3, the add controls in row 4 and the grid in row 5 of
     * column 0, then adds the deployment's existing applications.
     */
    private void renderApplicationTable() {

        layoutTable.setWidget(3, 0,
            createPrimaryTitle(applicationMessages.applications()));

        Button addFromRepoButton = new Button(
            deploymentConstants.addFromRepository());
        addFromRepoButton.setToolTip(mmcModule.getDeploymentConstants()
            .deploy_PkgDetails_AddFromRepoApp());
        addFromRepoButton
            .addSelectionListener(new SelectionListener<ButtonEvent>() {
                public void componentSelected(ButtonEvent ce) {
                    renderAddWebappFromRepoForm();
                }
            });

        Button newApplicationButton = new Button(
            deploymentConstants.uploadNewApplication());
        newApplicationButton.setToolTip(mmcModule.getDeploymentConstants()
            .deploy_PkgDetails_NewApp());
        newApplicationButton
            .addSelectionListener(new SelectionListener<ButtonEvent>() {
                public void componentSelected(ButtonEvent ce) {
                    renderUploadForm();
                }
            });

        // -- Add Application Controls
        HorizontalPanel addApplicationPanel = new HorizontalPanel();
        addApplicationPanel.setVerticalAlign(VerticalAlignment.MIDDLE);
        addApplicationPanel.add(new Label(" ")); // spacer
        addApplicationPanel.add(addFromRepoButton);
        addApplicationPanel.add(newSpacer());
        addApplicationPanel.add(new Label(" or "));
        addApplicationPanel.add(newSpacer());
        addApplicationPanel.add(newApplicationButton);
        layoutTable.setWidget(4, 0, addApplicationPanel);

        // createApplicationTable replaces applicationStore, so the initial applications below must
        // be added after this line or they would go into the discarded store.
        layoutTable.setWidget(5, 0, createApplicationTable());

        DeploymentVersion latest = deployment.getLatest();
        // A null application list simply leaves the grid empty. Loaded applications go through the
        // unchecked addApplication, so the name check does not apply to them.
        if (latest.getApplications() != null) {
            for (ApplicationDescriptor app : latest.getApplications()) {
                addApplication(app);
            }
        }
    }

    /**
     * Registry service from the module, used by getTypes.
     */
    private RemoteRegistryServiceAsync getRegistryService() {
        return this.mmcModule.getRegistryService();
    }

    private void renderUploadForm() {
        renderUploadForm(null);
    }

    /**
     * Opens the upload form in a light box, passing the type map as it stands when the popup
     * opens, which is null if the getTypes reply has not arrived yet.
     */
    private void renderUploadForm(BeanModel data) {

        LightBox popup = new LightBox(new UploadApplicationForm(
            mmcModule.getRegistryService(), this.types, data) {

            @Override
            protected void addApplication(String id, String itemName,
                String itemVersion, Object object) {
                // Uploaded applications are added through the name-checked path with a null path;
                // the object argument is not passed on.
                DeploymentForm.this.addApplication(id, itemName, itemVersion,
                    null);

            }

            @Override
            protected void removeApplication(BeanModel model) {
                // Removal requests from the upload form act directly on this form's application
                // store.
                DeploymentForm.this.removeApplication(model);

            }
        });

        popup.show();

    }

    private void renderAddWebappFromRepoForm() {
        // The repository form receives this form so it can reach its public and protected members
        // while the popup is open.
        LightBox popup = new LightBox(new RepositoryApplicationForm(mmcModule,
            this));

        popup.show();
    }

    /**
     * Loads all registry types and indexes them by id, replacing any earlier map on each reply; if
     * two types share an id, the later one wins.
     */
    private void getTypes() {
        XSRFUtils.makeXSRFRemoteCall(new XSRFCallback() {

            @Override
            public void onSuccess(XsrfToken xsrfToken) {
                final RemoteRegistryServiceAsync registryService =
                    getRegistryService();
                ((HasRpcToken) registryService).setRpcToken(xsrfToken);
                registryService
                    .getTypes(new AbstractCallback<List<WType>>(errorPanel) {
                        public void onCallSuccess(List<WType> wtypes) {
                            types = new HashMap<String, WType>();
                            for (WType type : wtypes) {
                                types.put(type.getId(), type);
                            }
                        }
                    });
            }
        });
    }

    /**
     * Places the servers title, the suggestion combo box and the destination grid in rows 3 to 5
     * of column 1, then fills the grid with the deployment's existing servers and clusters.
     */
    private void renderServerTable() {

        layoutTable.setWidget(3, 1,
            createPrimaryTitle(applicationMessages.servers()));

        final RemoteMmcServiceAsync provSvc = mmcModule.getMmcService();

        final BeanModelFactory reader = BeanModelLookup.get().getFactory(
            ServerTypeDestination.class);
        // Each suggestion load chains four asynchronous calls: suggestServers with the typed text,
        // then getServers(0, -1), then getClusters, and only then filters the suggestions and
        // hands them to the combo box callback. A failure at any step is forwarded to the combo
        // box callback and ends the chain.
        RpcProxy<PagingLoadResult<ModelData>> proxy = new RpcProxy<PagingLoadResult<ModelData>>() {
            @SuppressWarnings("unchecked")
            protected void load(Object loadConfig,
                final AsyncCallback<PagingLoadResult<ModelData>> callback) {
                // wrapper for callback
                final AsyncCallback<List<ServerTypeDestination>> wrapper = new AsyncCallback<List<ServerTypeDestination>>() {

                    public void onFailure(Throwable arg0) {
                        callback.onFailure(arg0);
                    }

                    public void onSuccess(
                        List<ServerTypeDestination> destinations) {
                        // Filled only inside the final callback, after the server and cluster
                        // lists needed for permission checks have been stored.
                        final List<ModelData> models = new ArrayList<ModelData>();
                        mmcModule
                            .getServerService()
                            .getServers(
                                0,
                                -1,
                                new AsyncCallback<PagingLoadResult<Server>>() {
                                    public void onFailure(Throwable arg0) {
                                        callback.onFailure(arg0);
                                    }

                                    public void onSuccess(
                                        PagingLoadResult<Server> serverPagingLoadResult) {
                                        // Stored on the form so findServerById can look up the
                                        // Server matching a suggested standalone destination.
                                        DeploymentForm.this.servers = serverPagingLoadResult
                                            .getData();

                                        mmcModule
                                            .getServerService()
                                            .getClusters(
                                                new AsyncCallback<List<ClusterData>>() {
                                                    public void onFailure(
                                                        Throwable arg0) {
                                                        callback.onFailure(arg0);
                                                    }

                                                    public void onSuccess(
                                                        List<ClusterData> clusterDataList) {
                                                        DeploymentForm.this.clusters = clusterDataList;

                                                        // A destination is skipped if it is a plain server
                                                        // below Mule 3, a plain server that is not
                                                        // standalone, a group without SERVER_VIEW
                                                        // permission, a standalone server missing from the
                                                        // fetched list or lacking permission, or a cluster
                                                        // missing from the cluster list or lacking
                                                        // permission. Each surviving model gets an icon
                                                        // matching its kind and is kept in suggestion order.
                                                        for (ServerTypeDestination destination : destinations) {

                                                            BeanModel model = reader
                                                                .createModel(destination);

                                                            // do not add
                                                            // this server
                                                            // if its mule
                                                            // version
                                                            // isnt valid
                                                            // skip check if
                                                            // its a cluster
                                                            // or group
                                                            if ((!destination
                                                                .isCluster() && !destination
                                                                .isGroup())
                                                                && !Server.isAtLeastMule3(destination
                                                                    .getVersion())) {
                                                                continue;
                                                            }

                                                            if ((!destination
                                                                .isCluster() && !destination
                                                                .isGroup())
                                                                && !MuleServerTypeDestination
                                                                    .isStandalone(destination)) {
                                                                continue;
                                                            }

                                                            if (destination
                                                                .isGroup()
                                                                && !mmcModule
                                                                    .getGalaxy()
                                                                    .hasPermissionForServerGroup(
                                                                        destination
                                                                            .getId(),
                                                                        "SERVER_VIEW")) {
                                                                continue;
                                                            }

                                                            // Standalone servers need both a matching Server
                                                            // object and view permission on it; a server id
                                                            // absent from the fetched list is dropped rather
                                                            // than shown without a check.
                                                            if (MuleServerTypeDestination
                                                                .isStandalone(destination)) {
                                                                Server server = findServerById(
                                                                    servers,
                                                                    destination
                                                                        .getId());
                                                                if (server == null
                                                                    || !mmcModule
                                                                        .getGalaxy()
                                                                        .hasPermissionForServer(
                                                                            server,
                                                                            "SERVER_VIEW")) {
                                                                    continue;
                                                                }

                                                            }
                                                            if (destination
                                                                .isCluster()) {
                                                                ClusterData clusterData = findClusterById(
                                                                    clusters,
                                                                    destination
                                                                        .getId());
                                                                if (clusterData == null
                                                                    || !mmcModule
                                                                        .getGalaxy()
                                                                        .hasPermissionForCluster(
                                                                            clusterData,
                                                                            "SERVER_VIEW")) {
                                                                    continue;
                                                                }
                                                            }

                                                            // The icon property lets the server template show
                                                            // groups, clusters and single servers with different
                                                            // images.
                                                            if (destination
                                                                .isGroup()) {
                                                                model
                                                                    .set(
                                                                        "icon",
                                                                        "server-group-16x16.png");
                                                            } else if (destination
                                                                .isCluster()) {
                                                                model.set(
                                                                    "icon",
                                                                    "cluster-16x16.png");
                                                            } else {
                                                                model
                                                                    .set(
                                                                        "icon",
                                                                        "server-16x16.png");

                                                            }

                                                            models.add(model);
                                                        }

                                                        // All filtered models are returned as one result
                                                        // page, so no paging is applied on the client.
                                                        PagingLoadResult<ModelData> result = new BasePagingLoadResult<ModelData>(
                                                            models);
                                                        callback.onSuccess(result);
                                                    }
                                                });

                                    }
                                });

                    }
                };

                final String text;
                // A null raw value is sent as an empty string so the suggestion service always
                // receives text.
                if (serverSuggest.getRawValue() == null) {
                    text = "";
                } else {
                    text = serverSuggest.getRawValue();
                }

                XSRFUtils.makeXSRFRemoteCall(new XSRFCallback() {

                    @Override
                    public void onSuccess(XsrfToken xsrfToken) {
                        ((HasRpcToken) provSvc).setRpcToken(xsrfToken);
                        // The wrapper defined above receives this reply and drives the rest of the
                        // chain.
                        provSvc.suggestServers(text, 10, wrapper);
                    }
                });

            }
        };

        Oracle serverOracle = new Oracle(proxy,
            CommonUIUtil.getServerTemplate(), applicationMessages
                .selectAServer());

        serverSuggest = serverOracle.getComboBox();
        serverSuggest.setWidth("310px");
        // Showing the trigger together with TriggerAction.ALL lets the user open the full
        // suggestion list without typing.
        serverSuggest.setHideTrigger(false);
        serverSuggest.setTriggerAction(TriggerAction.ALL);

        serverSuggest
            .addSelectionChangedListener(new SelectionChangedListener<ModelData>() {
                public void selectionChanged(
                    SelectionChangedEvent<ModelData> se) {
                    selectedServer = se.getSelectedItem();
                    // Clearing the combo box can raise a selection change with no item, which is
                    // ignored here.
                    if (selectedServer == null) {
                        return;
                    }
                    String id = selectedServer.<String> get("id");
                    String name = selectedServer.<String> get("name");
                    DestinationType destType = selectedServer
                        .<DestinationType> get("destinationType");

                    // Groups are stored as SERVER destinations, so a picked group travels with the
                    // server ids in save and counts toward the server side of the deployment.
                    if (DestinationType.GROUP.equals(destType)) {
                        destType = DestinationType.SERVER;
                    }
                    addServerTypeDestination(id, name, destType);
                    // Clearing the text and selection after each pick lets the user add another
                    // destination straight away.
                    serverSuggest.setRawValue("");
                    selectedServer = null;
                }
            });

        serverSuggest.getElement().setId("serverSuggest");

        HorizontalPanel addServerPanel = new HorizontalPanel();
        addServerPanel.add(serverSuggest);

        layoutTable.setWidget(4, 1, addServerPanel);

        layoutTable.setWidget(5, 1, createServerTable());

        // -- Populate with Initial Data
        DeploymentVersion latest = deployment.getLatest();
        // Server ids and names are parallel lists read by index, so serverNames must have at least
        // as many entries as serverIds. Example: ids [a, b] with names [A, B] add rows a/A and b/B
        // as SERVER destinations.
        if (latest.getServerIds() != null) {
            for (int i = 0; i < latest.getServerIds().size(); i++) {
                String id = latest.getServerIds().get(i);
                addServerTypeDestination(id, latest.getServerNames().get(i),
                    DestinationType.SERVER);
            }
        }

        // Same index pairing for clusters, which are added with the CLUSTER type so save sends
        // them as cluster ids.
        if (latest.getClusterIds() != null) {
            for (int i = 0; i < latest.getClusterIds().size(); i++) {
                String id = latest.getClusterIds().get(i);
                addServerTypeDestination(id, latest.getClusterNames().get(i),
                    DestinationType.CLUSTER);
            }
        }

    }

    /**
     * Linear search returning the first server whose id equals the given one, or null if none
     * matches; id must be non-null.
     */
    private Server findServerById(List<Server> servers, String id) {
        for (Server server : servers) {
            if (id.equals(server.getId())) {
                return server;
            }
        }
        return null;
    }

    /**
     * Same search over clusters, returning null when no cluster has the id.
     */
    private ClusterData findClusterById(List<ClusterData> clusterDatas,
        String id) {
        for (ClusterData clusterData : clusterDatas) {
            if (id.equals(clusterData.getId())) {
                return clusterData;
            }
        }
        return null;

    }

    /**
     * Creates the application store and grid: name, editable version, and a delete-image column.
     * Both store events re-check whether the action buttons may be enabled.
     */
    private ContentPanel createApplicationTable() {
        applicationStore = new ListStore<BeanModel>();
        applicationStore.setMonitorChanges(true);
        applicationStore.addListener(Store.Add, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent event) {
                toggleActionButtonsIfValid();
            }
        });

        applicationStore.addListener(Store.Remove, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent event) {
                toggleActionButtonsIfValid();
            }
        });

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        configs.add(new ColumnConfig("name", applicationMessages.name(), 170));

        appVersionComboBox = new ComboBox<ModelData>();
        appVersionComboBox.setValueField("id");
        appVersionComboBox.setDisplayField("name");
        appVersionComboBox.setWidth("75px");
        appVersionComboBox.setValidator(new FieldNotEmptyValidator());
        appVersionComboBox.setEditable(false);
        appVersionComboBox.setTriggerAction(TriggerAction.ALL);
        ListStore<ModelData> store = new ListStore<ModelData>();
        appVersionComboBox.setStore(store);
        // Converts between the cell's display value and the combo box's model value while editing
        // the version column.
        CellEditor versionEditor = new CellEditor(appVersionComboBox) {
            @SuppressWarnings("unchecked")
            public Object preProcessValue(Object value) {
                // A null value passes through unchanged; otherwise the combo box's current
                // selection, not the cell text, becomes the editor's starting value.
                if (value == null) {
                    return value;
                }
                return appVersionComboBox.getValue();
            }

            @SuppressWarnings("unchecked")
            public Object postProcessValue(Object value) {
                if (value == null) {
                    return value;
                }
                // The chosen version model supplies two values: its id is written into
                // selectedApp, set by the grid's cell-click listener, and its name becomes the
                // text stored in the version cell.
                ModelData model = (ModelData) value;

                selectedApp.set("id", model.get("id"));
                return model.get("name");
            }
        };

        ColumnConfig version = new ColumnConfig("version",
            applicationMessages.version(), 90);
        version.setEditor(versionEditor);
        configs.add(version);

        ColumnConfig actionConfig = new ColumnConfig("action", 25);
        actionConfig.setRenderer(new GridCellRenderer<BeanModel>() {

            public Object render(BeanModel model, String property,
                ColumnData config, int rowIndex, int colIndex,
                ListStore<BeanModel> store, Grid<BeanModel> grid) {
                // Every row shows the same delete image; removal is handled by the grid's
                // cell-click listener on this column.
                return WidgetHelper.deleteImage(null);

            }
        });
        configs.add(actionConfig);

        ColumnModel cm = new ColumnModel(configs);

        ContentPanel appPanel = new ContentPanel();
        appPanel.setBodyBorder(false);
        appPanel.setHeaderVisible(false);

        appPanel.setButtonAlign(HorizontalAlignment.CENTER);
        appPanel.setLayout(new FitLayout());
        appPanel.setAutoWidth(true);

        Grid<BeanModel> appGrid = new Grid<BeanModel>(applicationStore, cm);
        appGrid.setBorders(true);
        appGrid.setAutoExpandColumn("name");
        appGrid.setAutoWidth(true);
        appGrid.setHeight(200);
        // Each click first records the row as selectedApp so the version editor knows which
        // application to update, then removes the row if the delete column was clicked.
        appGrid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                GridEvent<?> ge = (GridEvent<?>) be;

                BeanModel data = applicationStore.getAt(ge.getRowIndex());
                selectedApp = data;

                // the third column holds the delete image
                if (ge.getColIndex() == 2) {
                    applicationStore.remove(data);
                }

            }

        });

        appPanel.add(appGrid);
        return appPanel;
    }

    /**
     * Creates the destination store and a single-name grid with a delete-image column; adding or
     * removing a row re-checks the action buttons.
     */
    private ContentPanel createServerTable() {
        serverTypeDestinationStore = new ListStore<BeanModel>();
        serverTypeDestinationStore.setMonitorChanges(true);
        serverTypeDestinationStore.addListener(Store.Add,
            new Listener<BaseEvent>() {
                public void handleEvent(BaseEvent event) {
                    toggleActionButtonsIfValid();
                }
            });

        serverTypeDestinationStore.addListener(Store.Remove,
            new Listener<BaseEvent>() {
                public void handleEvent(BaseEvent event) {
                    toggleActionButtonsIfValid();
                }
            });

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        configs.add(new ColumnConfig("name", applicationMessages.name(), 150));

        ColumnConfig actionConfig = new ColumnConfig("action", 25);
        actionConfig.setRenderer(new GridCellRenderer<BeanModel>() {

            public Object render(BeanModel model, String property,
                ColumnData config, int rowIndex, int colIndex,
                ListStore<BeanModel> store, Grid<BeanModel> grid) {
                return WidgetHelper.deleteImage(null);
            }
        });
        configs.add(actionConfig);

        ColumnModel cm = new ColumnModel(configs);

        ContentPanel serverPanel = new ContentPanel();
        serverPanel.setBodyBorder(false);
        serverPanel.setHeaderVisible(false);

        serverPanel.setButtonAlign(HorizontalAlignment.CENTER);
        serverPanel.setLayout(new FitLayout());
        serverPanel.setAutoWidth(true);

        BasicGrid<BeanModel> serverGrid = new BasicGrid<BeanModel>(
            serverTypeDestinationStore, cm);
        serverGrid.setAutoExpandColumn("name");
        serverGrid.setAutoHeight(false);
        serverGrid.setHeight(200);
        serverGrid.addListener(Events.CellClick, new Listener<BaseEvent>() {

            @SuppressWarnings("unchecked")
            public void handleEvent(BaseEvent be) {
                GridEvent ge = (GridEvent) be;

                // the second column holds the delete image
                if (ge.getColIndex() == 1) {
                    // Removing the row fires the store's Remove event, which may disable Save and
                    // Deploy if the last destination is gone.
                    BeanModel data = serverTypeDestinationStore.getAt(ge
                        .getRowIndex());
                    serverTypeDestinationStore.remove(data);
                }

            }

        });

        serverPanel.add(serverGrid);
        return serverPanel;
    }

    /**
     * Builds the name field with a non-empty rule and a name validator rejecting '/' and ':',
     * filled from the deployment, and places it in rows 1 and 2 of column 0.
     */
    private void renderNameTable() {
        name = new TextField<String>();
        Forms.registerValidationBehaviour(name);
        name.setFieldLabel(applicationMessages.name());
        name.setValidator(new ComposedValidator(new FieldNotEmptyValidator(),
            new JackrabbitNameValidator("Cannot contain '/' nor ':'")));
        name.setWidth("300px");
        name.setAllowBlank(false);
        name.setValue(deployment.getName());
        name.getElement().setId("nameField");
        // Validity changes of the name re-run the button check, so an invalid name disables Save
        // and Deploy even with both lists filled.
        name.addListener(Events.Valid, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent event) {
                toggleActionButtonsIfValid();
            }
        });
        name.addListener(Events.Invalid, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent event) {
                toggleActionButtonsIfValid();
            }
        });

        // Typing clears any error mark, including one forced by save when the name already exists,
        // so the old message disappears as soon as the user edits.
        name.addListener(Events.KeyDown, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent event) {
                name.clearInvalid();
            }
        });

        layoutTable.setWidget(1, 0,
            createPrimaryTitle(deploymentConstants.deploymentName()));
        layoutTable.setWidget(2, 0, name);
    }

    /**
     * Returns a one-element list holding the latest version's id, or the deployment's own id when
     * the latest version has none yet, as with a freshly created local version.
     */
    protected final List<String> getDeploymentVersion() {
        String latestId = deployment.getLatest().getId();

        if (latestId == null) {
            return Arrays.asList(deployment.getId());
        } else {
            return Arrays.asList(latestId);
        }
    }

    /**
     * Confirmation popup shown when save fails with a not-found or modified error; OK retries the
     * same save and the other button abandons the edit.
     */
    private class DeploymentConfirmationDialog extends
        AbstractErrorHandlingPopup {

        public DeploymentConfirmationDialog(String message,
            String okButtonMessage, final boolean newDeployment,
            final boolean deploy) {
            super();

            fpanel.setHeaderVisible(true);
            fpanel
                .setHeadingHtml(DeploymentForm.this.deploymentConstants
                    .confirmationDialogHeader());
            fpanel.addText(message);
            Button okButton = new Button(okButtonMessage);

            okButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
                public void componentSelected(ButtonEvent event) {
                    // For a deployment the server no longer has, the id is cleared and the retry
                    // uses create; otherwise the retry is an update carrying the last-modified
                    // value stored by the failure handler.
                    if (newDeployment) {
                        DeploymentForm.this.resetDeploymentId();
                    }

                    DeploymentForm.this.save(deploy, !newDeployment);
                    hide();
                }
            });

            Button cancelButton = new Button(
                deploymentConstants.confirmationDialogAbandonButton());
            cancelButton
                .addSelectionListener(new SelectionListener<ButtonEvent>() {
                    // Abandoning returns to the deployment list without saving.
                    public void componentSelected(ButtonEvent event) {
                        navigateToDeploymentList();
                        hide();
                    }
                });

            ButtonBar bar = new ButtonBar();
            bar.add(okButton);
            bar.add(cancelButton);

            fpanel.add(bar);
        }

    }

    /**
     * Clears the id so the create request that follows does not send the id the server could not
     * find.
     */
    private void resetDeploymentId() {
        deployment.setId(null);
    }

    /**
     * Wraps the confirmation dialog in a light box and shows it immediately.
     */
    private void renderDeploymentConfirmationDialog(String message,
        String okButtonMessage, boolean newDeployment, final boolean deploy) {

        new LightBox(new DeploymentConfirmationDialog(message, okButtonMessage,
            newDeployment, deploy)).show();

    }

    /**
     * deploy chooses whether a successful save goes on to deploy; update chooses the update call,
     * which takes the combined target ids and application set, over the create call, which takes
     * targets and applications stored in the deployment's latest version.
     */
    protected void save(final boolean deploy, final boolean update) {
        // The name is copied first so both the update and create paths send the current text.
        deployment.setName(name.getValue());

        // Applications and target ids go into sets, so duplicates collapse; allIds merges server,
        // group and cluster ids for the update call.
        Set<ApplicationDescriptor> apps = new HashSet<ApplicationDescriptor>(
            getSelectedApplications());
        final List<String> serverIds = getSelectedServerIds();
        List<String> clusterIds = getSelectedDataByDestinationType("id",
            DestinationType.CLUSTER);
        final Set<String> allIds = new HashSet<String>();

        allIds.addAll(serverIds);
        allIds.addAll(clusterIds);

        // Deploying disables both action buttons, while a plain save disables only Save, which
        // blocks double submission while the request is pending.
        if (deploy) {
            toggleActionButtons(false);
        } else {
            saveButton.disable();
        }

        errorPanel.clearErrorMessage();

        // Shared by the update and create calls; the failure branches read the wrapped cause, not
        // the thrown exception itself.
        final AbstractCallback<String> creationCallback = new AbstractCallback<String>(
            errorPanel, false) {
            public void onCallFailure(Throwable caught) {
                Throwable cause = caught.getCause();

                // A name clash marks the name field invalid with the exists message instead of
                // showing a general error.
                if (cause instanceof ItemExistsException) {
                    name
                        .forceInvalid(deploymentConstants
                            .deploymentAlreadyExists());
                } else if (cause instanceof ItemNotFoundException) {
                    // A missing deployment offers re-creation through the confirmation dialog with
                    // the new-deployment flag set.
                    String deploymentNotFoundMessage = deploymentConstants
                        .deploymentNotFound();
                    renderDeploymentConfirmationDialog(
                        deploymentNotFoundMessage, deploymentConstants
                            .confirmationDialogCreateButton(), true, deploy);

                } else if (cause instanceof ItemModifiedException) {
                    String errorMessage = deploymentConstants
                        .deploymentModified();
                    // The server's last-modified value is stored before offering an override so
                    // the retried update carries it.
                    deployment
                        .setLastModified(((ItemModifiedException) cause)
                            .getLastModified());
                    renderDeploymentConfirmationDialog(errorMessage,
                        deploymentConstants
                            .confirmationDialogOverrideButton(), false, deploy);

                } else {
                    super.onCallFailure(caught);

                }

                // After any failure the buttons are re-enabled or kept disabled according to the
                // current name and lists.
                toggleActionButtonsIfValid();
            }

            public void onCallSuccess(final String id) {
                // The returned id is stored first because both the reload below and later saves
                // need it.
                deployment.setId(id);
                // Committing marks edits in the application store, such as changed versions, as
                // accepted.
                applicationStore.commitChanges();

                if (!deploy) {
                    CommonUIUtil.infoDisplay(deploymentConstants
                        .deploymentWasSaved());
                    navigateToDeploymentList();

                } else {

                    // The deploy path reloads the saved deployment so deploy uses the server's
                    // latest version id.
                    XSRFUtils.makeXSRFRemoteCall(new XSRFCallback() {

                        @Override
                        public void onSuccess(XsrfToken xsrfToken) {
                            final RemoteDeploymentServiceAsync deploymentService =
                                mmcModule.getMmcService();
                            ((HasRpcToken) deploymentService)
                                .setRpcToken(xsrfToken);

                            deploymentService.load(id,
                                new AbstractCallback<Deployment>(errorPanel) {
                                    // A failed reload reports the error and re-enables Save so the
                                    // user can try again.
                                    protected void onCallFailure(
                                        Throwable caught) {
                                        super.onCallFailure(caught);
                                        saveButton.enable();
                                    }

                                    public void onCallSuccess(Deployment d) {
                                        deployment = d;

                                        if (deploy) {
                                            // The deploy call is asynchronous, so navigation to
                                            // the list happens right away and the deploy callback
                                            // navigates again when its reply arrives.
                                            deploy(id);

                                            navigateToDeploymentList();

                                        }
                                    }
                                });
                        }
                    });
                }
            }
        };

        if (update) {

            XSRFUtils.makeXSRFRemoteCall(new XSRFCallback() {

                @Override
                public void onSuccess(XsrfToken xsrfToken) {
                    final RemoteDeploymentServiceAsync deploymentService =
                        mmcModule.getMmcService();
                    ((HasRpcToken) deploymentService).setRpcToken(xsrfToken);

                    // Update sends targets and applications as separate arguments instead of
                    // writing them into the deployment.
                    deploymentService.update(deployment, allIds, apps,
                        creationCallback);

                }
            });

        } else {
            // Create stores servers with groups, clusters and applications in the latest version,
            // since create receives only the deployment.
            deployment.getLatest().setServerIds(getSelectedServerIds());
            deployment.getLatest().setClusterIds(
                getSelectedDataByDestinationType("id", DestinationType.CLUSTER));
            deployment.getLatest().setApplications(getSelectedApplications());

            XSRFUtils.makeXSRFRemoteCall(new XSRFCallback() {

                @Override
                public void onSuccess(XsrfToken xsrfToken) {
                    final RemoteDeploymentServiceAsync deploymentService =
                        mmcModule.getMmcService();
                    ((HasRpcToken) deploymentService).setRpcToken(xsrfToken);

                    deploymentService.create(deployment, creationCallback);
                }
            });

        }
    }

    /**
     * Asks for confirmation and deletes only when the clicked button's item id is "yes"; any other
     * choice leaves the deployment alone.
     */
    protected void warnDelete() {
        Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    delete();
                }
            }
        };
        MessageBox.confirm(applicationMessages.confirm(), mmcModule
            .getDeploymentConstants().deploy_DelPkgConfDlg(), l);

    }

    public void delete() {
        XSRFUtils.makeXSRFRemoteCall(new XSRFCallback() {

            @Override
            public void onSuccess(XsrfToken xsrfToken) {
                final RemoteDeploymentServiceAsync deploymentService =
                    mmcModule.getMmcService();
                ((HasRpcToken) deploymentService).setRpcToken(xsrfToken);

                // Deletes only this deployment's id; on success the galaxy object shows the
                // undeployment-in-progress message and goes to the deployments page.
                deploymentService.delete(Arrays.asList(deployment.getId()),
                    new AbstractCallback(errorPanel) {
                        public void onCallSuccess(Object arg0) {
                            mmcModule
                                .getGalaxy()
                                .setMessageAndGoto(
                                    "deployments",
                                    deploymentConstants
                                        .undeploymentInProgressAndMarkedForDeletion());
                        }
                    });
            }
        });
    }

    /**
     * Builds a destination with the given id, name and type and adds it unless the store's
     * findModel already finds an equal model, in which case an info message is shown and the store
     * is left unchanged.
     */
    private void addServerTypeDestination(String id, String name,
        DestinationType type) {
        final ServerTypeDestination serverDest = new ServerTypeDestination(id,
            name);
        serverDest.setDestinationType(type);
        BeanModel serverTypeDestBean = serverTypeDestinationFactory
            .createModel(serverDest);
        if (serverTypeDestinationStore.findModel(serverTypeDestBean) != null) {
            CommonUIUtil
                .infoDisplay("Server, Server Group or Cluster already exists in this deployment.");
            return;
        }
        serverTypeDestinationStore.add(serverTypeDestBean);
    }

    public Deployment getDeployment() {
        return deployment;
    }

    public ErrorPanel getErrorPanel() {
        return errorPanel;
    }

    private void toggleActionButtonsIfValid() {
        // Example: one destination, no applications and a valid name give false, which disables
        // both Save and Deploy.
        boolean isServerStoreEmpty = serverTypeDestinationStore.getCount() == 0;
        boolean isApplicationStoreEmpty = applicationStore.getCount() == 0;
        // Passing true asks GXT to validate without marking the field, so this check does not
        // itself show an error on the name.
        boolean isNameValid = name.isValid(true);

        toggleActionButtons(!isServerStoreEmpty && !isApplicationStoreEmpty
            && isNameValid);
    }

    /**
     * Applies one enabled or disabled state to Save and Deploy together.
     */
    private void toggleActionButtons(boolean state) {
        WidgetUtil.setComponentState(Arrays.asList(saveButton, deployButton),
            state);
    }

    /**
     * Collects ids of SERVER rows, then GROUP rows, in store order; these are the ids save and
     * deploy send as servers.
     */
    private List<String> getSelectedServerIds() {
        List<String> servers = getSelectedDataByDestinationType("id",
            DestinationType.SERVER);
        List<String> groups = getSelectedDataByDestinationType("id",
            DestinationType.GROUP);

        List<String> result = new ArrayList<String>();

        result.addAll(servers);
        result.addAll(groups);

        return result;
    }

    /**
     * Same collection as getSelectedServerIds but for the name attribute, servers first, then
     * groups.
     */
    private List<String> getSelectedServerNames() {
        List<String> servers = getSelectedDataByDestinationType("name",
            DestinationType.SERVER);
        List<String> groups = getSelectedDataByDestinationType("name",
            DestinationType.GROUP);

        List<String> result = new ArrayList<String>();

        result.addAll(servers);
        result.addAll(groups);

        return result;
    }

    /**
     * Reads the named attribute from every row whose destinationType equals destType; rows with
     * another or a null type are skipped, and destType itself must be non-null.
     */
    private List<String> getSelectedDataByDestinationType(
        String attributeName, DestinationType destType) {
        List<String> data = new ArrayList<String>();

        for (BeanModel d : serverTypeDestinationStore.getModels()) {
            DestinationType thisType = d.<DestinationType> get("destinationType");
            if (destType.equals(thisType)) {
                data.add(d.<String> get(attributeName));
            }

        }
        return data;
    }

    /**
     * Returns the application beans in store order, including any version ids written by the
     * version editor.
     */
    private List<ApplicationDescriptor> getSelectedApplications() {
        List<ApplicationDescriptor> applications = new ArrayList<ApplicationDescriptor>();

        for (BeanModel beanModel : applicationStore.getModels()) {
            final ApplicationDescriptor application = beanModel.getBean();
            applications.add(application);
        }
        return applications;
    }

    /**
     * Normalizes a context path: null or "" gives "", a value without any slash gets one prepended
     * ("app" gives "/app"), and a value with a slash anywhere is returned unchanged ("a/b" stays
     * "a/b").
     */
    public static String validContext(String context) {
        if (context == null || "".equals(context)) {
            return "";
        } else {
            if (context.indexOf("/") == -1) {
                return "/" + context;
            } else {
                return context;
            }
        }
    }

    /**
     * Removing from the store fires its Remove event, which re-checks the action buttons.
     */
    public void removeApplication(BeanModel model) {
        this.applicationStore.remove(model);
    }

}
