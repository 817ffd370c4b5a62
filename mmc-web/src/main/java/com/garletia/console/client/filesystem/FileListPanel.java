/*
 * Shows one folder of a server as a checkbox grid and offers create, upload and delete actions;
 * creating and deleting end by reloading the listing. The constructor normalises the path, builds
 * the widgets in render and then calls refresh. refresh fetches the listing under a fresh XSRF
 * token and puts folders ahead of files in the store. Navigation only sets GWT history tokens
 * built from the server id, the path and the clicked name. Toolbar buttons exist only when the
 * user holds the matching permission for this server, and the delete button is enabled only while
 * items are checked.
 */
package com.garletia.console.client.filesystem;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.ConsoleGalaxy;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.FileSystemConstants;
import com.garletia.mmc.Server;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.File;
import org.mule.galaxy.ee.common.panel.IFileListPanel;
import org.mule.galaxy.ee.common.panel.UploadForm;
import org.mule.galaxy.ee.common.rpc.RemoteFileServiceAsync;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The files of a folder of a server (path "" is the server's home): folders first, then files. A folder's name
 * opens the folder, a file's name shows the file. With the permissions for it, files can be uploaded, folders
 * created and the checked items deleted.
 */
public class FileListPanel extends LayoutContainer implements IFileListPanel {

    /**
     * Turns File beans into BeanModels for the grid store.
     */
    private static final BeanModelFactory FILE_FACTORY = BeanModelLookup.get().getFactory(File.class);

    private final Server server;
    /**
     * Always empty or ending in "/", so names can be appended directly, as in path + name for
     * mkdir, delete and the history tokens.
     */
    private final String path;
    private final ErrorPanel errorPanel;
    private final ConsoleGalaxy galaxy;
    private final FileSystemConstants messages;
    private final RemoteFileServiceAsync fileService;

    /**
     * store and grid are created in render and then read by the listeners and by refresh.
     * deleteButton stays null when the user lacks the delete permission, which is why every use
     * checks it.
     */
    private ListStore<BeanModel> store;
    private Grid<BeanModel> grid;
    private ToolbarButton deleteButton;

    public FileListPanel(Server server, String path, ErrorPanel errorPanel, ConsoleGalaxy galaxy,
                         FileSystemConstants messages, RemoteFileServiceAsync fileService) {
        this.server = server;
        // Normalisation: null becomes "", while "" and "logs/" are kept and "logs" becomes
        // "logs/". The inner null check is needed because the first branch is also taken for null.
        this.path = path == null || path.length() == 0 || path.endsWith("/") ? (path == null ? "" : path) : path + "/";
        this.errorPanel = errorPanel;
        this.galaxy = galaxy;
        this.messages = messages;
        this.fileService = fileService;
        // render must run before refresh, since the refresh callback writes into the store that
        // render creates.
        render();
        refresh();
    }

    private void render() {
        ContentPanel contentPanel = new PaddedContentPanel();

        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        toolbar.add(new FillToolItem());
        // Permissions are checked once, at render time, for this server; a change shows only when
        // the panel is built again.
        if (galaxy.hasPermissionForServer(server, "SERVER_FILES_MODIFY")) {
            ToolbarButton newFolder = new ToolbarButton(messages.newFolder(), new SelectionListener<ToolbarButtonEvent>() {
                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    promptNewFolder();
                }
            });
            newFolder.setToolTip(messages.newFolderBtn());
            toolbar.add(newFolder);

            ToolbarButton upload = new ToolbarButton(messages.uploadBtn(), new SelectionListener<ToolbarButtonEvent>() {
                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    // The form is given this panel and the folder URL, so the upload targets the
                    // folder shown here.
                    new UploadForm(FileListPanel.this, getFolderUrl()).center();
                }
            });
            toolbar.add(upload);
        }
        if (galaxy.hasPermissionForServer(server, "SERVER_FILES_DELETE")) {
            deleteButton = new ToolbarButton(messages.delete(), new SelectionListener<ToolbarButtonEvent>() {
                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    confirmDelete();
                }
            });
            deleteButton.setToolTip(messages.deleteBtn());
            // Starts disabled because nothing is checked yet; the selection listener below enables
            // it.
            deleteButton.disable();
            toolbar.add(deleteButton);
        }
        contentPanel.add(toolbar);

        store = new ListStore<BeanModel>();
        CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        // The checkbox column is column 0, which makes the name column index 1; the click listener
        // relies on that index.
        columns.add(selectionModel.getColumn());

        ColumnConfig name = new ColumnConfig("name", messages.name(), 300);
        name.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid) {
                File file = model.getBean();
                // Folders get a trailing "/" to set them apart from files. The link is only styled
                // text: navigation happens in the grid's click listener.
                return WidgetHelper.createFauxLink(file.getName() + (file.isDirectory() ? "/" : ""), true);
            }
        });
        columns.add(name);

        // Bound to the directory property but rendered as the fixed word Folder or File.
        ColumnConfig type = new ColumnConfig("directory", messages.type(), 80);
        type.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid) {
                File file = model.getBean();
                return file.isDirectory() ? "Folder" : "File";
            }
        });
        columns.add(type);

        ColumnConfig size = new ColumnConfig("size", messages.size(), 100);
        size.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid) {
                File file = model.getBean();
                // Folders show no size; file sizes are shown in a readable unit by
                // byteCountToDisplaySize.
                return file.isDirectory() ? "" : CommonUIUtil.byteCountToDisplaySize(file.getSize());
            }
        });
        columns.add(size);

        ColumnConfig modified = new ColumnConfig("lastModified", messages.modified(), 180);
        modified.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid) {
                String date = CommonUIUtil.longToDate(((File) model.getBean()).getLastModified());
                // An unknown date shows as an empty cell.
                return date == null ? "" : date;
            }
        });
        columns.add(modified);

        grid = new BasicGrid<BeanModel>(store, new ColumnModel(columns));
        grid.setId("SERVER_FILES_GRID_ID");
        grid.setSelectionModel(selectionModel);
        // The selection model is also added as a plugin, which GXT's CheckBoxSelectionModel needs
        // to run its checkbox column.
        grid.addPlugin(selectionModel);
        grid.setAutoExpandColumn("name");
        // The grid grows with the listing instead of scrolling inside a fixed height.
        grid.setAutoHeight(true);
        grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                GridEvent<?> ge = (GridEvent<?>) be;
                // Only clicks on the name column navigate, so clicks elsewhere just select.
                // Example: with server id 7 and path "logs/", folder "old" gives
                // "server/7/files/logs/old/" and file "app.log" gives
                // "server/7/files/logs/app.log:view".
                if (ge.getColIndex() == 1) {
                    File file = store.getAt(ge.getRowIndex()).getBean();
                    String token = "server/" + server.getId() + "/files/" + path + file.getName();
                    History.newItem(file.isDirectory() ? token + "/" : token + ":view");
                }
            }
        });
        selectionModel.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {
            @Override
            public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
                // Null when the delete permission is missing.
                if (deleteButton != null) {
                    deleteButton.setEnabled(!se.getSelection().isEmpty());
                }
            }
        });
        contentPanel.add(grid);
        add(contentPanel);
    }

    /** The REST URL of this folder (ends with "/"), under which files are uploaded. */
    private String getFolderUrl() {
        return "./api/servers/" + server.getId() + "/files/" + path;
    }

    /**
     * Each call first fetches a new XSRF token and sets it on the shared service stub, then makes
     * the RPC; every remote call in this class keeps that order.
     */
    public void refresh() {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken) fileService).setRpcToken(xsrfToken);
                // 0 and -1 are passed as is, and the reply is treated as the full listing to show.
                fileService.listFiles(server.getId(), path, 0, -1, new AbstractCallback<List<File>>(errorPanel) {
                    @Override
                    protected void onCallSuccess(List<File> files) {
                        // Splitting into two lists and appending files after folders keeps the
                        // reply's order within each group, e.g. [a.txt, conf, b.txt, lib] becomes
                        // [conf, lib, a.txt, b.txt].
                        List<File> folders = new ArrayList<File>();
                        List<File> plain = new ArrayList<File>();
                        for (File file : files) {
                            (file.isDirectory() ? folders : plain).add(file);
                        }
                        folders.addAll(plain);
                        // The whole store is replaced, which drops any checked items, so the
                        // delete button is disabled to match.
                        store.removeAll();
                        store.add(FILE_FACTORY.createModel(folders));
                        if (deleteButton != null) {
                            deleteButton.disable();
                        }
                    }
                });
            }
        });
    }

    private void promptNewFolder() {
        // Goes on only when OK was clicked and the name is not blank; cancel, closing the box or
        // whitespace-only input does nothing.
        MessageBox.prompt(messages.newFolder(), messages.addNewFolder(), new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent be) {
                final String name = be.getValue();
                if (be.getButtonClicked() == null || !Dialog.OK.equals(be.getButtonClicked().getItemId())
                    || name == null || name.trim().length() == 0) {
                    return;
                }
                // A slash would make path + name reach into another folder, so it is refused with
                // a message and no call is made.
                if (name.contains("/")) {
                    errorPanel.setMessage("'/' is not allowed in file names.");
                    return;
                }
                XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
                    public void onSuccess(XsrfToken xsrfToken) {
                        ((HasRpcToken) fileService).setRpcToken(xsrfToken);
                        // The folder is created under the trimmed name, e.g. path "logs/" and
                        // input " old " give "logs/old"; the listing reloads after success.
                        fileService.mkdir(server.getId(), path + name.trim(), new AbstractCallback<Object>(errorPanel) {
                            @Override
                            protected void onCallSuccess(Object result) {
                                refresh();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The full paths of the checked items are collected before asking, so the confirmation acts on
     * the selection at the moment the button was pressed. With nothing checked, no box is shown.
     */
    private void confirmDelete() {
        final List<String> paths = new ArrayList<String>();
        for (BeanModel model : grid.getSelectionModel().getSelectedItems()) {
            paths.add(path + ((File) model.getBean()).getName());
        }
        if (paths.isEmpty()) {
            return;
        }
        MessageBox.confirm(messages.confirm(), messages.deleteElementsWarn(), new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent be) {
                // Only the Yes button goes on; closing the box counts as no.
                if (be.getButtonClicked() == null || !Dialog.YES.equals(be.getButtonClicked().getItemId())) {
                    return;
                }
                XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
                    public void onSuccess(XsrfToken xsrfToken) {
                        ((HasRpcToken) fileService).setRpcToken(xsrfToken);
                        // All checked paths go in one request; the reload afterwards also disables
                        // the delete button again.
                        fileService.deleteFiles(server.getId(), paths, new AbstractCallback<Object>(errorPanel) {
                            @Override
                            protected void onCallSuccess(Object result) {
                                refresh();
                            }
                        });
                    }
                });
            }
        });
    }
}
