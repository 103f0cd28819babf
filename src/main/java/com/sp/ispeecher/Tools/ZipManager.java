/*
 * Static helpers that pack files and directory trees into zip archives, extract archives, and read
 * entry names and comments. Each zipping method hands its sources to the private recursive
 * zipFile, which adds one entry per regular file, with a path built from its parent directories.
 * Extraction opens the archive with ZipFile and copies each entry through a 1 MiB buffer. Any
 * entry whose canonical target falls outside the destination is skipped via isInsideDir. unZipFile
 * keeps the static nErrCount between calls so that it can retry once with GBK entry names, and it
 * clears the count before returning normally.
 */
package com.sp.ispeecher.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipManager {

	/**
	 * One mebibyte, used both as the size of the buffered streams and as the size of the copy
	 * buffer allocated for each file or entry.
	 */
	private static final int BUFF_SIZE = 1048576;
	// Non-zero while retrying an extraction with the GBK charset
	private static int nErrCount=0;

	/**
	 * Zips the children of srcFolder, not the folder itself, so each child becomes a top-level
	 * entry; an IOException is printed, not thrown, so the caller gets no signal of failure.
	 */
	public static void zipFiles(String srcFolder,String dscPath) {
		File[] srcFiles=new File(srcFolder).listFiles();
		File zippedFile = new File(dscPath);
		try {
			zipFiles(Arrays.asList(srcFiles), zippedFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void zipOneFile(String sourceFile, String dscPath) {
		File[] srcFiles= {new File(sourceFile)};
		File zippedFile = new File(dscPath);
		try {
			zipFiles(Arrays.asList(srcFiles), zippedFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The finally block closes the stream, which also writes the central directory, even when
	 * reading a source file fails.
	 */
	public static void zipFiles(Collection<File> srcFiles, File zippedFile) throws IOException {
		ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zippedFile), BUFF_SIZE));
		try {
			for (File srcFile : srcFiles) {
				zipFile(srcFile, zipOut, "");
			}
		} finally {
			zipOut.close();
		}

	}

	public static void zipFiles(Collection<File> srcFiles, File zippedFile, String comment) throws IOException {
		ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zippedFile), BUFF_SIZE));
		for (File srcFile : srcFiles) {
			zipFile(srcFile, zipOut, "");
		}
		// The comment must be set before close, because ZipOutputStream writes it with the central
		// directory when the stream finishes.
		zipOut.setComment(comment);
		zipOut.close();

	}

	public List<String> unZipFile(String srcPath) {
		// Extracts next to the archive: for "/sdcard/a/b.zip" the destination is "/sdcard/a/",
		// everything up to and including the last slash.
		String destDirPath = srcPath.substring(0, srcPath.lastIndexOf("/") + 1);
		return unZipFile(srcPath, destDirPath);
	}

	/**
	 * Returns the paths of extracted files only; directories are created but not listed, and on
	 * failure the error is printed and whatever was collected so far is returned.
	 */
	public static List<String> unZipFile(String srcPath, String destDirPath) {
		File srcFile = new File(srcPath);
		File destDirFile = new File(destDirPath);
		List<String> listFiles = new ArrayList<String>();

		if (!destDirFile.exists())
			destDirFile.mkdirs();

		// Only the first newly created directory entry becomes the extraction root
		boolean bCreatedRootPathFlag = false;
		ZipFile zipFile = null;
		try {
			// A non-zero counter means this call is the GBK retry started from the catch block
			// below.
			if(nErrCount !=0){
				final Charset cs = Charset.forName("GBK");
				zipFile = new ZipFile(srcFile, cs);
			}
			else{
				zipFile = new ZipFile(srcFile);
			}

			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				{
					String entryName = entry.getName();

					// A name ending in "/" marks a directory entry, e.g. "docs/" has length 5 and
					// its last slash at index 4.
					if (entryName.length() - 1 == entryName.lastIndexOf("/")) {
						String filePath = destDirPath + entryName;
						File decompressDirFile = new File(filePath);
						if (!isInsideDir(destDirFile, decompressDirFile)) {
							continue;
						}
						// Existing directories never become the root; after the switch, files go
						// under the new directory, while containment is still checked against the
						// original destDirFile.
						if (!decompressDirFile.exists() && !bCreatedRootPathFlag) {
							decompressDirFile.mkdir();
							bCreatedRootPathFlag = true;
							destDirPath = filePath;
						}
						continue;
					}
				}

				// Files are placed under the current root by the name that FileBrowse.getFileName
				// gives for the entry, not by the full entry path.
				String currFilePath = destDirPath + File.separator + FileBrowse.getFileName(entry.getName());
				File decompressFile = new File(currFilePath);
				if (!isInsideDir(destDirFile, decompressFile)) {
					continue;
				}

				InputStream in = zipFile.getInputStream(entry);

				// Parent directories are created first so the path can be opened; an existing file
				// is overwritten from its start by the FileOutputStream.
				if (!decompressFile.exists()) {
					File fileParent = decompressFile.getParentFile();
					if (!fileParent.exists()) {
						fileParent.mkdirs();
					}
					decompressFile.createNewFile();
				}
				OutputStream out = new FileOutputStream(decompressFile);
				try {
					byte[] buffer = new byte[BUFF_SIZE];
					int nReadSize = 0;
					while ((nReadSize = in.read(buffer)) > 0) {
						out.write(buffer, 0, nReadSize);
					}
				} finally {
					in.close();
					out.close();
				}
				// The path is recorded only after the copy completes.
				listFiles.add(currFilePath);
			}
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			// Entry names that are not valid UTF-8: retry once with GBK
			if(nErrCount ==0 ){
				nErrCount++;
				if(e.getMessage().equals("MALFORMED[1]"))
					return unZipFile(srcPath, destDirPath);
			}
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached after success or after a failure that was not retried; clearing the counter
		// makes the next call start with the default charset again.
		nErrCount=0;
		return listFiles;
	}

	/**
	 * Extracts every entry whose name contains name as a substring, keeps the entry's relative
	 * path under destDirPath, and returns the files written.
	 */
	public static ArrayList<File> upZipSelectedFile(String srcPath, String destDirPath, String name) {
		File srcFile = new File(srcPath);
		ArrayList<File> listFiles = new ArrayList<File>();
		InputStream input = null;
		OutputStream output = null;
		File file = new File(destDirPath);
		if( !file.exists() ){
			// mkdir creates only the last level, so the parent of destDirPath must already exist.
			file.mkdir();
		}
		ZipFile zipFile = null;
		try {
			// Opens the archive with the default charset, with no GBK retry.
			zipFile = new ZipFile(srcFile);
			ZipEntry entry = null;
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				entry = (ZipEntry) entries.nextElement();
				if (entry.getName().contains(name)) {
					String filePath = destDirPath + File.separator + entry.getName();
					File temp = new File(filePath);
					if (!isInsideDir(file, temp)) {
						continue;
					}
					input = zipFile.getInputStream(entry);
					if (!temp.exists()) {
						File parent = temp.getParentFile();
						if (!parent.exists()) {
							parent.mkdirs();
						}
						temp.createNewFile();

					}
					output = new FileOutputStream(temp);
					byte[] buffer = new byte[BUFF_SIZE];
					int readSize = 0;
					while ((readSize = input.read(buffer)) > 0) {
						output.write(buffer, 0, readSize);
					}
					input.close();
					output.close();
					listFiles.add(temp);
				}
			}
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return listFiles;

	}

	/**
	 * Names pass through getEntryName, so they come back re-encoded rather than as stored.
	 */
	public static ArrayList<String> getEntriesNames(File zip) throws ZipException, IOException {
		ArrayList<String> entryNames = new ArrayList<String>();
		Enumeration<?> entries = getEntriesEnumeration(zip);
		while (entries.hasMoreElements()) {
			ZipEntry entry = ((ZipEntry) entries.nextElement());
			entryNames.add(getEntryName(entry));
		}
		return entryNames;
	}

	public static Enumeration<?> getEntriesEnumeration(File zip) throws ZipException, IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			// Copying the entries into a list keeps the returned enumeration usable after finally
			// closes the ZipFile.
			return Collections.enumeration(Collections.list(zipFile.entries()));
		} finally {
			zipFile.close();
		}
	}

	public static String getEntryComment(ZipEntry entry) throws UnsupportedEncodingException {
		// Encodes the comment as GB2312 bytes and decodes those bytes as ISO-8859-1, one char per
		// byte; a null comment stays null.
		return entry.getComment() == null ? null : new String(entry.getComment().getBytes("GB2312"), "8859_1");
	}

	public static String getEntryName(ZipEntry entry) throws UnsupportedEncodingException {
		// Applies the same byte-level re-encoding as getEntryComment, here to the entry name.
		return new String(entry.getName().getBytes("GB2312"), "8859_1");
	}

	/**
	 * Compares canonical paths, so ".." segments are resolved first; "/data/out/../x" becomes
	 * "/data/x" and is rejected, and the trailing separator in the prefix keeps "/data/outside"
	 * from matching the base "/data/out".
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}



	/**
	 * Recurses through directories and adds entries only for regular files, so empty directories
	 * leave nothing in the archive; the top-level empty baseDir keeps root entries free of a
	 * leading separator, e.g. folder res holding a.txt gives "res/a.txt" where File.separator is
	 * "/".
	 */
	private static void zipFile(File srcFile, ZipOutputStream zipOut, String baseDir) throws FileNotFoundException, IOException {

		String entryName = baseDir + (baseDir.trim().length() == 0 ? "" : File.separator) + srcFile.getName();
		if (srcFile.isDirectory()) {
			File[] subFiles = srcFile.listFiles();
			for (File subFile : subFiles) {
				zipFile(subFile, zipOut, entryName);
			}
		}else {
			byte[] buf=new byte[BUFF_SIZE];
			int len;
			BufferedInputStream in=new BufferedInputStream(new FileInputStream(srcFile),BUFF_SIZE);
			zipOut.putNextEntry(new ZipEntry(entryName));
			while((len=in.read(buf))!=-1){
				zipOut.write(buf,0,len);
			}
			in.close();
			// closeEntry finishes the entry's compressed data before the next putNextEntry begins.
			zipOut.flush();
			zipOut.closeEntry();
		}
	}

}
