/*
 * Holds what the agent reports about one file or directory: its name and paths, a size with a
 * display form of it, the encoding, a modification time and three permission flags. It only stores
 * the values passed to its setters and never reads the file system, so each field stays null, 0 or
 * false until a caller sets it.
 */
package com.garletia.common.agent.file;

import java.io.Serializable;

/**
 * A file on the server the agent runs on, as the agent reports it.
 */
public class File implements Serializable {
    /**
     * Version of the serialized form; changing it makes instances serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String absolutePath;
    /**
     * baseDir and relativePath are set apart from absolutePath, and nothing here checks that they
     * join to it.
     */
    private String baseDir;
    private String relativePath;
    private long size;
    /**
     * Kept apart from size, so setting one leaves the other unchanged; a caller changing size must
     * set this too.
     */
    private String friendlySize;
    /**
     * Defaults to false, so an instance never set reads as a plain file.
     */
    private boolean directory;
    private String encoding;
    /**
     * Stored as given; the class fixes no unit for it.
     */
    private long lastModified;
    /**
     * The three permission flags default to false, so an unset flag reads as no permission.
     */
    private boolean userCanRead;
    private boolean userCanWrite;
    private boolean userCanExecute;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getFriendlySize() {
        return friendlySize;
    }

    public void setFriendlySize(String friendlySize) {
        this.friendlySize = friendlySize;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isUserCanRead() {
        return userCanRead;
    }

    public void setUserCanRead(boolean userCanRead) {
        this.userCanRead = userCanRead;
    }

    public boolean isUserCanWrite() {
        return userCanWrite;
    }

    public void setUserCanWrite(boolean userCanWrite) {
        this.userCanWrite = userCanWrite;
    }

    public boolean isUserCanExecute() {
        return userCanExecute;
    }

    public void setUserCanExecute(boolean userCanExecute) {
        this.userCanExecute = userCanExecute;
    }
}
