package com.garletia.common.agent.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An interface for manipulating files and directories.
 */
public interface FileService {

    /**
     * Interface fields are implicitly public static final. A zero-length array has no elements to
     * change, so this one instance can be returned by every call that finds nothing.
     */
    final File[] EMPTY = new File[0];

    /**
     * Lists files and directories in a given directory.
     *
     * @param path a relative (to the service root directory) path to desired directory
     * @return a list of file descriptors available in a given location
     *         empty array if location does not exist, or is not a directory
     */
    File[] list(String path);

    /**
     * Gets metadata for a file or directory.
     *
     * @param path the relative path of the file
     * @return a file descriptor
     * @throws FileNotFoundException if the path does not exist
     */
    File getFile(String path) throws FileNotFoundException;

    /**
     * Downloads a file.
     *
     * @param path a relative (to the service root directory) path to the desired file
     * @return an InputStream associated with the desired file
     * null if agent is unable to read the file (regardless of reason)
     */
    InputStream download(String path);

    /**
     * Upload a file. No overwrite is permitted.
     *
     * @param path    a relative (to the service root directory) path to the desired file location
     * @param content content of the file to upload
     * @throws IOException if the agent is unable to write to the opened stream, or if a directory
     *                     structure for the given location does not exist and cannot be created.
     */
    void upload(String path, InputStream content) throws IOException;

    /**
     * Upload a file
     *
     * @param path      a relative (to the service root directory) path to the desired file location
     * @param content   content of the file to upload
     * @param overwrite indicate if allow over existed file
     * @throws IOException if the agent is unable to write to the opened stream, or if a directory
     *                     structure for the given location does not exist and cannot be created.
     */
    void upload(String path, InputStream content, boolean overwrite) throws IOException;

    /**
     * Delete a file at the given path.
     *
     * @param path a relative (to the service root directory) path to a file
     * @throws IOException if the file cannot be deleted for any reason
     */
    void delete(String path) throws IOException;

    /**
     * Make a directory at the given path. This will not make multiple levels
     * of directories, it will only make one (i.e. all containing folders must
     * already exist).
     *
     * @param path a relative (to the service root directory) path to a file
     * @throws IOException if the directory cannot be created for any reason
     */
    String mkdir(String path) throws IOException;

    /**
     * Like list, the result is a File array, so EMPTY fits as the "nothing found" value.
     */
    File[] search(String path, String pattern);
}
