package com.melvadex.java.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import org.jetbrains.annotations.Nullable;

/*
	Extend {@link RequestBody} in order to impart a progress mechanism.
*/
public class UploadRequestBody extends RequestBody {
	/*
		Request body to be upload
	*/
	protected RequestBody delegate;

	/* 	Upload {@link UploadListener} interface
		to callback during upload process */
	protected UploadListener listener;

	/*
		Data streaming Output sink
	*/
	protected CountingSink countingSink;

	/**
	 * The listener may be null, in which case bytes are written without progress callbacks.
	 */
	public UploadRequestBody(RequestBody delegate, @Nullable UploadListener listener) {
		this.delegate = delegate;
		this.listener = listener;
	}

	/*
		@return byte size of the request body, or -1 (unknown) if it cannot be read
	*/
	@Override
	public long contentLength() {
		try {
			//return the request body length
			return delegate.contentLength();
		} catch (IOException e) {
			// Reports -1, OkHttp's unknown length, if the wrapped body's length cannot be read, and
			// the listener then sees a total of -1.
			return -1;
		}
	}

	/*
		@return the Media type of the wrapped body
	*/
	@Override
	public MediaType contentType() {
			return delegate.contentType();
	}

	/*
		Writes body progress through a sink.
		@param sink The external data sink
	*/
	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		//new CountingSink(sink) to wrap our data sink
		countingSink = new CountingSink(sink);
		// A fresh counting sink is created for each write, so a repeated write restarts progress
		// from zero.
		BufferedSink bufferedSink = Okio.buffer(countingSink);
		//call the delegate to write
		delegate.writeTo(bufferedSink);

		// Without this flush, bytes left in the buffer would never reach the real sink or be
		// counted.
		bufferedSink.flush();
	}

	/*
		A Sink data wrapper to impart a counting
		every progress write written.
	*/
	final protected class CountingSink extends ForwardingSink {
		// Byte count
		private long bytesWritten = 0;

		/*
			Count all bytes written to this sink.
			@param sink The data source
		*/
		public CountingSink(Sink sink) {
			super(sink);
		}

		/*
			Called with the data to be written to underlying data stream
			@param source The underlying data stream where data will be streamed
			@param byteCount number of bytes written
		*/
		@Override
		public void write(Buffer source, long byteCount) throws IOException {
			super.write(source, byteCount);
			// This is a running total across all writes through this sink.
			bytesWritten += byteCount;

			//publish progress updates
			if(listener != null) {
				// The total is read again from the wrapped body on every callback.
				listener.onRequestProgress(bytesWritten, contentLength());
			}
		}
	}
}
