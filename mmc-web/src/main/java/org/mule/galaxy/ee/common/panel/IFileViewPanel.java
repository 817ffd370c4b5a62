/*
 * A refreshable file view; UploadForm refreshes it after replacing its file.
 */
package org.mule.galaxy.ee.common.panel;

public interface IFileViewPanel extends IRefreshablePanel {

}
