/*
 * Gzips a string's UTF-8 bytes in memory and returns the compressed array.
 */
package cn.fendedex.gameclient.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
	/** The UTF-8 bytes of the text, gzipped. */
	public static byte[] gzip(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bytes);
		out.write(text.getBytes("UTF-8"));
		// Closing writes the gzip trailer, so the byte array is complete only after this call.
		out.close();
		return bytes.toByteArray();
	}
}
