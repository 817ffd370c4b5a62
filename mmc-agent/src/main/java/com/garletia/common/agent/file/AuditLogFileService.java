/*
 * Logs every audited file operation to a commons-logging category, "FILE_AUDIT" unless
 * setLogCategory replaces it. Each audited call builds an AuditTemplate around a callback that
 * delegates to the next service. The template writes a debug line before the call and an error
 * line if the call throws, then passes the exception on. download, upload, delete and mkdir hand
 * the next service the absolute form of the path; list passes the path as given; search, and the
 * inherited getFile, skip auditing.
 */
package com.garletia.common.agent.file;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that audits operations performed on the file system.
 * 
 */
public class AuditLogFileService extends ChainedFileService {
	
	protected transient Log logger = LogFactory.getLog("FILE_AUDIT");

	public AuditLogFileService () {}
	
	public AuditLogFileService(FileService next) {
		super(next);
	}

	public void setLogCategory(String name) {
		logger = LogFactory.getLog(name);
	}
	
	@Override
	public File[] list(final String dir) {
		// execute returns Object, so each audited method casts the result back to its own return
		// type.
		return (File[]) new AuditTemplate(dir, "list", new TemplateCallback() {
			@Override
			public File[] call() {
				return getNext().list(dir);
			}
		}).execute();
	}
	
	@Override
	public InputStream download(final String path) {
		return (InputStream) new AuditTemplate(path, "download", new TemplateCallback(){
			@Override
			public InputStream call() {
				return getNext().download(normalizePath(path));
			}
		}).execute();
	}

	@Override
	public void upload(final String path, final InputStream fileData, final boolean textMode) throws IOException {
		new AuditTemplate(path, "upload", new TemplateCallback() {
			@Override
			public Object call() throws IOException {
				getNext().upload(normalizePath(path), fileData, textMode);
				return null;
			}
		}).execute();
	}
	
	@Override
	public void delete(final String path) throws IOException {
		new AuditTemplate(path, "delete", new TemplateCallback() {
			@Override
			public Object call() throws IOException {
				getNext().delete(normalizePath(path));
				return null;
			}
		}).execute();
	}
	
	@Override
	public String mkdir(final String path) throws IOException {
		return (String) new AuditTemplate(path, "mkdir", new TemplateCallback() {
			public String call() throws IOException {
				return getNext().mkdir(normalizePath(path));
			}
		}).execute();
	}
	
	@Override
	public File[] search(final String startDir, final String antStyleSearchTerm) {
		return getNext().search(startDir, antStyleSearchTerm);
	}

	/**
	 * Throws any Throwable without declaring it. The unchecked cast is erased at runtime, so an
	 * IOException leaves execute even though execute declares no checked exceptions.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Only makes the path absolute against the process working directory, not against any base
	 * directory; ".." segments are kept.
	 */
	protected String normalizePath(String dir) {
        final java.io.File path = new java.io.File(dir);
        return path.getAbsolutePath();
	}
	
	protected class AuditTemplate {
		
		private String path;
		
		private String method;
		
		private TemplateCallback callback;

		public AuditTemplate(String path, String method, TemplateCallback callback) {
			this.path = path;
			this.method = method;
			this.callback = callback;
		}
		
		/**
		 * Returns the callback's result. On failure it logs "path method(): message", then
		 * rethrows runtime exceptions as they are and IOExceptions through rethrow. Any other
		 * throwable, such as an Error, is logged and followed by a null return.
		 */
		public Object execute() {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("%s() | %s", method, path));
				}
				return callback.call();
			} catch (Throwable t) {
				logger.error(path + ' ' + method + "(): " + t.getMessage());
				if (t instanceof RuntimeException) {
					throw (RuntimeException) t;
				}
				if (t instanceof IOException) {
					AuditLogFileService.<RuntimeException>rethrow(t);
				}
				return null;
			}
		}
	}
	
	/**
	 * call may throw IOException, which execute relays to the caller unchanged.
	 */
	protected interface TemplateCallback {
		public Object call() throws IOException;
	}

}
