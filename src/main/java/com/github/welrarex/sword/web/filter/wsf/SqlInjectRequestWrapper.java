package com.github.welrarex.sword.web.filter.wsf;

import com.github.welrarex.toolbox.ToolBox;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Keeps the request body readable after the SQL injection scan: once getPostJSON has read it, the
 * body is served from memory by getInputStream and getReader.
 */
public class SqlInjectRequestWrapper extends HttpServletRequestWrapper {

	private byte[] body;

	public SqlInjectRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	/**
	 * The body of a JSON request, read once; null for other content types, whose body is left
	 * untouched (form fields are already parameters).
	 */
	public String getPostJSON() throws IOException {
		String contentType = getContentType();
		// This is a lower-cased substring test, so "application/json;charset=UTF-8" and
		// "application/problem+json" both count.
		if (null == contentType || !contentType.toLowerCase().contains("json")) {
			return null;
		}
		// This must run before anything reads the raw stream. Otherwise the body has already been
		// consumed and nothing is left to buffer.
		return new String(readBody(), charset());
	}

	byte[] readBody() throws IOException {
		if (null == body) {
			// The body is read fully once, and later calls return the same array.
			body = ToolBox.IO.copyToByteArray(super.getInputStream());
		}
		return body;
	}

	Charset charset() {
		String enc = getCharacterEncoding();
		// Charset.forName throws on an unknown encoding name.
		return null == enc ? StandardCharsets.UTF_8 : Charset.forName(enc);
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		if (null == body) {
			return super.getInputStream();
		}
		// Each call gets a fresh stream, so every reader starts at the first byte.
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		return new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public int read(byte[] b, int off, int len) {
				return in.read(b, off, len);
			}

			@Override
			public boolean isFinished() {
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener) {
				// Non-blocking reads are not offered on the buffered body.
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		if (null == body) {
			return super.getReader();
		}
		// The reader is built on getInputStream, so both the reader and the stream work on the
		// buffered body.
		return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
	}

}
