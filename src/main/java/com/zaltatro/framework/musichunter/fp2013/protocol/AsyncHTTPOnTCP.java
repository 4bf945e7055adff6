/*
 * Sends an HTTP/1.1 POST over a non-blocking SocketChannel and reads responses back by polling,
 * with every blocking step bounded by a System.nanoTime deadline and by stop(). The caller calls
 * post(), which connects through connectInUrl if no socket is open and then writes the header and
 * body. The caller then calls tryRecvResponse repeatedly until it returns a body. The fields
 * mReadBytes, mContentBytes, mChunked and mReadOver carry the parse state between polls. That
 * state is reset after each full response, so a kept-alive socket can serve the next one.
 */
package com.zaltatro.framework.musichunter.fp2013.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * 在TCP上运行HTTP请求
 * 
 */
public class AsyncHTTPOnTCP {

	/**
	 * True once stop was requested, or once the peer closed the socket and every buffered byte has
	 * been taken.
	 */
	public boolean isReadOver() {
		return mStop || (mReadOver && mReadBytes.size() == 0);
	}

	public static class TimeOutIOException extends IOException {
		private static final long serialVersionUID = -7135151163152353493L;

		public TimeOutIOException(IOException ex) {
			super(ex);
		}
	}

	public static class AsyncConnectIOException extends IOException {
		private static final long serialVersionUID = -3002807599195451952L;

		public AsyncConnectIOException(IOException ex) {
			super(ex);
		}
	}

	public AsyncHTTPOnTCP() {
	}

	private OnRecevListener mListener;

	private SocketChannel mSock = null;
	private String mUrl;
	private ByteArrayOutputStream mReadBytes = new ByteArrayOutputStream(16384);
	/**
	 * -1 means the response header is not parsed yet; Integer.MAX_VALUE means no length was given,
	 * so the body ends at end of stream.
	 */
	private int mContentBytes = -1;
	private String mErrorCode = "";
	private InetAddress serverIp;
	private boolean mReadOver = false;
	/**
	 * Non-null only while a chunked body is being gathered; tryRecvResponse appends each decoded
	 * chunk here.
	 */
	private ByteArrayOutputStream mChunked = null;
	private boolean mStop = false;

	/**
	 * 创建 HTTP 请求头
	 */
	private byte[] createHeader(String method, String file, String host,
			int contentLen, boolean keepAlive) {
		StringBuilder builder = new StringBuilder();
		builder.append(method).append(" ").append(file)
				.append(" HTTP/1.1\r\n");
		builder.append("Host: ").append(host).append("\r\n");
		builder.append("Content-Length: ").append(contentLen).append("\r\n");
		if (keepAlive) {
			builder.append("Connection: Keep-Alive\r\n");
		} else {
			builder.append("Connection: close\r\n");
		}
		builder.append("\r\n");
		// Uses the platform default charset, so the path and host should be ASCII.
		return builder.toString().getBytes();
	}

	private void parseHttpHeader(byte[] buffer, int len) {
		String header = new String(buffer, 0, len);
		final String sp = "\r\n";
		String[] items = header.split(sp);
		// The status code is the second space-separated token of the status line; for example
		// "HTTP/1.1 200 OK" gives "200".
		if (null != items && items.length > 0 && items[0].contains("HTTP")) {
			String[] tmps = items[0].split(" ");
			if (null != tmps && tmps.length > 1) {
				mErrorCode = tmps[1];
			}
		}
		for (String str : items) {
			String[] tmps = str.split(":");
			// A line is used only when it splits into exactly two parts on ':', so a header value
			// that itself contains a colon is skipped.
			if (tmps.length == 2) {
				if ("Content-Length".equalsIgnoreCase(tmps[0].trim())) {
					try {
						int tmp = Integer.parseInt(tmps[1].trim());
						if (tmp >= 0) {
							mContentBytes = tmp;
						}
					} catch (Exception e) {
					}
				} else if ("Transfer-Encoding".equalsIgnoreCase(tmps[0].trim())
						&& "chunked".equalsIgnoreCase(tmps[1].trim())) {
					mChunked = new ByteArrayOutputStream(4096);
				}
			}
		}
		// With no usable Content-Length, the plain-body path in tryRecvResponse waits for end of
		// stream, because the buffer can never reach this size.
		if (mContentBytes == -1) {
			mContentBytes = Integer.MAX_VALUE;
		}
	}

	/**
	 * 读取一个 chunk；数据不足时返回 null，结束块返回空数组
	 */
	private byte[] readChunked(ByteArrayOutputStream byteStream) {
		byte[] buffer = byteStream.toByteArray();
		final byte[] sp = "\r\n".getBytes();
		int pos = searchTag(buffer, 0, sp);
		byte[] result = null;
		// pos > 0 requires a non-empty hex size line before the first CRLF; otherwise null means
		// "wait for more data".
		if (pos > 0) {
			String tag = new String(buffer, 0, pos).trim();
			int chunkBytes = Integer.parseInt(tag, 16);
			if (chunkBytes > 0) {
				int begin = pos + 2;
				// The chunk data is followed by its own CRLF, so "1a\r\n" needs pos + 2 + 26 + 2
				// bytes before the chunk is taken.
				int end = begin + chunkBytes + 2;
				if (buffer.length >= end) {
					result = new byte[chunkBytes];
					for (int i = 0; i < result.length; i++) {
						result[i] = buffer[begin + i];
					}
					// Bytes after the consumed chunk stay in the stream, ready for the next call.
					byteStream.reset();
					if (end < buffer.length) {
						byteStream.write(buffer, end, buffer.length - end);
					}
				}
			} else {
				// The last chunk "0\r\n" is followed by one more CRLF, which is skipped along with
				// it.
				int begin = pos + 2 + 2;
				if (buffer.length >= begin) {
					result = new byte[0];
					byteStream.reset();
					byteStream.write(buffer, begin, buffer.length - begin);
				}
			}
		}
		return result;
	}

	/**
	 * Brute-force scan that returns the index of the first full match at or after start, or -1.
	 * For example, searching for CRLFCRLF in "ab\r\n\r\nx" returns 2.
	 */
	private int searchTag(byte[] buffer, int start, byte[] tag) {
		if (null != buffer && buffer.length != 0 && null != tag
				&& tag.length != 0 && buffer.length >= (start + tag.length)) {
			byte first = tag[0];
			int pos = start;
			while (pos + tag.length <= buffer.length) {
				if (buffer[pos++] == first) {
					int bts = 0;
					while (bts < tag.length
							&& ((buffer[(pos - 1) + bts]) == tag[bts])) {
						bts++;
					}
					if (bts == tag.length) {
						return pos - 1;
					}
				}
			}
		}
		return -1;
	}

	// deadline: System.nanoTime() 截止时间
	private void start(byte[] header, ByteArrayOutputStream body, int contentLen, long deadline)
			throws IOException {
		if (null == mSock) {
			throw new IOException("should connect()");
		}
		writeAll(mSock, header, deadline);
		int pos = 0;
		// The body size is read again on every pass, so bytes appended to the stream while sending
		// are sent too. Reading between writes takes in any early response data into mReadBytes.
		while (!mStop && pos < body.size() && System.nanoTime() < deadline) {
			pos = tryWriteStream(mSock, body, pos);
			tryRead(mSock, mReadBytes);
			sleep();
		}
		// A stop or an expired deadline both leave the body unsent and end up here.
		if (pos < body.size()) {
			throw new TimeOutIOException(null);
		}
	}

	private void tryRead(SocketChannel sock, ByteArrayOutputStream output)
			throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(2 * 1024);
		// In non-blocking mode, 0 means nothing is available yet and -1 means the peer closed the
		// stream.
		int len = sock.read(buffer);
		if (len > 0) {
			output.write(buffer.array(), 0, len);
		}
		if (len == -1) {
			mReadOver = true;
		}
	}

	private int tryWriteStream(SocketChannel sock, ByteArrayOutputStream stream,
			int pos) throws IOException {
		ByteBuffer buffer = null;
		// The lock is on the stream object, matching any writer that appends to it under the same
		// lock.
		synchronized (stream) {
			if (stream.size() > pos) {
				buffer = ByteBuffer.wrap(stream.toByteArray(), pos,
						stream.size() - pos);
			}
		}
		if (null != buffer) {
			// write may send fewer bytes than remain; the returned position tells the next call
			// where to resume.
			pos += sock.write(buffer);
		}
		return pos;
	}

	private void writeAll(SocketChannel sock, byte[] data, long deadline)
			throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		// Busy-loops without sleeping until the header is fully written.
		while (!mStop && buffer.hasRemaining() && System.nanoTime() < deadline) {
			sock.write(buffer);
		}
		if (buffer.hasRemaining()) {
			throw new TimeOutIOException(null);
		}
	}

	public void close() {
		if (null != mSock) {
			try {
				mSock.close();
			} catch (IOException e) {
			}
		}
	}

	public void connectInUrl(String url, long deadline) throws IOException {
		URL u = new URL(url);
		String host = u.getHost();
		int port = u.getPort();
		if (port < 0) {
			port = u.getDefaultPort();
		}
		mUrl = url;
		// Clears all per-response parse state so a new connection starts with a fresh header
		// parse.
		mReadBytes = new ByteArrayOutputStream(16384);
		mContentBytes = -1;
		mErrorCode = "";
		mReadOver = false;
		mChunked = null;
		serverIp = InetAddress.getByName(host);
		InetSocketAddress remote = new InetSocketAddress(serverIp, port);
		String tag = "connect: " + host + "(" + remote + ") port: " + port
				+ " path: " + u.getFile();
		SocketChannel sock = SocketChannel.open();
		try {
			sock.configureBlocking(false);

			// A non-blocking connect usually returns false, and finishConnect is then polled every
			// millisecond.
			if (!sock.connect(remote)) {
				while (!mStop && !sock.finishConnect() && System.nanoTime() < deadline) {
					sleep();
				}
			}
		} catch (IOException e) {
			sock.close();
			throw e;
		}
		// On stop or an expired deadline the socket is closed and mSock is left as it was, so a
		// following start() fails with "should connect()".
		if (!mStop && System.nanoTime() < deadline) {
			mSock = sock;
		} else {
			sock.close();
		}
	}

	public String getErrorCode() {
		return mErrorCode;
	}

	public InetAddress getSip() {
		return serverIp;
	}

	public String getURL() {
		return mUrl;
	}

	public void post(String url, ByteArrayOutputStream stream, int contentLen,
			boolean keepAlive, long deadline) throws IOException {
		URL u = new URL(url);
		String host = u.getHost();
		int port = u.getPort();
		if (port < 0) {
			port = u.getDefaultPort();
		} else {
			// The Host header carries the port only when the URL names one explicitly.
			host += ":" + port;
		}
		byte[] header = createHeader("POST", u.getFile(), host, contentLen,
				keepAlive);
		// An open socket is reused. Connect failures are wrapped in AsyncConnectIOException so
		// callers can tell them apart from send timeouts.
		if (null == mSock) {
			try {
				connectInUrl(url, deadline);
			} catch (IOException e) {
				throw new AsyncConnectIOException(e);
			}
		}
		start(header, stream, contentLen, deadline);
	}

	public void setRecevListener(OnRecevListener listener) {
		mListener = listener;
	}

	public void sleep() {
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			// an interrupt cancels the request, as stop does, and stays set for the caller
			mStop = true;
			Thread.currentThread().interrupt();
		}
	}

	public void stop() {
		mStop = true;
	}

	/**
	 * Returns null until a whole response body is available, then returns that body. Header bytes
	 * are stripped and not returned.
	 */
	public byte[] tryRecvResponse() throws IOException {
		if (null != mSock && !mStop) {
			if (!mReadOver) {
				tryRead(mSock, mReadBytes);
			}
			byte[] buffer = mReadBytes.toByteArray();
			// The header ends at the first CRLFCRLF. Everything after it stays in mReadBytes as
			// body data.
			if (mContentBytes < 0) {
				int len = searchTag(buffer, 0, new byte[] { 0x0d, 0x0a, 0x0d,
						0x0a });
				if (len >= 0) {
					len += 4;
					mReadBytes.reset();
					mReadBytes.write(buffer, len, buffer.length - len);
					parseHttpHeader(buffer, len);
					buffer = mReadBytes.toByteArray();
				} else {
					return null;
				}
			}
			// Content-Length: 0 gives an empty body at once and resets the state for the next
			// response.
			if (mContentBytes == 0) {
				mContentBytes = -1;
				mChunked = null;
				return new byte[0];
			}
			// Decodes at most one chunk per call, so the caller has to keep polling. The joined
			// body is returned only after the zero-size chunk.
			if (mChunked != null) {
				buffer = mReadBytes.toByteArray();
				byte[] tmp = readChunked(mReadBytes);
				if (null == tmp) {
					return null;
				} else if (tmp.length == 0) {
					buffer = mChunked.toByteArray();
					mContentBytes = -1;
					mChunked = null;
					return buffer;
				} else {
					mChunked.write(tmp);
				}
			} else {
				// With Content-Length: 5 and 8 bytes buffered, this returns 5 bytes and keeps 3
				// for the next response. At end of stream it returns whatever is buffered.
				if ((mContentBytes > 0 && mContentBytes <= buffer.length)
						|| mReadOver) {
					buffer = mReadBytes.toByteArray();
					int size = Math.min(mContentBytes, buffer.length);
					byte[] tmp = new byte[size];
					for (int i = 0; i < tmp.length; i++) {
						tmp[i] = buffer[i];
					}
					mReadBytes.reset();
					if (tmp.length < buffer.length) {
						mReadBytes.write(buffer, tmp.length, buffer.length
								- tmp.length);
					}
					mContentBytes = -1;
					mChunked = null;
					return tmp;
				}
			}
		}
		return null;
	}

	public static interface OnRecevListener {

		public void onRecev();
	}

}
