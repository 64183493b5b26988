package com.dallevex.crypto.uploader;

import com.dallevex.crypto.util.DateTimeUtil;
import com.dallevex.crypto.util.RandomUtil;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Locale;

/**
 * Stores uploaded files and gives their URLs. Paths are relative, e.g.
 * "2018/05/20/k3j2...x9.png".
 */
public abstract class Uploader {

	public abstract String getUrl(String path);

	public abstract String getAuthUrl(String path);

	/**
	 * Stores the data under a new path and returns the path.
	 */
	public abstract String upload(String ext, byte[] input) throws IOException;

	/**
	 * A new path under a folder per day, so no folder grows too large.
	 */
	protected String pathFromExtension(String ext) {
		LocalDate date = DateTimeUtil.getLocalDate();
		String name = RandomUtil.createRandomString("0123456789abcdefghijklmnopqrstuvwxyz", 32);
		return String.format("%04d/%02d/%02d/%s.%s", date.getYear(), date.getMonthValue(), date.getDayOfMonth(), name,
				normalizeExtension(ext));
	}

	protected String guessContentType(String ext) {
		switch (normalizeExtension(ext)) {
		case "jpg":
		case "jpeg":
			return "image/jpeg";
		case "png":
			return "image/png";
		case "gif":
			return "image/gif";
		case "pdf":
			return "application/pdf";
		default:
			return "application/octet-stream";
		}
	}

	static String normalizeExtension(String ext) {
		return (ext.startsWith(".") ? ext.substring(1) : ext).toLowerCase(Locale.US);
	}
}
