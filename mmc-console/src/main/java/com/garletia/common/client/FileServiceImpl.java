/*
 * File browsing on a remote server for the console. Each call sets the server id in RemoteContext,
 * calls the agent file service, and converts agent files into DTOs whose binary flag is guessed
 * from the path's extension and from configured text extensions. File contents are read up to
 * maxFileContentsSize bytes and decoded with the encoding the agent reports, falling back to the
 * platform default. Successful list, read, delete and mkdir calls are recorded as user activity
 * through an ActivityManager, which is looked up from the Spring context if none was injected.
 * Agent IO failures are logged and rethrown as a generic RPCException.
 */
package com.garletia.common.client;

import com.garletia.common.remoting.RemoteContext;

import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.MimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.activity.ActivityManager;
import org.mule.galaxy.ee.common.dto.BinaryFileException;
import org.mule.galaxy.ee.common.dto.File;
import org.mule.galaxy.security.User;
import org.mule.galaxy.util.SecurityUtils;
import org.mule.galaxy.web.client.RPCException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class FileServiceImpl implements FileService, ApplicationContextAware {

    private final Log log = LogFactory.getLog(getClass());

    private com.garletia.common.agent.file.FileService fileService;
    
    private ActivityManager activityManager;
    
    private ApplicationContext applicationContext;

    /**
     * Byte cap on returned file contents; the default is 102400.
     */
    private int maxFileContentsSize = 100 * 1024;

    /**
     * Extra extensions that mark a path as text; they are matched case-insensitively in isBinary
     * and the list is empty unless set.
     */
    private List<String> textFileExtensions = new ArrayList<String>();

    public FileServiceImpl() {
        // Registers the extension-based detector on the static MimeUtil, so the getMimeTypes(path)
        // call in isBinary works from the file name rather than from file contents.
        MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.ExtensionMimeDetector");
    }

    public List<String> getTextFileExtensions() {
        return textFileExtensions;
    }

    public void setTextFileExtensions(List<String> textFileExtensions) {
        this.textFileExtensions = textFileExtensions;
    }

    /**
     * Treats the path as binary when MimeUtil returns null, as text when any detected media type
     * is "text", and otherwise as text only if a configured extension matches.
     */
    protected boolean isBinary(String path) {
        Collection/*MimeType*/ mimeTypes = MimeUtil.getMimeTypes(path);
        if (mimeTypes == null) {
            return true;
        }

        // A text mime type or a configured text extension marks the file as text

        for (Object o : mimeTypes) {
            MimeType mt = (MimeType) o;
            if (mt.getMediaType().equals("text")) {
                return false;
            }
        }
        // Case-insensitive extension match
        path = path.toLowerCase();
        for (String extension : textFileExtensions) {
            extension = extension.toLowerCase();
            // There are two matching rules: the path ends with the extension, so ".txt" matches
            // "A.TXT"; or an extension that both starts and ends with "." appears anywhere, so
            // ".log." matches "server.log.1".
            if (path.endsWith(extension) || (extension.endsWith(".") && extension.startsWith(".") && path.contains(extension)))
                return false;
        }
        return true;
    }

    /**
     * The buffer is sized from available(), at least 8096 bytes and at most 262144; for example,
     * available 100000 gives a 100000-byte buffer, and available 0 gives 8096.
     */
    public static int copy(InputStream input, OutputStream output, int maxSize) throws IOException {
        int bufferSize = 8096;
        int avail = input.available();
        if (avail > 1024 * 256) {
            avail = 1024 * 256;
        }
        if (avail > bufferSize) {
            bufferSize = avail;
        }

        byte[] buffer = new byte[bufferSize];
        int n = 0;
        n = input.read(buffer);
        int total = 0;
        while (-1 != n) {
            // When the next chunk would reach or pass maxSize, only the remainder is written and
            // the loop stops; with maxSize 102400, total 100000 and n 8096, it writes 2400 bytes,
            // and the value returned is 100000 because that last write is not added.
            if ((total + n) >= maxSize) {
                n = maxSize - total;
                output.write(buffer, 0, n);
                break;
            }
            total += n;
            output.write(buffer, 0, n);
            n = input.read(buffer);
        }
        return total;
    }

    protected File toFile(com.garletia.common.agent.file.File agentFile) {
        File file = new File();
        file.setAbsolutePath(agentFile.getAbsolutePath());
        file.setDirectory(agentFile.isDirectory());
        file.setEncoding(agentFile.getEncoding());
        file.setFriendlySize(agentFile.getFriendlySize());
        file.setName(agentFile.getName());
        file.setSize(agentFile.getSize());
        file.setUserCanExecute(agentFile.isUserCanExecute());
        file.setUserCanRead(agentFile.isUserCanRead());
        file.setUserCanWrite(agentFile.isUserCanWrite());
        file.setLastModified(agentFile.getLastModified());
        // The binary flag is computed from the absolute path through the same extension rules as
        // getFileContents.
        file.setBinary(isBinary(file.getAbsolutePath()));
        return file;
    }

    @Override
    public String getFileContents(String serverId, String path, boolean suppressBinaryExceptions) throws RPCException, BinaryFileException {
        RemoteContext.setServerId(serverId);

        // The check runs before any download, so a binary path is rejected without reading it
        // unless suppression is requested.
        if (!suppressBinaryExceptions && isBinary(path)) {
            throw new BinaryFileException();
        }

        InputStream stream = fileService.download(path);
        // A null stream from the agent yields an empty string rather than an error.
        if (stream == null) {
            return "";
        }
        
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            copy(stream, output, maxFileContentsSize);
        } catch (IOException e) {
            // handleAgentIOException always throws, so after a read failure the finally block
            // closes the stream and the method exits.
            handleAgentIOException(serverId, path, e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                log.error("Could not close file " + path + " on server " + serverId);
            }
        }
        String encoding = null;
        try {
            // A second agent call fetches the encoding; if the file is not found, a warning is
            // logged and the platform default charset is used.
            encoding = fileService.getFile(path).getEncoding();
        } catch (FileNotFoundException e) {
            log.warn("Could not read encoding of file " + path + " on server " + serverId);
        }
        if (encoding != null) {
            try {
                return new String(output.toByteArray(), encoding);
            } catch (UnsupportedEncodingException e) {
                log.warn("Unsupported encoding " + encoding + " for file " + path + " on server " + serverId);
            }
        }
        // Reached when there is no encoding or it is unsupported; decodes with the JVM default
        // charset.
        return new String(output.toByteArray());
    }

    @Override
    public List<File> listFiles(String serverId, String path, int start, int count) {
        RemoteContext.setServerId(serverId);
        com.garletia.common.agent.file.File[] agentFiles = fileService.list(path);

        List<File> fileList = new ArrayList<File>();
        // A null array from the agent gives an empty list, and the listing is still recorded as
        // activity.
        if (agentFiles != null) {
            for (com.garletia.common.agent.file.File agentFile : agentFiles) {
                File file = toFile(agentFile);
                fileList.add(file);
            }
        }
        logActivity(" listed files at path " + path + " on server ID " + serverId,
                ActivityManager.EventType.INFO);
        return fileList;
    }

    @Override
    public File getFile(String serverId, String path) throws RPCException {
        RemoteContext.setServerId(serverId);
        com.garletia.common.agent.file.File file = null;
        try {
            file = fileService.getFile(path);
        } catch (FileNotFoundException e) {
            // Activity is logged only after a successful lookup.
            throw new RPCException(e.getMessage(), e);
        }
        logActivity(" read file " + path + " on server ID " + serverId,
                ActivityManager.EventType.INFO);
        return toFile(file);
    }

    @Override
    public void deleteFile(String serverId, String path) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            fileService.delete(path);
        } catch (IOException e) {
            handleAgentIOException(serverId, path, e);
        }
        logActivity(" deleted file " + path + " on server ID " + serverId,
                ActivityManager.EventType.INFO);
    }

    @Override
    public void deleteFiles(String serverId, List<String> paths) throws RPCException {
        RemoteContext.setServerId(serverId);
        StringBuilder delPaths = new StringBuilder();
        // The first failure throws out of the loop, so later paths are not attempted and no
        // activity is logged; delPaths holds only deleted paths, for example " /a /b".
        for (String path : paths) {
            try {
                fileService.delete(path);
                delPaths.append(' ').append(path);
            } catch (IOException e) {
                handleAgentIOException(serverId, path, e);
            }
        }
        logActivity(" deleted paths " + delPaths.toString() + " on server ID " + serverId,
                ActivityManager.EventType.INFO);
    }

    @Override
    public void mkdir(String serverId, String path) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            fileService.mkdir(path);
        } catch (IOException e) {
            handleAgentIOException(serverId, path, e);
        }
        logActivity(" created directory " + path + " on server ID " + serverId,
                ActivityManager.EventType.INFO);
    }

    /**
     * Falls back to the "activityManager" bean when none was injected, which requires
     * setApplicationContext to have run; the logged-in user is dereferenced without a null check.
     */
    private void logActivity(String message, ActivityManager.EventType eventType) {
        if (activityManager == null) {
            activityManager = (ActivityManager) applicationContext.getBean("activityManager");
        }
     
        User currentUser = SecurityUtils.getLoggedInUser();

        activityManager.logActivity("User " + currentUser.getUsername() + message,
            eventType,
            currentUser, null);
    }


    /**
     * Always throws after logging, so code after a call to it runs only when no IO error occurred.
     */
    protected void handleAgentIOException(String serverId, String path, IOException e)
            throws RPCException {
        // TODO: Add some type of exception hierarchy to handle these types of errors a little
        // better so the client can understand them as well as distinguish between server failure
        // and other types of errors, such as the path not being available (e.g. deleted while
        // being observed on the client).
        log.error("Could not access " + path + " on server " + serverId, e);
        throw new RPCException("Could not access remote file. See server logs for more details.", e);
    }

    public void setFileService(com.garletia.common.agent.file.FileService fileService) {
        this.fileService = fileService;
    }

    /**
     * Sets the byte cap used by getFileContents through copy.
     */
    public void setMaxFileContentsSize(int maxFileContentsSize) {
        this.maxFileContentsSize = maxFileContentsSize;
    }

    public ActivityManager getActivityManager() {
        return activityManager;
    }

    public void setActivityManager(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

}
