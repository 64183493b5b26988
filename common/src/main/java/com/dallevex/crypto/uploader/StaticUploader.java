/*
 * Writes uploads as files under a local directory and links them at /static/upload/ followed by
 * the returned path.
 */
package com.dallevex.crypto.uploader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StaticUploader extends Uploader {

	final String dir;

	public StaticUploader(String dir) {
		this.dir = dir;
	}

	@Override
	public String getUrl(String path) {
		return "/static/upload/" + path;
	}

	@Override
	public String getAuthUrl(String path) {
		return getUrl(path);
	}

	@Override
	public String upload(String ext, byte[] input) throws IOException {
		String path = pathFromExtension(ext);
		// This is plain string concatenation, so dir must end with a separator; the configured
		// default does.
		Path p = Paths.get(dir + path);
		p.getParent().toFile().mkdirs();
		Files.write(p, input);
		return path;
	}

}
