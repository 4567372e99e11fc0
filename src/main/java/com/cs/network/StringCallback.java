package com.cs.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole response body as UTF-8 text and hands it to onResult.
 */
public abstract class StringCallback implements ConnectionManager.RequestCallback<String> {

	@Override
	public String parseResult(InputStream stream) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] data = new byte[4096];
		int read;
		try {
			while ((read = stream.read(data)) != -1) {
				buffer.write(data, 0, read);
			}
			return buffer.toString("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public abstract void onResult(String result);

}
