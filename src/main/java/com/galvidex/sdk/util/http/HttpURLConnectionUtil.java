/*
 * Performs blocking HTTP GET and form-encoded POST requests with HttpURLConnection and returns the
 * response body as text. doGet and the private doPost follow the same steps: open the connection,
 * set the timeouts, check for status 200, read the body line by line, then close the reader,
 * streams and connection in finally. The package-level doPost turns a parameter map into a form
 * string with encodeUrl before delegating, and doPostSync runs that on a new thread and hands the
 * result to an IAction1 callback.
 */
package com.galvidex.sdk.util.http;

import com.galvidex.sdk.util.action.IAction1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpURLConnectionUtil {
	/**
	 * Connect and read timeouts, in milliseconds, applied to every connection.
	 */
	private static final int CONNECT_TIME_OUT = 15000;
	private static final int READ_TIME_OUT = 10000;
	private static final int CONNECT_REQUEST_TIME_OUT = 3000;
	private static final int SOCKET_TIME_OUT = 6000;

	/**
	 * 同步GET请求，失败或非200时返回null
	 */
	public static String doGet(String getUrl) {
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		InputStream in = null;
		// Stays null on a malformed URL, an I/O error or any status other than 200, so callers
		// must check for null.
		String resultData = null;
		try {
			URL url = new URL(getUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(CONNECT_TIME_OUT);
			conn.setReadTimeout(READ_TIME_OUT);
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = conn.getInputStream();
				reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				StringBuffer buffer = new StringBuffer();
				String str = null;
				while ((str = reader.readLine()) != null) {
					// Every line, the last one included, gets "\r\n" appended, so line endings are
					// normalized; for example, a body of "a\nb" returns "a\r\nb\r\n".
					buffer.append(str).append("\r\n");
				}
				resultData = buffer.toString();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return resultData;
	}

	/**
	 * 在新线程中发送POST请求，结果通过callback返回
	 */
	public static void doPostSync(
			final String httpUrl,
			final Map<String, String> params,
			final IAction1 callback) {
		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					String result = null;
					try {
						// A failed request normally yields null here, because the inner doPost
						// catches its own IOExceptions.
						result = doPost(httpUrl, params);
					} catch (IOException e) {
						e.printStackTrace();
						result = "";
					}
					if (callback != null) {
						// The callback runs on this worker thread, not on the thread that called
						// doPostSync.
						callback.action(result);
					}
				}
			}).start();
		} catch (Exception e) {
			throw e;
		}
	}

	static String doPost(String httpUrl, Map<String, String> params) throws IOException {
		// 构建请求参数
		StringBuffer sbParams = new StringBuffer();
		if (params != null && !params.isEmpty()) {
			// pos counts entries so that "&" goes between pairs but not after the last one; for
			// example, {a=1, b="x y"} gives "a=1&b=x%20y", in the map's iteration order, and keys
			// are not encoded.
			int pos = 0;
			int size = params.size();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				sbParams.append(entry.getKey()).append("=").append(encodeUrl(entry.getValue()));
				if (pos < size - 1) {
					sbParams.append("&");
				}
				pos++;
			}
		}

		return doPost(httpUrl, sbParams.toString(), "UTF-8");
	}

	public static String encodeUrl(String param) {
		String result = param;
		try {
			// URLEncoder uses form encoding, so "+" for a space and an unencoded "*" are rewritten
			// as %20 and %2A; for example, "a b*" becomes "a%20b%2A". If encoding fails, the raw
			// value is returned.
			result = URLEncoder.encode(param, "UTF-8")
					.replace("+", "%20")
					.replace("*", "%2A");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static String doPost(String httpUrl, String param, String charset) throws IOException {
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		OutputStream out = null;
		InputStream in = null;
		String resultData = null;
		try {
			URL url = new URL(httpUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONNECT_TIME_OUT);
			conn.setReadTimeout(READ_TIME_OUT);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Authorization",
                    "Bearer YOUR_API_TOKEN");
			out = conn.getOutputStream();
			// The body must be written before getResponseCode, because asking for the response
			// code sends the request and the output stream can no longer be used; getBytes uses
			// the platform default charset, while charset only governs how the response is
			// decoded.
			out.write(param.getBytes());
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = conn.getInputStream();
				reader = new BufferedReader(new InputStreamReader(in, charset));
				StringBuffer buffer = new StringBuffer();
				String str = null;
				while ((str = reader.readLine()) != null) {
					buffer.append(str).append("\r\n");
				}
				resultData = buffer.toString();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return resultData;
	}

}
