// Stand-in for the maker's I/O utilities (not to be had here).
package com.drarara.commons.util.io;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.stream.Collectors;

public final class IOUtil {

	private IOUtil() {
	}

	/**
	 * Reads the stream to its end, one string a line; the stream is left open.
	 */
	public static List<String> readLines(InputStream inputStream, String charsetName) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(charsetName)));
		return reader.lines().collect(Collectors.toList());
	}

	/**
	 * Closes the resource, if any, and ignores a failure to close it.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}
}
