/*
 * Static helpers for the app's file handling: recursive deletion, text and byte writes, copies
 * from files, streams and bundled assets, bounded reads by lines or bytes, rotation of a file into
 * numbered temporary backups, and a reflective lookup of a storage volume path. append(File, File)
 * and readString(File, int, String) throw IOException. The other reading and writing methods catch
 * it, log it and return null, false or what was read so far, so callers must check results. No
 * state is shared beyond constants, and many String-path overloads just wrap the path in a File
 * and delegate.
 */
package com.meltatia.virtualprinter.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class FileUtils {
	private static final String TAG = "FileUtils";
	/**
	 * Separator that readString(String, int) puts between lines, so its result uses CRLF whatever
	 * line endings the file itself has.
	 */
	private static final String LINE_FEED = "\r\n";
	/**
	 * 文件名后缀
	 */
	public static final String DOT = ".";
	/**
	 * 临时文件
	 */
	public static final String SUFFIX_TMP = "tmp";

	public static boolean deleteFile(String path) {
		return deleteFile(new File(path));
	}

	/**
	 * Deletes a file, or a directory tree depth-first, and returns true when nothing exists at the
	 * path. Results of deleting children are ignored, so the return value reflects only the final
	 * delete of the directory itself, which fails while any child remains.
	 */
	public static boolean deleteFile(File file) {
		if (!file.exists())
			return true;
		if (file.isFile()) {
			return file.delete();
		}
		if (file.isDirectory()) {
			File[] list = file.listFiles();
			for (File child : list) {
				if (child.isFile()) {
					child.delete();
				} else if (child.isDirectory()) {
					deleteFile(child.getAbsolutePath());
				}
			}
			return file.delete();
		}
		// Reached only for an existing path that is neither a regular file nor a directory.
		return false;
	}

	/**
	 * With no exclusions the directory is emptied but kept. Otherwise each top-level entry whose
	 * exact name is not in the list is deleted, recursing into subdirectories without applying the
	 * exclusions there.
	 */
	public static void deleteFiles(String dirPath, final List<String> excludeFilenameList) {
		File dir = new File(dirPath);
		if (ListUtils.isEmpty(excludeFilenameList)) {
			try {
				org.apache.commons.io.FileUtils.cleanDirectory(dir);
			} catch (IOException e) {
				Log.e(TAG, "IOException", e);
			}
		} else {
			File[] files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					boolean result = !excludeFilenameList.contains(filename);
					Log.i(TAG, "result = " + result + "filename = " + filename);
					return result;
				}
			});
			// listFiles yields null when dirPath is not a directory or cannot be listed, and then
			// nothing is deleted.
			if (files != null) {
				deleteFiles(files);
			}
		}

	}

	public static void deleteFiles(File[] files) {
		for (File file : files) {
			deleteFile(file);
		}
	}

	public static void append(File file, String msg) {
		append(file, msg, true);
	}

	public static void append(String path, String msg, boolean append) {
		append(new File(path), msg, append);
	}

	public static void write(String path, String msg) {
		append(new File(path), msg, false);
	}

	/**
	 * Appends when append is true and truncates otherwise, creating the parent directories first;
	 * failures are only logged.
	 */
	public static void append(File file, String msg, boolean append) {
		FileWriter writer = null;
		try {
			mkdirs(file, true);
			writer = new FileWriter(file, append);
			writer.write(msg);
			writer.close();
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
		} finally {
			// Covers the case where the writer was opened but write threw before the explicit
			// close.
			IOUtils.closeQuietly(writer);
		}
	}

	/**
	 * Unlike the other writers, this does not create dest's parent directories and it propagates
	 * IOException.
	 */
	public static void append(File src, File dest) throws IOException {
		FileInputStream input = null;
		FileOutputStream output = null;
		try {
			input = new FileInputStream(src);
			// Append mode adds src's bytes after dest's existing content, creating dest if it is
			// missing.
			output = new FileOutputStream(dest, true);
			IOUtils.copy(input, output);
		} finally {
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(output);
		}
	}

	public static void mkdirs(String path, boolean hasFileName) {
		mkdirs(new File(path), hasFileName);
	}

	public static void mkdirs(String path) {
		mkdirs(path, false);
	}

	/**
	 * With hasFileName true the path names a file, so only its parent directories are created.
	 */
	public static void mkdirs(File file, boolean hasFileName) {
		mkdirs(hasFileName ? file.getParentFile() : file);
	}

	public static void mkdirs(File file) {
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Treats a missing file and a zero-length file alike.
	 */
	public static boolean isEmpty(File file) {
		return !file.exists() || file.length() == 0;
	}

	/**
	 * Example with rotateNum 3 and logs/app.log: an existing app.tmp.2 is deleted, app.tmp.1
	 * becomes app.tmp.2, app.tmp becomes app.tmp.1, then app.log becomes app.tmp. An empty or
	 * missing source leaves everything untouched.
	 */
	public static void rotateToTmp(File file, int rotateNum) {
		if (isEmpty(file))
			return;
		String tmpPath = getTmpFilename(file);

		File tmpFile = new File(tmpPath);
		if (!isEmpty(tmpFile)) {
			recursiveRenameTmpFile(tmpPath, tmpFile, 1, rotateNum);
		}
		file.renameTo(tmpFile);
	}

	public static boolean isFile(String path) {
		return isFile(new File(path));
	}

	public static boolean isFile(File file) {
		return file.exists() && file.isFile();
	}

	public static boolean isDirectory(String path) {
		File file = new File(path);
		return file.exists() && file.isDirectory();
	}

	public static boolean isDirectory(File file) {
		return file.exists() && file.isDirectory();
	}

	/**
	 * The comparison uses getAbsolutePath, not canonical paths, so links or '..' segments are not
	 * resolved before the strings are compared.
	 */
	public static boolean comparePath(String newPath, String oldPath) {
		File newFile = new File(newPath);
		File oldFile = new File(oldPath);

		if (!newFile.exists() || !oldFile.exists() || !newFile.getAbsolutePath().equals(oldFile.getAbsolutePath())) {
			Log.e(TAG, String.format("路径不一致(new: %s, old: %s)", newPath, oldPath));
			return false;
		}
		return true;
	}

	/**
	 * Overwrites dest with src's bytes after creating dest's parent directories; failures are only
	 * logged.
	 */
	public static void copy(File src, File dest) {
		mkdirs(dest, true);
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
			IOUtils.copy(in, out);
		} catch (IOException e) {
			Log.e(TAG, "copy failed!", e);
		}
	}

	public static void copy(String src, String dest) {
		mkdirs(dest, true);
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
			IOUtils.copy(in, out);
		} catch (IOException e) {
			Log.e(TAG, "copy failed!", e);
		}
	}

	/**
	 * The target is outputdir + inputfile by plain concatenation, so outputdir must end with a
	 * separator and already exist, because no directories are created here.
	 */
	public static void copy(Context context, String inputfile, String outputdir) {
		InputStream in = null;
		try {
			AssetManager am = context.getAssets();
			in = am.open(inputfile);
			try (OutputStream out = new FileOutputStream(outputdir + inputfile)) {
				IOUtils.copy(in, out);
			}
		} catch (Exception e) {
			Log.e(TAG, "copy failed!", e);
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (Exception e) {
					Log.e(TAG, "copy failed!", e);
				}
			}
		}
	}

	/**
	 * The caller keeps ownership of in, which is not closed here; returns false if dest cannot be
	 * opened or the copy fails.
	 */
	public static boolean copy(InputStream in, File dest) {
		mkdirs(dest, true);
		try (OutputStream out = new FileOutputStream(dest)) {
			IOUtils.copy(in, out);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "copy failed!", e);
			return false;
		}
	}

	public static byte[] readByteArray(String path) {
		return readByteArray(new File(path));
	}

	/**
	 * Returns null for a missing path, a directory, or a read failure.
	 */
	public static byte[] readByteArray(File file) {
		if (!isFile(file)) {
			return null;
		}
		byte[] data = null;
		try {
			data = org.apache.commons.io.FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
		}
		return data;
	}

	/**
	 * Commons IO creates missing parent directories and overwrites the file; failures are only
	 * logged.
	 */
	public static void writeByteArray(File file, byte[] data) {
		try {
			org.apache.commons.io.FileUtils.writeByteArrayToFile(file, data);
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
		}
	}

	/**
	 * Returns null when path is not a regular file, and whatever was joined so far on an I/O
	 * error.
	 */
	public static String readString(String path, int maxLines) {
		if (!isFile(path))
			return null;
		StringBuilder sb = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path)))) {
			for (int i = 0; i < maxLines; i++) {
				String line = br.readLine();
				if (line != null) {
					// The separator goes before each line only once the builder is non-empty, so
					// leading empty lines add none.
					if (!sb.toString().equals(""))
						sb.append(LINE_FEED); // 增加换行
					sb.append(line);
				} else {
					// Reaching end of file before maxLines is logged but still returns the lines
					// read.
					Log.e(TAG, "终端未产生如此多的日志");
					break;
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "read file line by line failed!", e);
		}
		return sb.toString();
	}

	/**
	 * maxBytes &gt; 0: reads at most maxBytes from the start, appending morePostfix if cut off;
	 * maxBytes &lt; 0: keeps the last -maxBytes bytes, prefixed with morePostfix if cut off;
	 * maxBytes == 0: reads the whole file.
	 */
	public static String readString(File file, int maxBytes, String morePostfix) throws IOException {
		String cacheData = "";
		try(BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
			
			long fileLength = file.length();
			// Head mode, taken for any positive maxBytes and for maxBytes 0 on a non-empty file. A
			// file shorter than maxBytes, or maxBytes 0, shrinks maxBytes to the file length, so
			// no postfix is added.
			if ((maxBytes > 0) || (fileLength > 0 && (maxBytes == 0 || fileLength < maxBytes))) {
				byte[] buffer;
				if (fileLength > 0 && (maxBytes == 0 || fileLength < maxBytes))
					maxBytes = (int) fileLength;
				// The extra byte detects that the file continues. Example: a 10-byte file with
				// maxBytes 4 reads 5 bytes, so the first 4 bytes plus morePostfix are returned.
				buffer = new byte[maxBytes + 1];
				int bytes = in.read(buffer);
				if(bytes > 0) {
					if(bytes <= maxBytes)
						cacheData = new String(buffer, 0, bytes);
					else if(morePostfix != null)
						cacheData = new String(buffer, 0, maxBytes) + morePostfix;
					else
						cacheData = new String(buffer, 0, maxBytes);
				}
			} else if(maxBytes < 0) {
				// two buffers are swapped so that the last full block is always kept in cache
				byte[] cacheBuf = null;
				byte[] cache = null;
				boolean isMoreByRotate = false;
				
				// Tail mode with block size n = -maxBytes. Example with n 4 and a 6-byte file: the
				// first read fills cache with bytes 0-3, the next returns 2, and the result is
				// morePostfix plus bytes 2-5. A file of exactly n bytes comes back without
				// postfix, and a shorter one as just what was read.
				while(true) {
					boolean bufChanged = cacheBuf != null;
					if(cacheBuf == null)
						cacheBuf = new byte[(-maxBytes)];
					int bytes = in.read(cacheBuf);
					if(bytes == cacheBuf.length) {
						byte[] temp = cache;
						cache = cacheBuf;
						cacheBuf = temp;
						// bufChanged is false for the first two reads, while the spare buffer is
						// freshly allocated, and true afterwards, so the closing |= marks that an
						// earlier full block was dropped.
						isMoreByRotate = bufChanged;
					} else if(cache != null) {
						isMoreByRotate |= bufChanged;
						if(bytes > 0) {
							isMoreByRotate = true;
							// Slides the kept block left by bytes and appends the partial read, so
							// cache holds exactly the last n bytes read.
							System.arraycopy(cache, bytes, cache, 0, cache.length - bytes);
							System.arraycopy(cacheBuf, 0, cache, cache.length - bytes, bytes);
						}
						
						if(isMoreByRotate && morePostfix != null)
							cacheData = morePostfix + new String(cache);
						else 
							cacheData = new String(cache);
						
						break;
					} else {
						if(bytes > 0)
							cacheData = new String(cacheBuf, 0, bytes);
						break;
					}
				}
			} else {
				// Reached only when maxBytes is 0 and file.length() is 0; it reads 1024-byte
				// chunks and stops at the first shorter read.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] cacheBuf = new byte[1024];
				int bytes = 0;
				while(true) {
					bytes = in.read(cacheBuf);
					if(bytes > 0)
						out.write(cacheBuf, 0, bytes);
					if(bytes != 1024)
						break;
				}
				cacheData = out.toString();
			}
		}
		
		return cacheData;
	}

	/**
	 * Returns up to maxLines lines without terminators, null when path is not a regular file, and
	 * the lines read so far on an I/O error.
	 */
	public static String[] readLine(String path, int maxLines) {
		if (!isFile(path))
			return null;
		List<String> data = new LinkedList<String>();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path)))) {
			for (int i = 0; i < maxLines; i++) {
				String line = br.readLine();
				if (line != null) {
					data.add(line);
				} else {
					Log.e(TAG, String.format("read line %s failed", i));
					break;
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "read file line by line failed!", e);
		}
		return data.toArray(new String[data.size()]);
	}

	public static String[] readLine(File file, int maxLines) {
		if (!isFile(file))
			return null;
		List<String> data = new LinkedList<String>();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
			for (int i = 0; i < maxLines; i++) {
				String line = br.readLine();
				if (line != null) {
					data.add(line);
				} else {
					Log.e(TAG, String.format("read line %s failed", i));
					break;
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "read file line by line failed!", e);
		}
		return data.toArray(new String[data.size()]);
	}

	/**
	 * Uses Commons IO's default-charset overload; null when path is not a regular file or the read
	 * fails.
	 */
	public static String readString(String path) {
		if (!isFile(path))
			return null;
		File file = new File(path);
		String str = null;
		try {
			str = org.apache.commons.io.FileUtils.readFileToString(file);
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
		}
		return str;
	}

	public static String readString(File file) {
		if (!isFile(file))
			return null;
		String str = null;
		try {
			str = org.apache.commons.io.FileUtils.readFileToString(file);
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
		}
		return str;
	}

	public static final int EOF = -1;
	public static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

	/**
	 * Clears slot fileNum recursively before renaming src into it; once fileNum reaches rotateNum
	 * the file is deleted instead, so at most rotateNum - 1 numbered slots remain, and with
	 * rotateNum 1 or less the current tmp file is simply deleted.
	 */
	private static void recursiveRenameTmpFile(String basePath, File src, int fileNum, int rotateNum) {
		if (fileNum < rotateNum) {
			File dst = new File(basePath + DOT + Integer.toString(fileNum));
			if (dst.exists()) {
				recursiveRenameTmpFile(basePath, dst, fileNum + 1, rotateNum);
			}
			src.renameTo(dst);
		} else {
			src.delete();
		}
	}

	private static String getTmpFilename(File file) {
		String path = file.getPath();
		// Replaces the file name's last extension with "tmp", or adds it. Example: "logs/app.log"
		// becomes "logs/app.tmp", and "app.d/log" becomes "app.d/log.tmp".
		path = (path.lastIndexOf(DOT) > path.lastIndexOf(File.separator)) ? path.substring(0, path.lastIndexOf(DOT)) : path;
		path = path + DOT + SUFFIX_TMP;
		return path;
	}

	/**
	 * Calls StorageManager.getVolumeList and StorageVolume's getPath and isRemovable through
	 * reflection, returning the first volume whose removability equals isRemovable. Returns null
	 * when no volume matches or one of the caught reflection exceptions occurs, after printing its
	 * stack trace.
	 */
	public static String getStoragePath(final Context context, final boolean isRemovable) {
		final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

		try {
			final Class<?> storageVolumeClass = Class.forName("android.os.storage.StorageVolume");
			final Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
			final Method getPath = storageVolumeClass.getMethod("getPath");
			final Method isRemovableMethod = storageVolumeClass.getMethod("isRemovable");
			final Object result = getVolumeList.invoke(storageManager);

			final int length = Array.getLength(result);
			for (int i = 0; i < length; i++) {
				final Object storageVolumeElement = Array.get(result, i);
				final String path = (String) getPath.invoke(storageVolumeElement);
				final boolean removable = (Boolean) isRemovableMethod.invoke(storageVolumeElement);
				if (isRemovable == removable) {
					return path;
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return null;
	}

}
