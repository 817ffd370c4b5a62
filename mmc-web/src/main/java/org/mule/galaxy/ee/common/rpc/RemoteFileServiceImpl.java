/*
 * Server-side implementation of the file RPC contract that forwards each call unchanged to an
 * injected FileService. It adds no checks, paging logic or error handling of its own, so
 * exceptions thrown by the delegate propagate to the caller as they are.
 */
package org.mule.galaxy.ee.common.rpc;

import com.garletia.common.client.FileService;

import java.util.List;

import org.mule.galaxy.ee.common.dto.BinaryFileException;
import org.mule.galaxy.ee.common.dto.File;
import org.mule.galaxy.web.client.RPCException;

public class RemoteFileServiceImpl implements RemoteFileService {
    
    /**
     * Set through setFileService rather than the constructor, so it stays null until then and any
     * RPC call made earlier fails with a NullPointerException.
     */
    private FileService fileService;


    @Override
    public List<File> listFiles(String serverId, String path, int start, int count) throws RPCException {
       return fileService.listFiles(serverId, path, start, count);
    }

    @Override
    public File getFile(String serverId, String path) throws RPCException {
        return fileService.getFile(serverId, path);
    }

    @Override
    public void deleteFile(String serverId, String path) throws RPCException {
        fileService.deleteFile(serverId, path);
    }

    @Override
    public void deleteFiles(String serverId, List<String> paths) throws RPCException {
        fileService.deleteFiles(serverId, paths);
    }

    @Override
    public void mkdir(String serverId, String path) throws RPCException {
        fileService.mkdir(serverId, path);
    }

    @Override
    public String getFileContents(String serverId, String path, boolean suppressBinaryExceptions) throws BinaryFileException, RPCException {
        return fileService.getFileContents(serverId, path, suppressBinaryExceptions);
    }

    public FileService getFileService() {
        return fileService;
    }

    public void setFileService(FileService fileService) {
        this.fileService = fileService;
    }
}
