package com.pelvorix.android.pop.netfs.utils;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * The write end of an upload's pipe. The upload task reads the other end and reports its result;
 * close() waits for the task and throws when the upload failed.
 */
public class UploadOutputStream extends PipedOutputStream {

	private Thread task;
	private PipedInputStream in;
	private volatile boolean result = false;

	public void setTask(Thread task, PipedInputStream in) {
		this.task = task;
		this.in = in;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	@Override
	public void close() throws IOException {
		super.close();
		try {
			task.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		in.close();
		if (!result)
			throw new IOException("Upload failed");
	}
}
