/*
 * Shows a server's JMX data as a tree grid whose levels are fetched one node at a time as the user
 * expands them. An RPC proxy looks at the node being expanded and picks what to fetch: servers of
 * a group or cluster, JMX domains of a server, MBean names of a domain, or attribute name/value
 * pairs of an MBean. A custom loader decides which rows get an expand arrow, using the same
 * markers ("id", "mbean", tree depth) that the converter methods put on each model. Most calls
 * first obtain an XSRF token and set it on the service before the real request. The last expanded
 * server's id is kept in a field as the fallback for later lookups.
 */
package com.garletia.console.client.jmx;

import com.extjs.gxt.ui.client.data.BaseTreeLoader;
import com.extjs.gxt.ui.client.data.BaseTreeModel;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.data.TreeLoader;
import com.extjs.gxt.ui.client.data.TreeModel;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.store.StoreSorter;
import com.extjs.gxt.ui.client.store.TreeStore;
import com.extjs.gxt.ui.client.util.IconHelper;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.treegrid.TreeGrid;
import com.extjs.gxt.ui.client.widget.treegrid.TreeGridCellRenderer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Label;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.web.client.ui.panel.AbstractErrorShowingLayoutContainer;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class JmxTreeBrowser extends AbstractErrorShowingLayoutContainer {

	private RemoteServerServiceAsync serverService;
	private RemoteMmcServiceAsync clusterService;
    private TreeStore<ModelData> store;
    private TreeGrid<ModelData> treeGrid;
    
    private String selectedServerId;

    public JmxTreeBrowser(RemoteMmcServiceAsync mmcService, ServerTypeDestination serverTypeDestination) {
		// Both fields hold the same service object; RemoteMmcServiceAsync must be a subtype of
		// RemoteServerServiceAsync for this assignment to compile.
		this.serverService = mmcService;
		this.clusterService = mmcService;
        // Proxy that loads the child models of the node being expanded.
		RpcProxy<List<ModelData>> proxy = new RpcProxy<List<ModelData>>() {
			

            @Override
            protected void load(Object loadConfig, AsyncCallback<List<ModelData>> callback) {
                // A null loadConfig means the top level is being loaded; otherwise it is the node
                // being expanded.
                TreeModel selected = (TreeModel) loadConfig;
                // In group and cluster mode the top level lists servers. Server rows carry "id",
                // MBean rows carry "objectName", and anything else is a domain row or an
                // intermediate object-name level.
                if (serverTypeDestination.isGroup()) {
                    if (selected == null) {
                        loadServersForGroup(serverTypeDestination.getId(), callback);
                    } else if (selected.get("id") != null) {
                        // Remembered so findServerId has a fallback when walking up the store
                        // finds no server row.
                        selectedServerId = (String) selected.get("id");
                        loadDomains(selectedServerId, callback);
                    } else if (selected.get("objectName") != null) {
                       loadAttributes(findServerId(selected), selected, callback);
                    } else {
                       loadObjects(findServerId(selected), selected, callback);
                    }
                } else if(serverTypeDestination.isCluster()) {
                    if (selected == null) {
                        loadServersForCluster(serverTypeDestination.getId(), callback);
                    } else if (selected.get("id") != null) {
                        selectedServerId = (String) selected.get("id");
                        loadDomains(selectedServerId, callback);
                    } else if (selected.get("objectName") != null) {
                       loadAttributes(findServerId(selected), selected, callback);
                    } else {
                       loadObjects(findServerId(selected), selected, callback);
                    }
                } else {
                    // With a single server there are no server rows, so the destination id itself
                    // is the server for every request.
                    selectedServerId = serverTypeDestination.getId();
                    if (selected == null) {
                        loadDomains(selectedServerId, callback);
                    } else if (selected.get("objectName") != null) {
                       loadAttributes(selectedServerId, selected, callback);
                    } else {
                       loadObjects(selectedServerId, selected, callback);
                    }
                }
            }
        };
 
        // Trees rely on a special TreeLoader to check if the model has children.
        TreeLoader<ModelData> loader = new BaseTreeLoader<ModelData>(proxy) {
            @Override
            public boolean hasChildren(ModelData parent) {
                // Domains are the top level when browsing a single server, and sit one level below
                // the server rows in group/cluster mode. That is why depth 1 or 2 marks a domain.
                int depth = store.getDepth(parent);
                if (serverTypeDestination.isGroup() || serverTypeDestination.isCluster()) {
                    // Attribute rows carry none of these markers, so they show as leaves.
                    return parent.get("id") != null || depth == 2 || parent.get("mbean") != null;
                } else {
                    return depth == 1 || parent.get("mbean") != null;
                }
            }
        };
 
        store = new TreeStore<ModelData>(loader);
        store.setMonitorChanges(true);
        store.setStoreSorter(new StoreSorter<ModelData>() {

            @Override
            public int compare(Store<ModelData> store, ModelData m1, 
                    ModelData m2, String property) {
                String n1 = m1.get("name");
                String n2 = m2.get("name");
                // Rows sort by plain String comparison of "name", which is case-sensitive.
                return n1.compareTo(n2);
            }       
        });
        
        ColumnConfig name = new ColumnConfig("name", "Name", 250);
        name.setRenderer(new TreeGridCellRenderer());

        ColumnConfig value = new ColumnConfig("value", "Value", 250);
        ColumnModel cm = new ColumnModel(Arrays.asList(name, value));
 
        treeGrid = new TreeGrid<ModelData>(store, cm);
        treeGrid.setId("statefullasynctreegrid");
        treeGrid.setAutoLoad(false);
        // Leaf rows, such as attribute rows, get a page icon.
        treeGrid.getStyle().setLeafIcon(IconHelper.createStyle("icon-page"));
        treeGrid.setAutoExpandColumn("value");
        treeGrid.setTrackMouseOver(false);
        treeGrid.setHeight(500);
 
        setLayout(new FitLayout());
        add(treeGrid);
    }

	protected void loadAttributes(final String serverId, final TreeModel selected, 
			final AsyncCallback<List<ModelData>> callback) {
		// The full object name that objectNamesToModels stored on the node is sent to the server,
		// not the short display name.
		final String name = (String) selected.get("objectName");
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
			public void onSuccess(XsrfToken token) {
				((HasRpcToken)serverService).setRpcToken(token);
				serverService.getJmxAttributes(serverId, name, new AbstractCallback<Map<String, String>>(JmxTreeBrowser.this) {
	                @Override
	                protected void onCallSuccess(Map<String, String> result) {
	                    // Attribute rows are linked to the expanded MBean node, so
	                    // getSelectedMBean can later read the parent's objectName.
	                    callback.onSuccess(attributesToModels(selected, result));
	                }
	            });
			}
        });
	}

	/**
	 * Each map entry becomes one leaf row, with the attribute name in the "name" column and its
	 * value as text in the "value" column.
	 */
	protected List<ModelData> attributesToModels(TreeModel parent, Map<String, String> result) {
		List<ModelData> models = new ArrayList<ModelData>();
		for (Map.Entry<String, String> e : result.entrySet()) {
			BaseTreeModel model = new BaseTreeModel();
			model.set("name", e.getKey());
			model.set("value", e.getValue());
			model.setParent(parent);
			models.add(model);
		}
		return models;
	}

	/**
	 * This should be used to expand out a domain name into its MBeans. the object names supplied may not
	 * directly be MBeans, such as org.foo:a=1 and org.foo:a=1,b=2. Therefore, this needs to display these
	 * hierarchically if domains with the same parent key value are used.
	 */
	protected void loadObjects(final String serverId, final TreeModel selected, AsyncCallback<List<ModelData>> callback) {
		// Nodes flagged "mbean" were built by objectNamesToModels together with their sub-levels,
		// so their children are already in memory and no request is made.
		if (selected.get("mbean") != null) {
			// we loaded the objects already
			callback.onSuccess(selected.getChildren());
			return;
		}
		
		// For a domain row, "name" holds the domain string that the server expects.
		final String domain = (String) selected.get("name");
       XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
			public void onSuccess(XsrfToken token) {
		        ((HasRpcToken)serverService).setRpcToken(token);
				serverService.getMBeansForDomain(serverId, domain, new AbstractCallback<Set<String>>(JmxTreeBrowser.this) {
		            @Override
		            protected void onCallSuccess(Set<String> result) {
		                callback.onSuccess(objectNamesToModels(result));
		            }
		        });
			}
		});
	}

	protected void loadServersForGroup(final String groupId, final AsyncCallback<List<ModelData>> callback) {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
			public void onSuccess(XsrfToken token) {
		        ((HasRpcToken)serverService).setRpcToken(token);
				// If the group has no servers, the grid is replaced by a message and the loader
				// callback is not invoked.
				serverService.getServers(groupId, 0, -1, new AbstractCallback<PagingLoadResult<Server>>(JmxTreeBrowser.this) {
		            @Override
		            public void onCallSuccess(PagingLoadResult<Server> servers) {
		                List<Server> serverList = servers.getData();
		                if (serverList.size() < 1) {
		                    remove(treeGrid);
		                    add(new Label("There are no servers in the selected group"));
		                    layout(true);
		                } else {
		                    callback.onSuccess(serversToModels(serverList));
		                }
		            }
		        });
			}
		});
	}
	
	protected void loadServersForCluster(String clusterId, final AsyncCallback<List<ModelData>> callback) {
	    // Unlike the other loaders, this request goes out without fetching an XSRF token first.
	    clusterService.getNodesForCluster(clusterId, new AbstractCallback<List<Server>>(this) {
            @Override
            public void onCallSuccess(List<Server> nodes) {
                if (nodes.size() < 1) {
                    remove(treeGrid);
                    add(new Label("There are no servers in the selected group"));
                    layout(true);
                } else {
                    callback.onSuccess(serversToModels(nodes));
                }
            }
        });
	}

    protected void loadDomains(final String serverId, final AsyncCallback<List<ModelData>> callback) {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
			public void onSuccess(XsrfToken token) {
				((HasRpcToken)serverService).setRpcToken(token);
				// Each domain name becomes a top-level or second-level row with an empty value.
				serverService.getJmxDomains(serverId, new AbstractCallback<List<String>>(JmxTreeBrowser.this) {
					@Override
					protected void onCallSuccess(List<String> result) {
						callback.onSuccess(domainsToModels(result));
					}
				});
			}
		});
    }

    /**
     * The "id" set here is what marks a row as a server for both the proxy and findServerId.
     */
    protected List<ModelData> serversToModels(List<Server> nodes) {
        List<ModelData> models = new ArrayList<ModelData>();
        for (Server n : nodes) {
            BaseTreeModel model = new BaseTreeModel();
            model.set("name", n.getName());
            model.set("id", n.getId());
            models.add(model);
        }
        return models;
    }
    
    protected List<ModelData> domainsToModels(Collection<String> names) {
        List<ModelData> models = new ArrayList<ModelData>();
        for (String n : names) {
            BaseTreeModel model = new BaseTreeModel();
            model.set("name", n);
            model.set("value", "");
            models.add(model);
        }
        return models;
    }
    
    /**
     * Builds a tree from the key values of each object name. Each comma part is split on "=" and
     * its last piece becomes a level. For example, "org.foo:a=1" and "org.foo:a=1,b=2" give a row
     * "1" (objectName org.foo:a=1) with a child "2" (objectName org.foo:a=1,b=2). Names that share
     * leading values share rows.
     */
    protected List<ModelData> objectNamesToModels(Collection<String> names) {
        TreeModel root = new BaseTreeModel();
        for (String n : names) {
        	String[] paths = n.split(",");
        	
        	TreeModel base = root;
        	for (String path : paths) {
        		String[] split = path.split("=");
        		// Taking the last "=" piece drops the key and any "domain:" prefix; a part with no
        		// "=" is used whole.
        		base = getOrCreate(base, split[split.length - 1]);
        	}
        	
        	// Only the final level of a name gets an objectName; intermediate rows keep just the
        	// mbean flag.
        	base.set("objectName", n);
        }
        // The scratch root is dropped and its first-level rows are returned as the children of the
        // domain.
        return root.getChildren();
    }

	private TreeModel getOrCreate(TreeModel base, String path) {
		// Rows are matched by exact display name, so equal values under the same parent merge into
		// one row.
		for (ModelData m : base.getChildren()) {
			if (path.equals(m.get("name"))) return (TreeModel) m;
		}
		
		BaseTreeModel model = new BaseTreeModel();
        model.set("name", path);
        model.set("value", "");
        // Every row created here is flagged "mbean", which gives it an expand arrow and lets
        // loadObjects answer from memory.
        model.set("mbean", Boolean.TRUE);
        base.add(model);
		return model;
	}
	
	public String getSelectedMBean() {
	    // The MBean is read from the parent of the selected row, which fits when an attribute row
	    // is selected.
	    TreeModel selected = getSelectedItem();
	    if (selected != null && selected.getParent() != null) {
            return (String)selected.getParent().get("objectName");
        } else {
            // Returns an empty string when nothing is selected or the selection has no parent. The
            // result may be null if the parent row has no objectName.
            return "";
        }
	}
	
	public String getSelectedAttribute() {
	    TreeModel selected = getSelectedItem();
	    if (selected != null)  {
            // For an attribute row, "name" is the attribute name set by attributesToModels.
            return (String)selected.get("name");
        } else {
            return "";
        }
	}

    private TreeModel getSelectedItem() {
        return (TreeModel) treeGrid.getSelectionModel().getSelectedItem();
    }

    private String findServerId(ModelData node) {
        ModelData current = node;
        // Walks up the store's parent links until it reaches a row carrying a server "id".
        while (current != null && current.get("id") == null) {
            current = store.getParent(current);
        }
        // In single-server mode no row has an id, so the walk ends at null and the remembered
        // server id is used.
        return current != null ? (String) current.get("id") : selectedServerId;
    }
}
