/*
 * Reads a POST body once, up to a byte limit, and keeps it as a UTF-8 string so later code can
 * read it again. The constructor drains the wrapped request's stream when the wrapper is created.
 * After that, getReader and getInputStream serve fresh readers over the stored text instead of the
 * original stream. Any other method keeps a null body, and both readers then return empty content.
 */
package com.dallevex.crypto.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * HttpServletRequest which contains raw request body.
 */
public class ValidatedHttpServletRequest extends HttpServletRequestWrapper {

	final String requestBody;

	byte[] requestBodyAsBytes = null;

	public ValidatedHttpServletRequest(HttpServletRequest request, int maxRequestBodySize) throws IOException {
		super(request);
		this.requestBody = readRequestBody(request, maxRequestBodySize);
	}

	/**
	 * Fills one buffer of maxRequestBodySize bytes, and the limit is exclusive: with a limit of 4,
	 * a 3-byte body is returned, but a 4-byte body throws as soon as offset reaches 4, even if the
	 * stream was about to end.
	 */
	String readRequestBody(HttpServletRequest request, int maxRequestBodySize) throws IOException {
		// Only the exact method string POST is read; any other method leaves the body null and the
		// wrapped stream unread.
		if (!"POST".equals(request.getMethod())) {
			return null;
		}
		ServletInputStream input = request.getInputStream();
		byte[] buffer = new byte[maxRequestBodySize];
		int offset = 0;
		for (;;) {
			// Each read asks only for the space still free, so offset never passes the end of the
			// buffer.
			int n = input.read(buffer, offset, maxRequestBodySize - offset);
			if (n == -1) {
				return new String(Arrays.copyOf(buffer, offset), StandardCharsets.UTF_8);
			}
			offset = offset + n;
			if (offset >= maxRequestBodySize) {
				throw new IOException("Request body too large.");
			}
		}
	}

	public String getRequestBody() {
		return this.requestBody;
	}

	@Override
	public BufferedReader getReader() throws IOException {
		// A null body reads as empty text, matching the empty byte stream from getInputStream.
		return new BufferedReader(new StringReader(requestBody == null ? "" : requestBody));
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		// The UTF-8 bytes are built once and shared by every returned stream, each with its own
		// read position; a request without a body gives an empty stream.
		if (requestBodyAsBytes == null) {
			requestBodyAsBytes = requestBody == null ? new byte[0] : requestBody.getBytes(StandardCharsets.UTF_8);
		}
		ByteArrayInputStream input = new ByteArrayInputStream(requestBodyAsBytes);
		return new ServletInputStream() {
			@Override
			public boolean isFinished() {
				// Reports finished once this stream's own read position has reached the end of the
				// shared bytes.
				return input.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
			}

			@Override
			public int read() throws IOException {
				return input.read();
			}
		};
	}
}
