/*
 * Builds an editor for one file on one server: a multipart POST form wraps a toolbar and a text
 * area whose contents are sent as the form field "data". Building the panel starts an asynchronous
 * load that first fetches an XSRF token, then asks the file service for the file text and puts it
 * in the text area. Save submits the form, and the Submit listener either shows the server's reply
 * in the shared error panel or moves to the file's view page with a message. Revert reloads the
 * text from the server, and cancel moves to the view page without saving.
 */
package com.garletia.console.client.filesystem;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.WidgetComponent;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Label;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.FileSystemConstants;

import org.mule.galaxy.ee.common.rpc.RemoteFileServiceAsync;
import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class FileEditPanel extends LayoutContainer {

    private String serverId;
    private final String path;

    private ToolbarButton saveButton;

    private TextArea area;
    private ToolbarButton revertButton;
    private FormPanel fpanel;
    private ToolbarButton cancelButton;
    private ErrorPanel errorPanel;

    private final RemoteFileServiceAsync fileService;
    private final Galaxy galaxy;
    private final FileSystemConstants fileSystemMessages;

    /**
     * All fields must be assigned before doShowFilePanel runs, because it reads serverId, path and
     * the messages to build URLs, labels and buttons.
     */
    public FileEditPanel(String serverId, String path, ErrorPanel errorPanel, final FileSystemConstants consoleConstants, final Galaxy galaxy, final RemoteFileServiceAsync fileService) {
        super();
        this.serverId = serverId;
        this.path = path;
        fileSystemMessages = consoleConstants;
        this.galaxy = galaxy;
        this.fileService = fileService;
        this.errorPanel = errorPanel;
        doShowFilePanel();
    }

    public void doShowFilePanel() {
        fpanel = new FormPanel();
        fpanel.setHeaderVisible(false);
        // The action is fixed when the form is built, e.g.
        // "./api/servers/s1/files/conf/app.xml:edit" for server "s1" and path "conf/app.xml".
        fpanel.setAction(getFileUrl() + ":edit");
        fpanel.setEncoding(FormPanel.Encoding.MULTIPART);
        fpanel.setMethod(FormPanel.Method.POST);
        fpanel.setButtonAlign(Style.HorizontalAlignment.CENTER);
        fpanel.setAutoHeight(true);
        fpanel.setWidth("100%");
        fpanel.setLayout(new FitLayout());
        // Submit fires once the POST's response has arrived, so getResultHtml holds the server's
        // reply text.
        fpanel.addListener(Events.Submit, new Listener<FormEvent>() {
            public void handleEvent(FormEvent be) {
                GWT.log(be.getResultHtml(), null);
                // the console answers "OK" once the file is saved, else the reason it is not
                if (!"OK".equals(be.getResultHtml())) {
                    errorPanel.setMessage(be.getResultHtml());
                    return;
                }
                // On success this goes to the view token, e.g.
                // "server/s1/files/conf/app.xml:view", carrying the saved-file message.
                galaxy.setMessageAndGoto(getFileViewUrl(), fileSystemMessages.saveFile());
            }
        });
        add(fpanel);
        ContentPanel contentPanel = new PaddedContentPanel();

        // One listener serves all three buttons and tells them apart by identity against the
        // fields, so those fields must hold the same instances added to the toolbar.
        SelectionListener<ToolbarButtonEvent> listener = new SelectionListener<ToolbarButtonEvent>() {

            public void componentSelected(ToolbarButtonEvent ce) {
                ToolbarButton btn = (ToolbarButton)ce.getComponent();
                if (btn == saveButton) {
                    save();
                } else if (btn == revertButton) {
                    // Reverting discards unsaved edits, because the reply replaces the whole text
                    // area value.
                    loadContents();
                } else if (btn == cancelButton) {
                    // Only the history token changes here; the form is not submitted, so unsaved
                    // text is lost.
                    History.newItem(getFileViewUrl());
                }
            }
        };

        saveButton = new ToolbarButton(fileSystemMessages.save(), listener);
        saveButton.setToolTip(fileSystemMessages.saveBtn());
        revertButton = new ToolbarButton(fileSystemMessages.reset(), listener);
        revertButton.setToolTip(fileSystemMessages.resetBtn());

        cancelButton = new ToolbarButton(fileSystemMessages.cancel(), listener);
        cancelButton.setToolTip(fileSystemMessages.cancelBtn());

        // Only the last path segment is shown, e.g. "conf/app.xml" gives "app.xml"; split drops
        // trailing empty strings, so "conf/dir/" gives "dir".
        String[] filename = path.split("/");
        Label fileLabel = new Label(fileSystemMessages.edit() + filename[filename.length - 1]);
        fileLabel.addStyleName("title");
        contentPanel.setTopComponent(new WidgetComponent(fileLabel));

        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        toolbar.add(new FillToolItem());

        toolbar.add(saveButton);
        toolbar.add(revertButton);
        toolbar.add(cancelButton);

        contentPanel.add(toolbar);

        area = new TextArea();
        area.setHeight(400);
        area.setWidth("100%");
        // The form posts the edited text under this field name.
        area.setName("data");

        // These styles force opaque black text in the text area across browsers.
        area.setStyleAttribute("color", "black");
        area.setStyleAttribute("filter", "alpha(opacity=100)");
        area.setStyleAttribute("opacity", "1");
        area.setStyleAttribute("-moz-opacity", "1");
        area.addInputStyleName("file-contents");

        contentPanel.add(area);

        fpanel.add(contentPanel);

        // The load is asynchronous, so the text area stays empty until the file service replies.
        loadContents();
    }

    private String getFileUrl() {
        return "./api/servers/" + serverId + "/files/" + path;
    }

    protected void save() {
        fpanel.submit();
    }

    private void loadContents() {

        // The token must be set on the service proxy before getFileContents is called, so the file
        // request is made only inside the token callback.
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken) fileService).setRpcToken(xsrfToken);
                fileService.getFileContents(serverId, path, true, new AbstractCallback<String>(null) {
                    @Override
                    public void onCallFailure(Throwable caught) {
                        // Default failure handling runs first, then the cause's message is shown
                        // in the error panel.
                        super.onFailure(caught);
                        errorPanel.setMessage(caught.getMessage());
                    }

                    public void onCallSuccess(String file) {
                        area.setValue(file);
                    }
                });
            }
        });
    }

    /**
     * Public entry point for reloading the file, with the same effect as the revert button.
     */
    public void refresh() {
        loadContents();
    }

    private String getFileViewUrl() {
        // Returns a client history token, not an API URL, so it is passed to History and the
        // navigation helper rather than used as a request address.
        return "server/" + serverId + "/files/" + path + ":view";
    }
}
