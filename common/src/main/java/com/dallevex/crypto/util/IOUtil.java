/*
 * Copies byte and character streams through a 1024-element buffer and reads a whole stream into
 * bytes or UTF-8 text. Callers keep ownership: nothing here closes a stream.
 */
package com.dallevex.crypto.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class IOUtil {

	public static void copy(InputStream from, OutputStream to) throws IOException {
		byte[] buffer = new byte[1024];
		for (;;) {
			int n = from.read(buffer);
			// Stops at end of stream (-1); the output is flushed but left open.
			if (n <= 0)
				break;
			to.write(buffer, 0, n);
		}
		to.flush();
	}

	public static byte[] readAsBytes(InputStream input) throws IOException {
		// Starts with 1 MiB of capacity; larger input makes the buffer grow.
		ByteArrayOutputStream output = new ByteArrayOutputStream(1024 * 1024);
		copy(input, output);
		return output.toByteArray();
	}

	public static String readAsString(InputStream input) throws IOException {
		return new String(readAsBytes(input), StandardCharsets.UTF_8);
	}

	public static void copy(Reader from, Writer to) throws IOException {
		char[] buffer = new char[1024];
		for (;;) {
			int n = from.read(buffer);
			if (n <= 0)
				break;
			to.write(buffer, 0, n);
		}
		to.flush();
	}
}
