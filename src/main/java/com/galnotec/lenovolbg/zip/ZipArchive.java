package com.galnotec.lenovolbg.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A zip file on disk; opening one that is not a zip throws IOException.
 */
public class ZipArchive {

	private final ZipFile zipFile;
	private IUnzipListener listener;

	public ZipArchive(String path) throws IOException {
		zipFile = new ZipFile(path);
	}

	public void setUnzipThreadListener(IUnzipListener listener) {
		this.listener = listener;
	}

	/**
	 * Extracts every entry under dir, telling the listener when it starts and when it is done.
	 */
	public void unzip(String dir) throws IOException {
		if (listener != null) {
			listener.start();
		}
		byte[] buffer = new byte[8192];
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			File target = new File(dir, entry.getName());
			if (entry.isDirectory()) {
				target.mkdirs();
				continue;
			}
			target.getParentFile().mkdirs();
			InputStream in = zipFile.getInputStream(entry);
			OutputStream out = new FileOutputStream(target);
			try {
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
		}
		if (listener != null) {
			listener.completed();
		}
	}

	public void close() throws IOException {
		zipFile.close();
	}
}
