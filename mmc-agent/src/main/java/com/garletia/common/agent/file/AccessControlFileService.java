package com.garletia.common.agent.file;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.apache.tools.ant.types.selectors.SelectorUtils;

/**
 * File service that disables access to file subtrees, specified by an ant-style pattern.
 * 
 */
public class AccessControlFileService extends ChainedFileService {
	
	/**
	 * Picks which exclude list applies; the description only forms the start of the denial
	 * message.
	 */
	protected enum Action {
		READ("Read"),
		WRITE("Write");
		
		private final String description;
		
		Action (String description) {
			this.description = description;
		}
		
		public String getDescription () { return this.description; }
	}
	
	/**
	 * Both lists start empty, so until they are set every path is allowed.
	 */
	private List<String> readExcludes = Collections.emptyList();
	
	private List<String> writeExcludes = Collections.emptyList();
	
	public AccessControlFileService () {
		super();
	}
	
	public AccessControlFileService(FileService next) {
		super(next);
	}

	public List<String> getReadExcludes() {
		return readExcludes;
	}

	public void setReadExcludes(List<String> readExcludes) {
		this.readExcludes = readExcludes;
	}

	public List<String> getWriteExcludes() {
		return writeExcludes;
	}

	public void setWriteExcludes(List<String> writeExcludes) {
		this.writeExcludes = writeExcludes;
	}

	@Override
	public void upload(String target, InputStream fileData, boolean textMode) throws IOException {
		assertAccess(target, Action.WRITE);
		getNext().upload(target, fileData, textMode);
	}
	
	@Override
	public InputStream download(String target) {
		assertAccess(target, Action.READ);
		return getNext().download(target);
	}

	@Override
	public void delete(String target) throws IOException {
		assertAccess(target, Action.WRITE);
		getNext().delete(target);
	}

	@Override
	public String mkdir(String path) throws IOException {
		assertAccess(path, Action.WRITE);
		return getNext().mkdir(path);
	}
	
	/**
	 * Makes the target absolute, resolving a relative one against the base directory, then
	 * collapses "." and ".." so that "logs/../conf/app.xml" is matched as base/conf/app.xml.
	 * Throws SecurityException on the first pattern that matches; if none match it returns
	 * normally and the caller goes on to the next service.
	 */
	protected void assertAccess(String target, Action action) {
		final String baseDirectory = getBaseDirectory();
		final java.io.File baseDirectoryFile = new java.io.File(baseDirectory).getAbsoluteFile().toPath().normalize().toFile();
		
		java.io.File path = new java.io.File(target);
		if (!path.isAbsolute()) {
			path = new java.io.File(baseDirectoryFile, target);
		}
		path = path.getAbsoluteFile().toPath().normalize().toFile();
		
		// READ selects the read excludes; any other action selects the write excludes.
		final List<String> patterns = Action.READ.equals(action) ? this.readExcludes : this.writeExcludes;
		
		for (String pattern: patterns) {
			// The pattern is anchored under the base directory so that it is compared absolute
			// path to absolute path with the target.
			final String normalizedPattern = new java.io.File(baseDirectoryFile, pattern).getAbsolutePath();
			boolean matches = SelectorUtils.matchPath(normalizedPattern, path.getAbsolutePath());
			if (matches) {
				throw new SecurityException(action.getDescription() + " access denied for " + path.getAbsolutePath());
			}
		}
	}
}
