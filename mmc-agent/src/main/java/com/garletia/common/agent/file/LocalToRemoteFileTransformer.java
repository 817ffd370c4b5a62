/*
 * Copies a java.io.File's metadata into the agent's own File model: its name, absolute path, size
 * with a human-readable form, modification time, type and permissions for the current user. When a
 * non-blank base directory is given, it also records that base and the path relative to it, both
 * with forward slashes.
 */
package com.garletia.common.agent.file;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;

public class LocalToRemoteFileTransformer {

	/**
	 * Transforms a local IO file into a remote file.
	 */
	public File transform(java.io.File in) {
		return transform(in, null);
	}
	
	public File transform(java.io.File in, String baseDir) {
		File out = new File();
		out.setName(in.getName());
		out.setAbsolutePath(in.getAbsolutePath());
		out.setSize(in.length());
		out.setFriendlySize(FileUtils.byteCountToDisplaySize(in.length()));
		out.setLastModified(in.lastModified());
		out.setDirectory(in.isDirectory());
		out.setUserCanRead(in.canRead());
		out.setUserCanWrite(in.canWrite());
		// Set this carefully, as Java 5 doesn't have this method
		if (SystemUtils.isJavaVersionAtLeast(1.6f)) {
			out.setUserCanExecute(in.canExecute());
		}
		
		if (baseDir != null && baseDir.trim().length() > 0) {
			String base = baseDir.replace('\\', '/');
			out.setBaseDir(base);
			
			String path = in.getPath().replace('\\', '/');
			// Strips the base by length and assumes the path starts with it. For example, base
			// "/srv" and path "/srv/logs/a.log" give "/logs/a.log", and the next step turns that
			// into "logs/a.log". A path shorter than the base throws
			// StringIndexOutOfBoundsException.
			path = path.substring(base.length());
			if (path.startsWith("/")) {
				path = path.substring(1); // extra /
			}
			out.setRelativePath(path);
		}
		
		return out;
	}
}
