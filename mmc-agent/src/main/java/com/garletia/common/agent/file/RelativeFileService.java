/*
 * Accepts only relative paths that stay inside the base directory, rewrites them to absolute paths
 * under that directory and forwards them to the next service. Every operation first runs
 * checkPath, which throws SecurityException on a rejected path, and only then runs normalizePath.
 * search checks and rewrites only the start directory; the search term is passed on unchanged.
 */
package com.garletia.common.agent.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;

public class RelativeFileService extends ChainedFileService {

	public RelativeFileService() {
		super();
	}
	
	public RelativeFileService(FileService next) {
		super(next);
	}

	@Override
	public File[] list(String dir) {
		checkPath(dir);
		return getNext().list(normalizePath(dir));
	}
	
	@Override
	public File getFile(String path) throws FileNotFoundException {
		checkPath(path);
		return getNext().getFile(normalizePath(path));
	}

	@Override
	public InputStream download(String path) {
		checkPath(path);
		return getNext().download(normalizePath(path));
	}

	@Override
	public void upload(String path, InputStream fileData, boolean textMode) throws IOException {
		checkPath(path);
		getNext().upload(normalizePath(path), fileData, textMode);
	}

	@Override
	public void delete(String path) throws IOException {
		checkPath(path);
		getNext().delete(normalizePath(path));
	}

	@Override
	public String mkdir(String path) throws IOException {
		checkPath(path);
		return getNext().mkdir(normalizePath(path));
	}

	@Override
	public File[] search(String startDir, String antStyleSearchTerm) {
		checkPath(startDir);
		return getNext().search(normalizePath(startDir), antStyleSearchTerm);
	}
	
	/**
	 * Joins the path to the base directory without collapsing "..", which is why checkPath has to
	 * run before it.
	 */
	protected String normalizePath(String dir) {
		final java.io.File normalizedDir = new java.io.File(getBaseDirectory(), dir);
		return normalizedDir.getAbsolutePath();
	}
	
	/**
	 * Rejects absolute paths first, then rejects any relative path whose ".." segments climb out
	 * of the base directory.
	 */
	protected void checkPath(String path) {
		final java.io.File targetFile = new java.io.File(path);
		if (targetFile.isAbsolute()) {
			throw new SecurityException("Only relative path is allowed for this service. Arg: " + path);
		}
		if (!isWithinBaseDirectory(path)) {
			throw new SecurityException("Path must stay within the base directory for this service. Arg: " + path);
		}
	}
	
	/**
	 * Collapses "." and ".." on both sides before comparing. A null from normalizeNoEndSeparator,
	 * which happens when ".." climbs above the root, counts as outside. The separator added to the
	 * prefix stops "/srv/data2" from passing for the base "/srv/data". Example: with base
	 * "/srv/data", "../etc" normalizes to "/srv/etc" and is refused, while "a/../b" becomes
	 * "/srv/data/b" and is allowed.
	 */
	private boolean isWithinBaseDirectory(String path) {
		final String baseDirectory = getBaseDirectory();
		// Joining "." and normalizing gives the absolute base with no trailing separator, so an
		// empty or "." path equals it exactly.
		final String base = FilenameUtils.normalizeNoEndSeparator(
				new java.io.File(baseDirectory, ".").getAbsolutePath());
		final String target = FilenameUtils.normalizeNoEndSeparator(
				new java.io.File(baseDirectory, path).getAbsolutePath());
		if (base == null || target == null) {
			return false;
		}
		if (target.equals(base)) {
			return true;
		}
		final String prefix = base.endsWith(java.io.File.separator) ? base : base + java.io.File.separator;
		return target.startsWith(prefix);
	}
}
