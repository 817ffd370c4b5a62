/*
 * Async counterpart that mirrors each RemoteFileService method, with the result delivered to the
 * trailing callback instead of being returned.
 */
package org.mule.galaxy.ee.common.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.XsrfProtectedServiceAsync;

import java.util.List;

import org.mule.galaxy.ee.common.dto.File;

public interface RemoteFileServiceAsync extends XsrfProtectedServiceAsync {
    void listFiles(String serverId, String path, int start, int limit, AsyncCallback<List<File>> result);
    void getFile(String serverId, String path, AsyncCallback<File> result);
    void getFileContents(String serverId, String path, boolean suppressBinaryExceptions, AsyncCallback<String> result);
    /**
     * The callback is raw because the synchronous mkdir, like both delete calls, returns nothing.
     */
    void mkdir(String serverId, String path, AsyncCallback result);
    void deleteFile(String serverId, String path, AsyncCallback result);
    void deleteFiles(String serverId, List<String> paths, AsyncCallback result);
}
