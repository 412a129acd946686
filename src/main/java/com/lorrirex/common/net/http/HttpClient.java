/*
 * Sends one HTTP request per call over HttpURLConnection to a URL fixed at construction and
 * returns the whole response body. Every public method funnels into the byte-array send, which
 * opens a connection, writes the body for POST, rejects any status but 200 and reads the body into
 * memory. The String and name-value overloads only encode the request and decode the reply with a
 * charset. send(DataParam) wraps this with the builder and parser taken from DataManager.
 */
package com.lorrirex.common.net.http;

import com.lorrirex.common.data.DataBuilder;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.data.DataParam;
import com.lorrirex.common.data.DataParser;
import com.lorrirex.common.data.DataResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Http请求类
 */
public class HttpClient {

	/**
	 * The defaults are 20000 ms, i.e. 20 seconds, for reading and for connecting.
	 */
	private static final int DEFAULT_READ_TIMEOUT = 20000;
	private static final int DEFAULT_CONNECT_TIMEOUT = 20000;

	private static String DEFAULT_CHARSET = "UTF-8";

	private DataBuilder mDataBuilder;
	private DataParser mDataParser;

	/**
	 * Both timeouts are in milliseconds, and 0, which the constructors accept, makes
	 * HttpURLConnection wait without limit.
	 */
	private int mReadTimeout = 0;
	private int mConnectTimeout = 0;
	private URL mUrl;

	public HttpClient(String url) {
		this(url, DEFAULT_READ_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
	}

	public HttpClient(String url, int readTimeout) {
		this(url, readTimeout, DEFAULT_CONNECT_TIMEOUT);
	}

	/**
	 * Negative timeouts and malformed URLs throw IllegalArgumentException, so a constructed client
	 * always holds a parsed URL. The builder and parser are fetched once here and reused by every
	 * send(DataParam) call.
	 */
	public HttpClient(String url, int readTimeout, int connectTimeout) {
		if (readTimeout < 0) {
			throw new IllegalArgumentException("readTimeout < 0");
		}
		if (connectTimeout < 0) {
			throw new IllegalArgumentException("connectTimeout < 0");
		}

		try {
			mUrl = new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("url is invalid: " + url, e);
		}

		mReadTimeout = readTimeout;
		mConnectTimeout = connectTimeout;

		mDataBuilder = DataManager.getInstance().getDataBuilder();
		mDataParser = DataManager.getInstance().getDataParser();
	}

	public byte[] doGet() throws IOException {
		return send(null, false, null);
	}

	public byte[] doGet(Map<String, String> headers) throws IOException {
		return send(null, false, headers);
	}

	/**
	 * This is a GET with the reply decoded as UTF-8; the null body is ignored because a GET never
	 * writes one.
	 */
	public String doGetOf() throws IOException {
		return send((String) null, DEFAULT_CHARSET, false, null);
	}

	public String doGetOf(String charset) throws IOException {
		return send((String) null, charset, false, null);
	}

	public String doGetOf(String charset, Map<String, String> headers)
			throws IOException {
		return send((String) null, charset, false, headers);
	}

	public byte[] doPost(byte[] data) throws IOException {
		return send(data, true, null);
	}

	public byte[] doPost(byte[] data, Map<String, String> headers)
			throws IOException {
		return send(data, true, headers);
	}

	public String doPost(String data) throws IOException {
		return send(data, DEFAULT_CHARSET, true, null);
	}

	public String doPost(String data, String charset) throws IOException {
		return send(data, charset, true, null);
	}

	public String doPost(String data, String charset, Map<String, String> headers)
			throws IOException {
		return send(data, charset, true, headers);
	}

	/**
	 * Posts the pairs as a form-encoded body such as a=1&b=2.
	 */
	public String doPost(List<NameValuePair> paramsList) throws IOException {
		return send(paramsList, DEFAULT_CHARSET, true, null);
	}

	public String doPost(List<NameValuePair> paramsList, String charset)
			throws IOException {
		return send(paramsList, charset, true, null);
	}

	public String doPost(List<NameValuePair> paramsList, String charset,
			Map<String, String> headers) throws IOException {
		return send(paramsList, charset, true, headers);
	}

	/**
	 * Serializes the parameter with the DataManager builder, posts it as UTF-8 without extra
	 * headers and parses the UTF-8 reply into a DataResult. IOExceptions, including those for
	 * non-200 statuses, pass straight through.
	 */
	public DataResult send(DataParam data) throws IOException {
		String value = send(mDataBuilder.build(data), DEFAULT_CHARSET,
				true, null);
		return mDataParser.parseToDataResult(value);
	}

	/**
	 * Configures the connection without connecting it: caching is off, and post switches to POST
	 * with output enabled, otherwise the default GET is kept. Each header goes through
	 * setRequestProperty, replacing any value the connection already holds for that key; a null or
	 * empty map adds nothing.
	 */
	private HttpURLConnection getHttpURLConnection(boolean post,
			Map<String, String> headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
		conn.setDoInput(true);
		conn.setConnectTimeout(mConnectTimeout);
		conn.setReadTimeout(mReadTimeout);
		conn.setUseCaches(false);
		if (post) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
		}
		if (headers != null && !headers.isEmpty()) {
			for (Map.Entry<String, String> item : headers.entrySet()) {
				conn.setRequestProperty(item.getKey(), item.getValue());
			}
		}
		return conn;
	}

	private byte[] send(byte[] data, boolean post, Map<String, String> headers)
			throws IOException {

		HttpURLConnection conn = null;
		ByteArrayOutputStream output = null;

		try {

			// The connection is opened before the body is written, and a body goes out only for
			// POST with non-null data, so a POST with null data sends no body.
			conn = getHttpURLConnection(post, headers);
			conn.connect();

			if (post && data != null) {
				OutputStream outstream = conn.getOutputStream();
				outstream.write(data);
				outstream.flush();
				outstream.close();
			}

			// Only 200 counts as success. Any other code, including 201 or 204, becomes an
			// HttpResponseException carrying the server's code and message, and the body is not
			// read.
			final int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new HttpResponseException(conn.getResponseCode(),
						conn.getResponseMessage());
			}

			// Reads in 4096-byte chunks until end of stream, so the whole body is held in memory;
			// an empty body yields a zero-length array.
			output = new ByteArrayOutputStream();
			final InputStream input = conn.getInputStream();
			byte[] buffer = new byte[4096];
			int readByte = -1;
			while ((readByte = input.read(buffer)) != -1) {
				output.write(buffer, 0, readByte);
			}
			return output.toByteArray();
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The POST body is encoded and the reply decoded with the same charset; for GET the data is
	 * ignored. An unknown charset name raises UnsupportedEncodingException, which is an
	 * IOException.
	 */
	private String send(String data, String charset, boolean post,
			Map<String, String> headers) throws IOException {
		byte[] buffer = null;
		if (post && data != null) {
			buffer = data.getBytes(charset);
		}
		return new String(send(buffer, post, headers), charset);
	}

	/**
	 * URLEncodedUtils percent-encodes names and values as ISO-8859-1 bytes whatever the charset
	 * argument is; that argument only turns the resulting ASCII text into bytes and decodes the
	 * reply.
	 */
	private String send(List<NameValuePair> paramsList, String charset,
			boolean post, Map<String, String> headers) throws IOException {
		byte[] buffer = null;
		if (post && paramsList != null) {
			buffer = URLEncodedUtils.format(paramsList, "ISO-8859-1")
					.getBytes(charset);
		}
		return new String(send(buffer, post, headers), charset);
	}
}
