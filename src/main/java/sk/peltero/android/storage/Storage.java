/*
 * Reads, writes, deletes and lists files inside one directory, which the constructor creates if it
 * is missing. Each path is the directory's absolute path, then the separator, then the given file
 * name. If the path cannot be used as a directory, storageDirectory stays null, and load and every
 * save overload throw IOException with PATH_NOT_SET until setStorageDirectory succeeds. The static
 * helpers locate external storage and return null when it is not mounted.
 */
package sk.peltero.android.storage;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

/**
 * 
 * Storage class
 * 
 * Interface for saving or load data to files on external storage
 * 
 */
public class Storage {

	// 
	// Static attributes
	//
	
	/**
	 * Error message constant
	 */
	private static final String PATH_NOT_SET = "Path not set! You have entered incorect path in constructor. You can set path by caling Storage.setStorageDirectory(File path)";

	/**
	 * Buffer constant
	 */
	public static final int BUFFER = 2048;

	//
	// Attributes
	//
	
	/**
	 * Current directory
	 */
	private File storageDirectory = null;
	
	//
	// Constructor
	//
	
	/**
	 * @param storageDirectory
	 *            path to specified directory
	 */
	public Storage(File storageDirectory) {
		if (storageDirectory.exists() == false) {
			// The result of mkdirs is ignored; the isDirectory check below decides whether the
			// path is used.
			storageDirectory.mkdirs();
		}

		if (storageDirectory.isDirectory()) {
			this.storageDirectory = storageDirectory;
		}

	}
	
	//
	// Static methods
	//

	/**
	 * @return Gets external storage directory.
	 */
	public static File getExternalStorageDirectory() {
		File targetDir = null;
		File defaultDir = null;

		String externalStorageState = Environment.getExternalStorageState();

		// Only the fully mounted state counts, so media mounted read-only gives null.
		if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
			defaultDir = Environment.getExternalStorageDirectory();
			targetDir = new File(defaultDir.getAbsolutePath());
		}

		return targetDir;
	}

	/**
	 * @param dirName
	 *            path to specified directory
	 * @return Gets external storage directory.
	 */
	public static File getExternalStorageDirectory(String dirName) {
		File targetDir = null;
		File defaultDir = null;
		String dataDirectory;

		String externalStorageState = Environment.getExternalStorageState();

		if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
			File dataDir = new File(dirName);
			defaultDir = Environment.getExternalStorageDirectory();
			// dirName is resolved with getAbsolutePath, so a relative name is first resolved
			// against the working directory. Example: "/data" on storage "/sdcard" gives
			// "/sdcard/data".
			dataDirectory = defaultDir.getAbsolutePath()
					+ dataDir.getAbsolutePath();
			targetDir = new File(dataDirectory);
		}

		return targetDir;
	}
	
	//
	// Methods
	//

	public InputStream load(String fileName) throws IOException {
		if (this.storageDirectory != null) {

			StringBuilder dataLocationName = new StringBuilder(storageDirectory.getAbsolutePath()).append(File.separator).append(fileName);
			File dataLocation = new File(dataLocationName.toString());

			// The caller must close the returned stream; a missing file throws
			// FileNotFoundException.
			FileInputStream fis = new FileInputStream(dataLocation);
			return fis;
		} else {
			throw new IOException(PATH_NOT_SET);
		}
	}

	/**
	 * Loads data from the given file to String
	 * 
	 * @return file content with line breaks removed, or empty string on error
	 */
	public String loadAsString(String fileName) throws IOException {
		InputStream inputStream = null;
		try {
			String ret = "";
			inputStream = this.load(fileName);
			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
				// readLine drops line terminators, and lines are joined with nothing between them,
				// so "a\nb" loads as "ab".
				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}
				inputStream.close();
				ret = stringBuilder.toString();
			}
			return ret;
		} catch (Exception e) {
			// Any failure, such as an unset directory or a missing file, returns an empty string,
			// so empty content and failure look the same.
			return "";
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public void save(InputStream inputStream, String fileName)
			throws IOException {
		if (this.storageDirectory != null) {
			StringBuilder dataLocationName = new StringBuilder(
					storageDirectory.getAbsolutePath()).append(File.separator)
					.append(fileName);
			File dataLocation = new File(dataLocationName.toString());

			// The caller's stream is read to its end but is not closed here.
			BufferedInputStream originStream = new BufferedInputStream(
					inputStream, Storage.BUFFER);

			// An existing file is truncated and overwritten.
			FileOutputStream fos = new FileOutputStream(dataLocation);
			try {
				BufferedOutputStream destinationStream = new BufferedOutputStream(
						fos, Storage.BUFFER);
				byte data[] = new byte[Storage.BUFFER];

				while (true) {
					// Copies in chunks of up to BUFFER bytes until read returns -1.
					int dataLength = originStream.read(data, 0, BUFFER);
					if (dataLength != -1) {
						destinationStream.write(data, 0, dataLength);
					} else {
						break;
					}
				}

				destinationStream.flush();
				// Closing the buffered stream also closes fos; the finally block still closes fos
				// if copying fails.
				destinationStream.close();
			} finally {
				fos.close();
			}

		} else {
			throw new IOException(
					Storage.PATH_NOT_SET);
		}
	}

	public void save(String content, String fileName) throws IOException {
		if (this.storageDirectory != null) {

			InputStream currentStream = new ByteArrayInputStream(
					content.getBytes());
			this.save(currentStream, fileName);

		} else {
			throw new IOException(
					Storage.PATH_NOT_SET);
		}
	}

	public void save(Object object, String fileName) throws IOException {
		if (this.storageDirectory != null) {

			StringBuilder dataLocationName = new StringBuilder(
					this.storageDirectory.getAbsolutePath()).append(
					File.separator).append(fileName);
			File dataLocation = new File(dataLocationName.toString());

			FileOutputStream fos = new FileOutputStream(dataLocation);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);

			try {
				// The object is serialized into memory first; writeObject throws
				// NotSerializableException if the object is not Serializable.
				oos.writeObject(object);
				oos.flush();

				// The whole serialized byte array is handed to the file channel in one write call.
				fos.getChannel().write(ByteBuffer.wrap(baos.toByteArray()));
			} finally {
				fos.close();
			}

			oos.close();
			baos.close();
		} else {
			throw new IOException(Storage.PATH_NOT_SET);
		}
	}

	public boolean delete(String fileName) {
		StringBuilder dataLocationName = new StringBuilder(
				this.storageDirectory.getAbsolutePath()).append(File.separator)
				.append(fileName);
		File dataLocation = new File(dataLocationName.toString());
		// Returns false when the file does not exist or cannot be removed.
		return dataLocation.delete();
	}

	/**
	 * @return list all files in linked storage directory
	 */
	public File[] list() {
		// listFiles returns null if the directory cannot be read.
		return this.storageDirectory.listFiles();
	}

	/**
	 * @param storageDirectory
	 *            current storage directory
	 */
	public void setStorageDirectory(File storageDirectory) {
		// A path that is not an existing directory is ignored and the old directory stays; unlike
		// the constructor, this creates nothing.
		if (storageDirectory.isDirectory()) {
			this.storageDirectory = storageDirectory;
		}
	}

	public File getStorageDirectory() {
		return this.storageDirectory;
	}

}
