/*
 * Synchronous GWT RPC contract for browsing and changing files on a managed server. Each call
 * names the server by its id and needs an XSRF token.
 */
package org.mule.galaxy.ee.common.rpc;

import com.google.gwt.user.client.rpc.XsrfProtectedService;

import java.util.List;

import org.mule.galaxy.ee.common.dto.BinaryFileException;
import org.mule.galaxy.ee.common.dto.File;
import org.mule.galaxy.web.client.RPCException;

public interface RemoteFileService extends XsrfProtectedService {
    public String getFileContents(String serverId, String path, boolean suppressBinaryExceptions) throws BinaryFileException, RPCException;
    /**
     * start and limit page through the directory listing.
     */
    List<File> listFiles(String serverId, String path, int start, int limit) throws RPCException;
    File getFile(String serverId, String path) throws RPCException;
    void mkdir(String serverId, String path) throws RPCException;
    void deleteFile(String serverId, String path) throws RPCException;
    /**
     * Batch form of deleteFile for several paths on one server in a single round trip.
     */
    void deleteFiles(String serverId, List<String> paths) throws RPCException;
}
