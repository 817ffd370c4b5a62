/*
 * Serializable bean describing a file or directory: name, path, size, encoding, modification time,
 * read/write/execute permissions and a binary flag. The derived views build on the stored name:
 * getFriendlyName appends a slash to directories, getExtension takes the text after the last dot,
 * and getNameNoExtension strips that extension. friendlySize is stored as given and is not derived
 * from size.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

public class File implements Serializable, BeanModelTag {
    private static final long serialVersionUID = 1L;

    private String name;
    private String absolutePath;
    private long size;
    private String friendlySize;
    private boolean directory;
    private String encoding;
    private long lastModified;
    private boolean userCanRead;
    private boolean userCanWrite;
    private boolean userCanExecute;
    private boolean binary;
    
    public String getAbsolutePath() {
        return absolutePath;
    }
    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }
    public String getEncoding() {
        return encoding;
    }
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getFriendlyName() {
        return isDirectory() ? name + '/' : name;
    }
    public boolean isDirectory() {
        return directory;
    }
    /**
     * Returns the same value as isDirectory, under a get-prefixed name.
     */
    public boolean getIsDirectory() {
        return isDirectory();
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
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
    public long getLastModified() {
        return lastModified;
    }
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
    public boolean isUserCanExecute() {
        return userCanExecute;
    }
    public void setUserCanExecute(boolean userCanExecute) {
        this.userCanExecute = userCanExecute;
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
    public boolean isBinary() {
        return binary;
    }
    public void setBinary(boolean binary) {
        this.binary = binary;
    }
    
    /**
     * Directories always report an empty extension, even when their name contains a dot.
     */
    public String getExtension() {
        if (isDirectory())
            return "";
        
        String name = getName();
        return getExtension(name);
    }
    
    /**
     * Example: "app.tar.gz" gives "gz", "README" gives "", and "notes." gives "" because nothing
     * follows the dot. A null name throws NullPointerException.
     */
    public static String getExtension(String name) {
        return name.lastIndexOf(".") > -1 ? name.substring(name.lastIndexOf(".") + 1) : "";
    }
    
    /**
     * Example: "app.tar.gz" has extension "gz", and the name is cut at the first ".gz", returning
     * "app.tar". Because the cut uses indexOf, "a.gz.gz" returns "a". Directories return their
     * name with the trailing slash.
     */
    public String getNameNoExtension() {
        String fullName = getFriendlyName();
        if (isDirectory())
            return fullName;
        String ext = getExtension();
        if ("".equals(ext)) {
            return fullName;
        }
        return fullName.substring(0, fullName.indexOf("." + ext));
    }
}
