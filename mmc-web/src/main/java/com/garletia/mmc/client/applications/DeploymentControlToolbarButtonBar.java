/*
 * Builds the toolbar above a grid of deployments, with buttons to create, deploy, undeploy,
 * redeploy and delete the selected rows; only the buttons the user's permissions allow are added.
 * Deploy, undeploy, redeploy and delete first mark the selected rows IN_PROGRESS in the grid
 * store, then fetch an XSRF token, set it on the service and make the remote call. Failures mark
 * those rows FAILED, except for delete. refreshSelection derives which buttons are enabled from
 * the statuses of the selected deployments. The same mmcService is used for delete, passed as a
 * RemoteDeploymentServiceAsync.
 */
package com.garletia.mmc.client.applications;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.client.applications.deployment.MessageResolvers;
import com.garletia.mmc.client.rpc.RemoteDeploymentServiceAsync;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.ApplicationConstants;
import com.garletia.mmc.client.ui.DeploymentConstants;
import com.garletia.mmc.client.util.MmcUIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentStatus;
import org.mule.galaxy.ee.web.rpc.ToolbarButtonDisablingCallback;
import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.AbstractListPanel;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class DeploymentControlToolbarButtonBar extends AbstractListPanel.GridAwareToolbarButtonBar {

    /**
     * Static, so one GWT-generated constants instance supplies button labels and messages for
     * every toolbar.
     */
    private static final ApplicationConstants applicationMessages = GWT.create(ApplicationConstants.class);

    private final ToolbarButton newButton = new ToolbarButton(applicationMessages.newApp());
    private final ToolbarButton deployButton = new ToolbarButton(applicationMessages.deploy());
    private final ToolbarButton undeployButton = new ToolbarButton(applicationMessages.undeploy());
    private final ToolbarButton redeployButton = new ToolbarButton(applicationMessages.redeploy());

    private final ToolbarButton deleteButton = new ToolbarButton(applicationMessages.delete());

    /**
     * Each dependency is checked before any listener is wired, so the listeners can use them
     * without null checks; grid is passed straight to the superclass without a check here.
     */
    public DeploymentControlToolbarButtonBar(Grid<BeanModel> grid, final Galaxy galaxy,
            final RemoteMmcServiceAsync mmcService, final DeploymentConstants deploymentConstants,
                final ErrorPanel errorPanel) {
        super(grid);

        if (galaxy == null) {
            throw new NullPointerException("null galaxy");
        }

        if (mmcService == null) {
            throw new NullPointerException("null mmcService");
        }

        if (deploymentConstants == null) {
            throw new NullPointerException("null deploymentConstants");
        }

        if (errorPanel == null) {
            throw new NullPointerException("null errorPanel");
        }

        newButton.setToolTip(deploymentConstants.deploy_NewBtn());
        newButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent ce) {
                // Only adds a history token; no remote call or status change happens for this
                // button.
                History.newItem("deployment/new");
            }
        });

        deployButton.setToolTip(deploymentConstants.deploy_DeployBtn());
        deployButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent ce) {
            	// Rows are marked IN_PROGRESS before the token request, so the grid shows the
            	// change at once, even before the server answers.
            	setSelectedStatusChange(DeploymentStatus.IN_PROGRESS);
            	// The token callback casts mmcService to HasRpcToken, so the service object must
            	// implement it or a ClassCastException is thrown; the token is set fresh on every
            	// call.
            	XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
    				@Override
    				public void onSuccess(XsrfToken xsrfToken) {
    					((HasRpcToken) mmcService).setRpcToken(xsrfToken);
    					// The ids are read when the token arrives, not when the button was
    					// clicked, so they reflect the selection at that moment.
    					mmcService.deploy(getSelectedDeploymentIds(), new ToolbarButtonDisablingCallback<Map<String, Map<String, Map<String, Exception>>>>(
    	            				new AbstractCallback<Map<String, Map<String, Map<String, Exception>>>>(errorPanel, false) {
										// The result nests three levels of String keys down to an
										// Exception; MmcUIUtil decides success from it, so a call
										// can succeed at RPC level yet still report failed
										// deployments.
										@Override
										public void onCallSuccess(
												Map<String, Map<String, Map<String, Exception>>> result) {
											if (!MmcUIUtil.isDeploymentSuccessful(result)) {
												setErrorMessage(MmcUIUtil.getDeploymentExceptionMessage(result));
												setSelectedStatusChange(DeploymentStatus.FAILED);
                                            } else {
                                                // Only the deploy path does this; it passes the
                                                // server ids of the selected deployments, not their
                                                // cluster ids.
                                                MessageResolvers.addEmptyServerGroupMessage(mmcService,
                                                        getSelectedServerIds(), errorPanel, deploymentConstants);
                                            }
										}
										
										@Override
										protected void onCallFailure(Throwable caught) {
											// The base failure handling runs first, then the rows
											// are marked FAILED so they leave the IN_PROGRESS
											// state.
											super.onCallFailure(caught);
											setSelectedStatusChange(DeploymentStatus.FAILED);
										}
            	            		},
            	            		deployButton, redeployButton, undeployButton));
    				}
            	});
            }
        });

        undeployButton.setToolTip(deploymentConstants.deploy_UndeployBtn());
        undeployButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent ce) {
            	setSelectedStatusChange(DeploymentStatus.IN_PROGRESS);
            	XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
    				@Override
    				public void onSuccess(XsrfToken xsrfToken) {
    					((HasRpcToken) mmcService).setRpcToken(xsrfToken);
    					// Same flow as deploy, but a successful undeploy adds no extra message.
    					mmcService.undeploy(getSelectedDeploymentIds(), new ToolbarButtonDisablingCallback<Map<String, Map<String, Map<String, Exception>>>>(
    	            				new AbstractCallback<Map<String, Map<String, Map<String, Exception>>>>(errorPanel) {
										@Override
										public void onCallSuccess(
												Map<String, Map<String, Map<String, Exception>>> result) {
											if (!MmcUIUtil.isDeploymentSuccessful(result)) {
												setErrorMessage(MmcUIUtil.getDeploymentExceptionMessage(result));
												setSelectedStatusChange(DeploymentStatus.FAILED);
											}
										}
										
										@Override
										protected void onCallFailure(Throwable caught) {
											super.onCallFailure(caught);
											setSelectedStatusChange(DeploymentStatus.FAILED);

										}
            	            		},
            		            deployButton, redeployButton, undeployButton));
    				}
            	});
            }
        });

        redeployButton.setToolTip(deploymentConstants.deploy_RedeployBtn());
        redeployButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent ce) {
            	setSelectedStatusChange(DeploymentStatus.IN_PROGRESS);
            	XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
    				@Override
    				public void onSuccess(XsrfToken xsrfToken) {
    					((HasRpcToken) mmcService).setRpcToken(xsrfToken);
    					// Mirrors deploy, including the two-argument callback, but success adds no
    					// server-group message.
    					mmcService.redeploy(getSelectedDeploymentIds(), new ToolbarButtonDisablingCallback<Map<String, Map<String, Map<String, Exception>>>>(
    	            				new AbstractCallback<Map<String, Map<String, Map<String, Exception>>>>(errorPanel, false) {
										@Override
										public void onCallSuccess(
												Map<String, Map<String, Map<String, Exception>>> result) {
											if (!MmcUIUtil.isDeploymentSuccessful(result)) {
												setErrorMessage(MmcUIUtil.getDeploymentExceptionMessage(result));
												setSelectedStatusChange(DeploymentStatus.FAILED);
											}
										} 
										
										@Override
										protected void onCallFailure(Throwable caught) {
											super.onCallFailure(caught);
											setSelectedStatusChange(DeploymentStatus.FAILED);

										}                           		
            	            		},
            		            deployButton, redeployButton, undeployButton));
    				}
            	});

            }
        });

        deleteButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent ce) {
                // Only the button whose item id is "yes" deletes; any other choice closes the
                // dialog and does nothing.
                Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
                    public void handleEvent(MessageBoxEvent ce) {
                        Button btn = ce.getButtonClicked();
                        if ("yes".equals(btn.getItemId())) {
                            doDelete(mmcService, getSelectedDeploymentIds(), errorPanel);
                        }
                    }
                };
                MessageBox.confirm(applicationMessages.confirm(),
                        deploymentConstants.deploy_DelPkgConfDlg(), l);
            }
        });
        deleteButton.setToolTip(deploymentConstants.deploy_DelBtn());

        // Buttons without permission are never added to the bar, though their listeners are still
        // wired and refreshSelection still toggles them.
        if (galaxy.hasPermission("DEPLOYMENT_CREATE")) {
            add(newButton);
        }

        if (galaxy.hasPermission("DEPLOYMENT_DEPLOY")) {

            add(deployButton);
            add(undeployButton);
            add(redeployButton);
        }

        if (galaxy.hasPermission("DEPLOYMENT_DELETE")) {
            add(deleteButton);
        }

        // Sets the initial button state; with nothing selected, delete and all three lifecycle
        // buttons start disabled.
        refreshSelection();
    }

    @Override
    public final void refreshSelection() {
        // Every flag starts true and is cleared by any deployment that breaks it, so an empty
        // selection leaves all flags true and needs its own check below.
        List<Deployment> deployments = getSelectedDeployments();
        deleteButton.setEnabled(!deployments.isEmpty());
        
        boolean allDeployed = true;
        boolean allUndeployed = true;
        boolean allFailed = true;
        boolean allInprogress = true;
        boolean allEmpty = true;
        for (Deployment deployment : deployments) {
            // These are separate ifs on the same line, not else-ifs, so each deployment updates
            // every flag.
            if (!DeploymentStatus.IN_PROGRESS.equals(deployment.getStatus())) {
            	allInprogress = false;
            } if (!DeploymentStatus.DEPLOYED.equals(deployment.getStatus()) 
            		& !DeploymentStatus.SUCCESSFUL.equals(deployment.getStatus())) { 
                // A deployment counts as deployed when its status is DEPLOYED or SUCCESSFUL; the
                // single & evaluates both comparisons, which gives the same result as && here.
                allDeployed = false;
            } if (!DeploymentStatus.UNDEPLOYED.equals(deployment.getStatus())) {
            	allUndeployed = false;
            } if (!DeploymentStatus.FAILED.equals(deployment.getStatus())) {
            	allFailed = false;
            } if ((!deployment.getLatest().getApplications().isEmpty())
                    && ((!deployment.getLatest().getServerIds().isEmpty()) || (!deployment
                    .getLatest().getClusterIds().isEmpty()))) {
            	// allEmpty stays true only while every deployment either has no applications in
            	// its latest version or has neither servers nor clusters.
            	allEmpty = false;
            }

        }
        
        // Branch order matters: in-progress, empty or no selection wins over everything. Example:
        // one DEPLOYED and one SUCCESSFUL row give undeploy and redeploy; one DEPLOYED and one
        // UNDEPLOYED row match no flag and fall to the last branch, disabling all three.
        if ((allInprogress) || (allEmpty) || deployments.isEmpty()) {
        	deployButton.setEnabled(false);
            undeployButton.setEnabled(false);
            redeployButton.setEnabled(false);
			
        } else if (allDeployed) {
            deployButton.setEnabled(false);
            undeployButton.setEnabled(true);
            redeployButton.setEnabled(true);
            
        } else if (allUndeployed) {
        	deployButton.setEnabled(true);
            undeployButton.setEnabled(false);
            redeployButton.setEnabled(false);
            
        } else if (allFailed) {
        	// A selection where every row has FAILED enables all three actions, so any of them can
        	// be retried.
        	deployButton.setEnabled(true);
            undeployButton.setEnabled(true);
            redeployButton.setEnabled(true);
            
        } else {
        	deployButton.setEnabled(false);
            undeployButton.setEnabled(false);
            redeployButton.setEnabled(false);
        } 
        
    }

    /**
     * Uses the same IN_PROGRESS-then-token sequence; the callback overrides onCallFailure without
     * calling super and writes the localized error prefix followed by the exception message, and
     * rows are not set to FAILED. Only deleteButton is handed to the wrapper.
     */
    protected final void doDelete(final RemoteDeploymentServiceAsync deploymentService,
            final List<String> ids, final ErrorPanel errorPanel) {
    	setSelectedStatusChange(DeploymentStatus.IN_PROGRESS);
    	XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
			@Override
			public void onSuccess(XsrfToken xsrfToken) {
				((HasRpcToken) deploymentService).setRpcToken(xsrfToken);
				deploymentService.delete(ids, new ToolbarButtonDisablingCallback<Object>(
		           		new AbstractCallback<Object>(errorPanel) {
	                        // A successful delete needs no handling in this callback.
	                        public void onCallSuccess(Object result) {
	                        }
	
	                        public void onCallFailure(Throwable caught) {
	                            errorPanel.setMessage(applicationMessages.error() + caught.getMessage());
	                        }
		           		},
	                   deleteButton));
			}
    	});
    }
    
    /**
     * The bean is changed in place; update flags each row as changed in the store, commitChanges
     * accepts the edits, and refresh(false) redraws the rows without rebuilding headers.
     */
    protected final void setSelectedStatusChange(DeploymentStatus status) {
    	for (BeanModel model : getGrid().getSelectionModel().getSelectedItems()) {
    		Deployment deployment = model.getBean();
    		deployment.setStatus(status);
    		getGrid().getStore().update(model);
    	}
	    getGrid().getStore().commitChanges();
	    getGrid().getView().refresh(false);
    }

    /**
     * Returns ids in selection order; an empty selection gives an empty list.
     */
    protected final List<String> getSelectedDeploymentIds() {
        List<String> selectedDeploymentIds = new ArrayList<>();
        for (Deployment deployment : getSelectedDeployments()) {
            selectedDeploymentIds.add(deployment.getId());
        }
        return selectedDeploymentIds;
    }

    /**
     * Assumes every bean in the grid is a Deployment, otherwise the cast throws; a new list is
     * built on each call.
     */
    protected final List<Deployment> getSelectedDeployments() {
        List<Deployment> selectedDeployments = new ArrayList<>();
        for (BeanModel model : getGrid().getSelectionModel().getSelectedItems()) {
            selectedDeployments.add((Deployment) model.getBean());
        }
        return selectedDeployments;
    }
    
    /**
     * Server ids are concatenated without removing duplicates, so a server shared by two selected
     * deployments appears twice; cluster ids are not included.
     */
    protected final List<String> getSelectedServerIds() {
        List<String> selectedServerIds = new ArrayList<>();
        for (Deployment deployment : getSelectedDeployments()) {
            selectedServerIds.addAll(deployment.getLatest().getServerIds());
        }
        return selectedServerIds;
    }
}
