/*
 * Default link in a chain of file services: every operation forwards unchanged to next, so a
 * subclass overrides only the calls it checks or rewrites. next must be set through the
 * constructor, setNext or FileServiceChainBuilder before a forwarding call runs, or that call
 * throws NullPointerException. The base directory is not stored here; it is asked of the injected
 * resolver on each getBaseDirectory call.
 */
package com.garletia.common.agent.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class that implements the chain of responsibility pattern for filesystem access
 * services. Each service accepts the next one and may perform validations on
 * behalf of it.
 *
 */
public class ChainedFileService implements FileService {
	
	private FileService next;
	
	private BaseDirectoryResolver baseDirectoryResolver;
	
	public ChainedFileService () {}
	
	public ChainedFileService (FileService next) {
		this.next = next;
	}
	
	public FileService getNext() {
		return next;
	}

	public void setNext(FileService next) {
		this.next = next;
	}

	@Override
	public InputStream download(String path) {
		return getNext().download(path);
	}
	
	@Override
	public File getFile(String path) throws FileNotFoundException {
		return getNext().getFile(path);
	}

	@Override
	public File[] list(String dir) {
		return getNext().list(dir);
	}
	
	/**
	 * Defaults to binary mode and goes through the three-argument overload, so any subclass
	 * override of that overload still applies.
	 */
	public void upload(String path, InputStream fileData) throws IOException {
		upload(path, fileData, false);
	}
	
	@Override
	public void upload(String path, InputStream fileData, boolean textMode) throws IOException {
		getNext().upload(path, fileData, textMode);
	}

	@Override
	public void delete(String path) throws IOException {
		getNext().delete(path);
	}

	@Override
	public String mkdir(String path) throws IOException {
		return getNext().mkdir(path);
	}
	
	@Override
	public File[] search(String startDir, String antStyleSearchTerm) {
		return getNext().search(startDir, antStyleSearchTerm);
	}

	/**
	 * Requires setBaseDirectoryResolver first, or this throws NullPointerException. The value is
	 * not cached, so a resolver that changes its answer takes effect on the next call.
	 */
	protected String getBaseDirectory() {
		return this.baseDirectoryResolver.getBaseDirectory();
	}

	public void setBaseDirectoryResolver(BaseDirectoryResolver baseDirectoryResolver) {
		this.baseDirectoryResolver = baseDirectoryResolver;
	}
}
