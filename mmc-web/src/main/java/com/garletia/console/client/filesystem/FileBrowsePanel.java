/*
 * Turns a server's file-browser history parameters into a page. Parameter 1 must be "files";
 * parameters from index 2 are joined with "/" to form a file path. An optional ":view" or ":edit"
 * suffix on the last parameter picks the view or edit panel, and no suffix shows the directory
 * listing. Every page starts with a breadcrumb trail of history links leading back to the server's
 * root.
 */
package com.garletia.console.client.filesystem;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Label;
import com.garletia.console.ConsoleGalaxy;
import com.garletia.console.client.FileSystemConstants;
import com.garletia.mmc.Server;

import java.util.List;

import org.mule.galaxy.ee.common.rpc.RemoteFileServiceAsync;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.InlineFlowPanel;

public class FileBrowsePanel extends AbstractFlowComposite {

    private final ErrorPanel errorPanel;
    private final RemoteFileServiceAsync fileService;
    public static final FileSystemConstants fileSystemMessages = GWT.create(FileSystemConstants.class);

    private final ConsoleGalaxy galaxy;
    private final Server server;

    public FileBrowsePanel(final Server server, final ErrorPanel errorPanel, final ConsoleGalaxy galaxy, final RemoteFileServiceAsync fileService) {
        this.server = server;
        this.errorPanel = errorPanel;
        this.galaxy = galaxy;
        this.fileService = fileService;
    }

    @Override
    public void showPage(List<String> params) {
        if (params.size() > 0) {
        }
        // panel comes from AbstractFlowComposite. Clearing it first makes each history change
        // replace the page instead of adding below it.
        panel.clear();

        String path = "";
        String filePanel = null;
        // Example: ["x", "files", "conf", "app.xml:edit"] gives path "conf/app.xml" with filePanel
        // "edit". With fewer than three parameters the path stays "" and the root listing is
        // shown.
        if (params.size() >= 3 && params.get(1).equalsIgnoreCase("files")) {
            for (int i = 2; i < params.size(); i++) {
                String param = params.get(i);
                if (i == params.size() - 1) {
                    // the last segment may carry a ":view" or ":edit" suffix
                    int idx = param.indexOf(':');
                    if (idx != -1) {
                        filePanel = param.substring(idx + 1);
                        param = param.substring(0, idx);
                    }
                    path += param;
                } else {
                    path += param + "/";
                }
            }
        }

        // A null or unrecognised suffix falls through to the listing panel.
        if ("view".equals(filePanel)) {
            // For a single file the breadcrumb leaves out the last segment, because that segment
            // is the file name and not a directory link.
            panel.add(createBreadcrumbTrail(path, false));
            panel.add(new FileViewPanel(server.getId(), path, errorPanel, galaxy, fileSystemMessages, fileService));
        } else if ("edit".equals(filePanel)) {
            panel.add(createBreadcrumbTrail(path, false));
            panel.add(new FileEditPanel(server.getId(), path, errorPanel, fileSystemMessages, galaxy, fileService));
        } else {
            panel.add(createBreadcrumbTrail(path, true));
            panel.add(new FileListPanel(server, path, errorPanel, galaxy, fileSystemMessages, fileService));
        }
    }

    /**
     * Example: path "conf/logs" with includeLast true gives home / conf / logs, linking to
     * ".../files/conf/" and ".../files/conf/logs/". Empty segments, such as those from "" or
     * doubled slashes, are skipped.
     */
    private InlineFlowPanel createBreadcrumbTrail(String path, boolean includeLast) {
        InlineFlowPanel lc = new InlineFlowPanel();
        lc.addStyleName("lt-padded-panel");
        Hyperlink root = new Hyperlink("< home >", "server/" + server.getId() + "/files/");
        lc.add(root);
        String[] pathItems = path.split("/");
        String s = "";

        for (int i = 0; i < pathItems.length; i++) {
            if (!includeLast && i == pathItems.length - 1) {
                break;
            }

            String item = pathItems[i];
            if (item.isEmpty()) {
                continue;
            }

            s += item + "/";
            // GWT History fires no change event when the new token equals the current one. On a
            // click to the page already shown, the current state is fired again so the page
            // reloads, and then the normal click handling runs.
            Hyperlink h = new Hyperlink(item, "server/" + server.getId() + "/files/" + s) {
                @Override
                public void onBrowserEvent(Event event) {
                    if (DOM.eventGetType(event) == Event.ONCLICK) {
                        if (History.getToken().equals(getTargetHistoryToken())) {
                            History.fireCurrentHistoryState();
                        }
                    }
                    super.onBrowserEvent(event);
                }
            };
            lc.add(new Label(" / "));
            lc.add(h);
        }
        return lc;

    }

}
