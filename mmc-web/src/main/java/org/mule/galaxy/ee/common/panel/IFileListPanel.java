/*
 * A refreshable file list; UploadForm refreshes it after adding a file.
 */
package org.mule.galaxy.ee.common.panel;

public interface IFileListPanel extends IRefreshablePanel {

}
