package me.dalvorix.app.adapterImageMeuDeus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class Utils {

	/** Copies the whole stream; a read or write failure is thrown on as UncheckedIOException. */
	public static void CopyStream(InputStream is, OutputStream os) {
		byte[] bytes = new byte[1024];
		try {
			int count;
			while ((count = is.read(bytes)) != -1) {
				os.write(bytes, 0, count);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
