/*
 * Shows a single server file in a read-only text area, with a toolbar whose buttons depend on the
 * user's permissions. The constructor builds the widgets first and then calls refresh. Under one
 * XSRF token, refresh issues two independent calls, one for size and date and one for the
 * contents, so either can arrive first or fail alone. Editing, and returning to the folder after a
 * delete, work by setting GWT history tokens built from the server id and the path; download and
 * upload use a REST URL made from the same two values.
 */
package com.garletia.console.client.filesystem;

import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.WidgetComponent;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Label;
import com.garletia.console.ConsoleGalaxy;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.FileSystemConstants;

import org.mule.galaxy.ee.common.dto.File;
import org.mule.galaxy.ee.common.panel.IFileViewPanel;
import org.mule.galaxy.ee.common.panel.UploadForm;
import org.mule.galaxy.ee.common.rpc.RemoteFileServiceAsync;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * One file of a server, read only: its size and date and its text (binary files show no text). With the
 * permissions for it, the file can be edited, replaced by an upload or deleted; anyone who sees it can
 * download it.
 */
public class FileViewPanel extends LayoutContainer implements IFileViewPanel {

    private final String serverId;
    /**
     * Used unchanged in the REST URL, in the history tokens and for the title.
     */
    private final String path;
    private final ErrorPanel errorPanel;
    private final ConsoleGalaxy galaxy;
    private final FileSystemConstants messages;
    private final RemoteFileServiceAsync fileService;

    /**
     * Created in render and written by the refresh callbacks, so render must run first.
     */
    private Label details;
    private TextArea area;

    public FileViewPanel(String serverId, String path, ErrorPanel errorPanel, ConsoleGalaxy galaxy,
                         FileSystemConstants messages, RemoteFileServiceAsync fileService) {
        this.serverId = serverId;
        this.path = path;
        this.errorPanel = errorPanel;
        this.galaxy = galaxy;
        this.messages = messages;
        this.fileService = fileService;
        render();
        refresh();
    }

    private void render() {
        ContentPanel contentPanel = new PaddedContentPanel();

        // The title is the last path segment, e.g. "conf/app.properties" gives "app.properties"; a
        // path without "/" is used whole.
        String[] names = path.split("/");
        Label fileLabel = new Label(names[names.length - 1]);
        fileLabel.addStyleName("title");
        contentPanel.setTopComponent(new WidgetComponent(fileLabel));

        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        details = new Label();
        toolbar.add(new WidgetComponent(details));
        toolbar.add(new FillToolItem());

        ToolbarButton download = new ToolbarButton(messages.download(), new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent ce) {
                // Opens the file's REST URL in a new browser window; this button is added without
                // any permission check.
                Window.open(getFileUrl(), "_blank", "");
            }
        });
        download.setToolTip(messages.downloadBtn());
        toolbar.add(download);

        // Edit and upload are shown when the user holds SERVER_FILES_MODIFY in any group.
        if (galaxy.hasPermissionForAnyGroup("SERVER_FILES_MODIFY")) {
            ToolbarButton edit = new ToolbarButton(messages.edit(), new SelectionListener<ToolbarButtonEvent>() {
                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    // Editing is reached through the ":edit" suffix on the file's token, e.g.
                    // "server/7/files/conf/app.properties:edit".
                    History.newItem("server/" + serverId + "/files/" + path + ":edit");
                }
            });
            edit.setToolTip(messages.editBtn());
            toolbar.add(edit);

            ToolbarButton upload = new ToolbarButton(messages.uploadBtn(), new SelectionListener<ToolbarButtonEvent>() {
                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    // The upload goes to the file's own URL, so it targets this file.
                    new UploadForm(FileViewPanel.this, getFileUrl()).center();
                }
            });
            toolbar.add(upload);
        }
        if (galaxy.hasPermissionForAnyGroup("SERVER_FILES_DELETE")) {
            ToolbarButton delete = new ToolbarButton(messages.delete(), new SelectionListener<ToolbarButtonEvent>() {
                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    confirmDelete();
                }
            });
            delete.setToolTip(messages.deleteBtn());
            toolbar.add(delete);
        }
        contentPanel.add(toolbar);

        area = new TextArea();
        // Read only; changes are made in the edit view.
        area.setReadOnly(true);
        area.setHeight(400);
        area.setWidth("100%");
        area.addInputStyleName("file-contents");
        contentPanel.add(area);

        add(contentPanel);
    }

    private String getFileUrl() {
        return "./api/servers/" + serverId + "/files/" + path;
    }

    /**
     * Token of the containing folder, keeping its trailing slash: "conf/app.properties" on server
     * 7 gives "server/7/files/conf/", and a file at the root gives "server/7/files/".
     */
    private String getFolderToken() {
        int slash = path.lastIndexOf('/');
        return "server/" + serverId + "/files/" + (slash == -1 ? "" : path.substring(0, slash + 1));
    }

    public void refresh() {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken) fileService).setRpcToken(xsrfToken);
                fileService.getFile(serverId, path, new AbstractCallback<File>(errorPanel) {
                    @Override
                    protected void onCallSuccess(File file) {
                        // When longToDate gives null, the details text ends after the size.
                        String date = CommonUIUtil.longToDate(file.getLastModified());
                        details.setText(messages.size() + ": " + CommonUIUtil.byteCountToDisplaySize(file.getSize())
                                        + (date == null ? "" : ", " + messages.modified() + ": " + date));
                    }
                });
                // true is passed as is; the returned string becomes the area's whole value.
                fileService.getFileContents(serverId, path, true, new AbstractCallback<String>(errorPanel) {
                    @Override
                    protected void onCallSuccess(String contents) {
                        area.setValue(contents);
                    }
                });
            }
        });
    }

    private void confirmDelete() {
        // Only Yes deletes. After success the view moves to the parent folder's token, because the
        // deleted file can no longer be shown.
        MessageBox.confirm(messages.confirm(), messages.deleteFileWarn(), new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent be) {
                if (be.getButtonClicked() == null || !Dialog.YES.equals(be.getButtonClicked().getItemId())) {
                    return;
                }
                XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
                    public void onSuccess(XsrfToken xsrfToken) {
                        ((HasRpcToken) fileService).setRpcToken(xsrfToken);
                        fileService.deleteFile(serverId, path, new AbstractCallback<Object>(errorPanel) {
                            @Override
                            protected void onCallSuccess(Object result) {
                                History.newItem(getFolderToken());
                            }
                        });
                    }
                });
            }
        });
    }
}
