/*
 * Terminal link that does the actual disk work on the paths exactly as given and never calls the
 * next service. Each result is turned into the agent's File model through
 * LocalToRemoteFileTransformer. Listings and searches put directories first, then files, each
 * group sorted by name. A missing or unsuitable path leads to null, an empty array,
 * FileNotFoundException or IOException, depending on the operation.
 */
package com.garletia.common.agent.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.FileScanner;

/**
 * Base class for filesystem access.
 * 
 */
public class SystemFileService extends ChainedFileService {
	
	/**
	 * Written after every line in text-mode uploads, so stored text uses the agent platform's line
	 * endings.
	 */
	public static final String SYSTEM_EOL = System.getProperty("line.separator");
	
	/**
	 * Created in the constructor and shared by getFile and transformResults.
	 */
	protected LocalToRemoteFileTransformer fileTransformer;
	
	public SystemFileService () {
		this(null);
	}

	public SystemFileService(FileService next) {
		super(next);
		
		this.fileTransformer = new LocalToRemoteFileTransformer();
	}
	
	@Override
	public File[] list(String dir) {
		final java.io.File startDir = new java.io.File(dir);
		if (!startDir.isDirectory()) {
			return null;
		}
		if (!startDir.canRead()) {
			return FileService.EMPTY;
		}
		// Lists twice, once with a directory filter and once with a file filter, so the two groups
		// stay separate for transformResults.
		java.io.File[] ioDirs = startDir.listFiles((java.io.FileFilter) FileFilterUtils.directoryFileFilter());
		java.io.File[] ioFiles = startDir.listFiles((java.io.FileFilter) FileFilterUtils.fileFileFilter());
		File[] results = transformResults(ioDirs, ioFiles);
		return results;
	}

	@Override
	public File getFile(String path) throws FileNotFoundException {
		final java.io.File file = new java.io.File(path);
		if (!file.exists()) {
			throw new FileNotFoundException();
		}
		return fileTransformer.transform(file);
	}

	@Override
	public InputStream download(String path) {
		final java.io.File file = new java.io.File(path);
		if (file.exists() && !file.isDirectory()) {
			try {
				return new BufferedInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				// Shouldn't happen. Fail silently and return null
			}
		}
		
		return null;
	}

	@Override
	public void upload(String path, InputStream fileData, boolean textMode) throws IOException {
		if (fileData == null) {
			throw new IllegalArgumentException("File stream is null");
		}
		final java.io.File targetFile = new java.io.File(path);
		if (!textMode) {
			BufferedOutputStream outStream = new BufferedOutputStream(FileUtils.openOutputStream(targetFile));
			try {
				IOUtils.copyLarge(fileData, outStream);
			} finally {
				IOUtils.closeQuietly(outStream);
			}
		} else {
			BufferedReader in = null;
			PrintWriter out = null;
			try {
				in = new BufferedReader(new InputStreamReader(fileData));
				out = new PrintWriter(new BufferedWriter(new FileWriter(path)));
				
				String line = "";
				while ((line = in.readLine()) != null) {
					out.print(line);
					out.print(SYSTEM_EOL);
				}
				out.flush();
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}
		}
	}
	
	@Override
	public void delete(String path) throws IOException {
		final java.io.File targetFile = new java.io.File(path);
		if (targetFile.isDirectory()) {
			FileUtils.deleteDirectory(targetFile);
		} else {
			targetFile.delete();
		}
	}
	
	@Override
	public String mkdir(String path) throws IOException {
		final java.io.File file = new java.io.File(path);
		if (file.exists() && file.isDirectory()) {
			return file.getAbsolutePath();
		}
		if (file.exists() && file.isFile() && file.canWrite()) {
			// If a file with the given filename exists, delete it
			file.delete();
		}
		boolean success = file.mkdirs();
		if (!success){
			throw new IOException("Could not create directory."); 
		}
		
		return file.getAbsolutePath();
	}
	
	@Override
	public File[] search(String startDir, String antStyleSearchTerm) {
		FileScanner scanner = new DirectoryScanner();
		scanner.setBasedir(startDir);
		scanner.setIncludes(new String[]{antStyleSearchTerm});
		scanner.scan();
		String[] dirStrings = scanner.getIncludedDirectories();
		String[] fileStrings = scanner.getIncludedFiles();
		// Transform them into instances of java.io.File
		java.io.File[] dirs = new java.io.File[dirStrings.length];
		for (int i = 0; i < dirStrings.length; i++) {
			String dirString = dirStrings[i];
			dirs[i] = new java.io.File(startDir, dirString);
		}
		java.io.File[] files = new java.io.File[fileStrings.length];
		for (int i = 0; i < fileStrings.length; i++) {
			String fileString = fileStrings[i];
			files[i] = new java.io.File(startDir, fileString);
		}
		// Transform them into remote files relative to the start directory
		File[] results = transformResults(dirs, files, startDir);
		return results;
	}
	
	protected File[] transformResults(java.io.File[] dirs, java.io.File[] files) {
		return transformResults(dirs, files, null);
	}
	
	/**
	 * Counts null arrays as empty and returns FileService.EMPTY when both are empty, before any
	 * sorting. The sort works in place on the arrays passed in and uses case-sensitive String
	 * order, so "B.txt" comes before "a.txt".
	 */
	protected File[] transformResults(java.io.File[] dirs, java.io.File[] files, String baseDir) {
		
		int dirsLength = dirs == null ? 0 : dirs.length;
		int filesLength = files == null ? 0 : files.length;
		
		if (dirsLength + filesLength == 0) {
			return FileService.EMPTY;
		}
		File[] results = new File[dirsLength + filesLength];
		// Sort directories and files alphabetically
		Comparator<java.io.File> naturalComparator = new Comparator<java.io.File>() {

			public int compare(java.io.File o1, java.io.File o2) {
				return o1.getName().compareTo(o2.getName());
			}
		};
		Arrays.sort(dirs, naturalComparator);
		Arrays.sort(files, naturalComparator);
		
		for (int i = 0; i < dirs.length; i++) {
			java.io.File ioDir = dirs[i];
			results[i] = fileTransformer.transform(ioDir, baseDir);
		}
		// Files follow the directories: with 2 directories and 3 files, the files fill indexes 2
		// to 4.
		final int offset = dirs.length;
		for (int i = 0; i < files.length; i++) {
			java.io.File ioFile = files[i];
			results[i + offset] = fileTransformer.transform(ioFile, baseDir);
		}
		
		return results;
	}
}
