/*
 * Wraps one java.net.Socket for a single connection to a host and port set at construction.
 * Callers connect once, then write with send or the raw streams and read with receive, which
 * blocks until the peer ends the stream. close marks the client closed and closes the socket,
 * after which connect, send, receive and the stream getters throw SocketException. The socket is
 * created once and never replaced, so a closed client cannot reconnect.
 */
package com.lorrirex.common.net.tcp;

import com.lorrirex.common.core.Action;
import com.lorrirex.common.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class TcpClient {

	private static final String TAG = "TcpClient";

	private static final int DEFAULT_SO_TIMEOUT = 20000;
	private static final int DEFAULT_CONNECT_TIMEOUT = 20000;

	/**
	 * Used as the socket receive buffer size and as the chunk size for receive(callback).
	 */
	private static final int RECV_BUFFER_SIZE = 8192;

	/**
	 * connect holds this lock instead of the instance monitor, so close(), which is synchronized
	 * on the instance, can still run while a connect is blocked.
	 */
	private final Object mConnectLock = new Object();
	private final Socket mSocket;
	private SocketAddress mAddress;

	/**
	 * Volatile so the unsynchronized connect, send and receive see a close() made on another
	 * thread.
	 */
	private volatile boolean mClosed = false;

	private int mSoTimeout = 0;
	private int mConnectTimeout = 0;

	public TcpClient(String ip, int port) {
		this(ip, port, DEFAULT_SO_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
	}

	public TcpClient(String ip, int port, int soTimeout) {
		this(ip, port, soTimeout, DEFAULT_CONNECT_TIMEOUT);
	}

	/**
	 * InetSocketAddress tries to resolve the host here and throws IllegalArgumentException for a
	 * port outside 0 to 65535; the socket stays unconnected until connect().
	 */
	public TcpClient(String ip, int port, int soTimeout, int connectTimeout) {
		if (soTimeout < 0) {
			throw new IllegalArgumentException("soTimeout < 0");
		}
		if (connectTimeout < 0) {
			throw new IllegalArgumentException("connectTimeout < 0");
		}

		mAddress = new InetSocketAddress(ip, port);
		mSoTimeout = soTimeout;
		mConnectTimeout = connectTimeout;

		mSocket = new Socket();
	}

	/**
	 * A second call throws because Socket.isConnected stays true once connected, even after close.
	 * The read timeout and receive buffer size are applied before connecting, and a connect
	 * timeout of 0 means no limit.
	 */
	public void connect() throws IOException {
		if (mClosed) {
			throw new SocketException("TcpClient is closed.");
		}

		if (mSocket.isConnected()) {
			throw new SocketException("TcpClient is connected.");
		}

		mSocket.setSoTimeout(mSoTimeout);
		mSocket.setReceiveBufferSize(RECV_BUFFER_SIZE);

		synchronized (mConnectLock) {
			mSocket.connect(mAddress, mConnectTimeout);
		}
	}

	public synchronized void setSoTimeout(int soTimeout) throws SocketException {
		mSocket.setSoTimeout(soTimeout);
		mSoTimeout = soTimeout;
	}

	/**
	 * mClosed is checked too because Socket.isConnected keeps returning true after the socket has
	 * been closed.
	 */
	public synchronized boolean isConnected() {
		return !mClosed && mSocket.isConnected();
	}

	public synchronized boolean isClosed() {
		return mClosed || mSocket.isClosed();
	}

	/**
	 * The flag is set first so concurrent callers fail fast; a failure while closing is only
	 * logged.
	 */
	public synchronized void close() {
		mClosed = true;
		if (!mSocket.isClosed()) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Logger.v(TAG, "", e);
			}
		}
	}

	public synchronized InputStream getInputStream() throws IOException {
		if (mClosed) {
			throw new SocketException("TcpClient is closed.");
		}
		return mSocket.getInputStream();
	}

	public synchronized OutputStream getOutputStream() throws IOException {
		if (mClosed) {
			throw new SocketException("TcpClient is closed.");
		}
		return mSocket.getOutputStream();
	}

	/**
	 * Writes all bytes to the socket stream with no framing added.
	 */
	public void send(byte[] data) throws IOException {
		if (mClosed) {
			throw new SocketException("TcpClient is closed.");
		}
		if (data == null) {
			throw new IllegalArgumentException("data is null");
		}
		mSocket.getOutputStream().write(data);
	}

	public void receive(Action.One<byte[]> callback) throws IOException {
		receive(RECV_BUFFER_SIZE, callback);
	}

	/**
	 * Reads until the peer ends the stream. With blockSize > 0 each read reaches the callback as a
	 * fresh array holding exactly the bytes read, at most blockSize long; with 0 everything is
	 * collected and delivered once at the end. A read that waits longer than soTimeout throws
	 * SocketTimeoutException out of this method.
	 */
	public void receive(final int blockSize, Action.One<byte[]> callback)
			throws IOException {
		if (mClosed) {
			throw new SocketException("Socket is closed.");
		}
		if (blockSize < 0) {
			throw new IllegalArgumentException("blockSize < 0");
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback is null");
		}

		InputStream input = mSocket.getInputStream();
		byte[] buffer = new byte[0 == blockSize ? RECV_BUFFER_SIZE : blockSize];
		byte[] data = null;
		int length = 0;
		int readByte = -1;
		// In collect mode each read grows data by copying: after reads of 3 and 5 bytes, length is
		// 8, the old 3 bytes land at 0..2 and the new 5 at 3..7.
		while ((readByte = input.read(buffer)) != -1) {
			if (0 != blockSize) {
				byte[] cache = new byte[readByte];
				System.arraycopy(buffer, 0, cache, 0, readByte);
				callback.invoke(cache);
			} else {
				length += readByte;
				byte[] cache = new byte[length];
				if (data != null) {
					System.arraycopy(data, 0, cache, 0, length - readByte);
				}
				System.arraycopy(buffer, 0, cache, length - readByte, readByte);
				data = cache;
			}
		}

		// If the stream ends before any byte arrives, data is still null and the callback receives
		// null.
		if (0 == blockSize) {
			callback.invoke(data);
		}
	}
}
