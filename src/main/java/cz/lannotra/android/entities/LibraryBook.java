package cz.lannotra.android.entities;

import cz.lannotra.android.tools.JHGTools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A book of the user's library as the store's API sends it, with the reading position kept for a
 * downloaded one. Its files are named by its id alone, so every copy of a book names the same ones.
 */
public class LibraryBook {
	private String id;
	private String title;
	private String author;
	private String format;
	private long validity;
	private String cover;
	private ReadState readState;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getLongId() {
		return Long.parseLong(id);
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public long getValidity() {
		return validity;
	}

	public String getCover() {
		return cover;
	}

	public ReadState getReadState() {
		return readState;
	}

	public void setReadState(ReadState readState) {
		this.readState = readState;
	}

	public boolean isEpub() {
		return "epub".equalsIgnoreCase(format);
	}

	private String getBooksFolderPath() {
		return MyApplication.getInstance().getExternalFilesDir(null).getAbsolutePath() + "/books";
	}

	/**
	 * The downloaded, still encrypted file.
	 */
	public String getEncryptedFileName() {
		return getBooksFolderPath() + "/" + id + ".enc";
	}

	/**
	 * Folder the decrypted tar is unpacked into.
	 */
	public String getUnpackedFolderPath() {
		return getBooksFolderPath() + "/" + id;
	}

	public File getEpubFile() {
		return JHGTools.findFileEndingWith(getUnpackedFolderPath(), ".epub");
	}

	/**
	 * The purchase metadata unpacked beside the EPUB, null while nothing is unpacked.
	 */
	public String getDecryptedMetadata() {
		File metadata = JHGTools.findFileEndingWith(getUnpackedFolderPath(), ".txt");
		if (metadata == null || !metadata.isFile()) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			JHGTools.logError(e);
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LibraryBook && id != null && id.equals(((LibraryBook) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
