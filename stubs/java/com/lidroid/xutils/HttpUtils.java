// Stand-in for xUtils 2's HttpUtils: written from this app's calls; HttpURLConnection on background threads, callbacks on the main looper.
package com.lidroid.xutils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

public class HttpUtils {

	private static final int TIMEOUT = 15000;
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "HttpUtils");
			t.setDaemon(true);
			return t;
		}
	});

	public void send(HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, null, callBack);
	}

	/**
	 * Returns nothing and never calls onStart, unlike xUtils, whose send hands back an HttpHandler
	 * for cancelling and calls onStart before the request begins.
	 */
	public void send(final HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String query = params == null ? "" : params.queryToString();
					String body = params == null ? "" : params.bodyToString();
					if (method == HttpMethod.GET && body.length() > 0) {
						query = query.length() > 0 ? query + "&" + body : body;
					}
					// Every GET goes to the network here; xUtils by default answers a repeated GET
					// from a short-lived response cache.
					HttpURLConnection conn = open(query.length() == 0 ? url
							: url + (url.indexOf('?') < 0 ? "?" : "&") + query);
					conn.setRequestMethod(method.name());
					if (method == HttpMethod.POST) {
						byte[] data = body.getBytes("UTF-8");
						conn.setDoOutput(true);
						conn.setFixedLengthStreamingMode(data.length);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = conn.getOutputStream();
						for (int off = 0; off < data.length; off += 8192) {
							int n = Math.min(8192, data.length - off);
							out.write(data, off, n);
							loading(callBack, data.length, off + n, true);
						}
						out.close();
					}
					int code = conn.getResponseCode();
					if (code / 100 != 2) {
						failure(callBack, new HttpException(code + " " + conn.getResponseMessage()), conn.getResponseMessage());
						conn.disconnect();
						return;
					}
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					copy(conn.getInputStream(), buf, null, -1);
					String text = new String(buf.toByteArray(), charset(conn.getContentType()));
					conn.disconnect();
					success(callBack, new ResponseInfo<String>(text));
				} catch (Exception e) {
					failure(callBack, new HttpException(e), e.getMessage());
				}
			}
		});
	}

	/**
	 * Like send, this returns no HttpHandler and never calls onStart, unlike xUtils's download.
	 */
	public void download(final String url, final String target, final boolean autoResume,
			final RequestCallBack<File> callBack) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					File file = new File(target);
					if (file.getParentFile() != null) {
						file.getParentFile().mkdirs();
					}
					long have = autoResume && file.exists() ? file.length() : 0;
					HttpURLConnection conn = open(url);
					if (have > 0) {
						conn.setRequestProperty("Range", "bytes=" + have + "-");
					}
					int code = conn.getResponseCode();
					if (code / 100 != 2) {
						failure(callBack, new HttpException(code + " " + conn.getResponseMessage()), conn.getResponseMessage());
						conn.disconnect();
						return;
					}
					boolean append = have > 0 && code == HttpURLConnection.HTTP_PARTIAL;
					long len = conn.getContentLength();
					OutputStream out = new FileOutputStream(file, append);
					copy(conn.getInputStream(), out, callBack, len < 0 ? -1 : len + (append ? have : 0));
					out.close();
					conn.disconnect();
					success(callBack, new ResponseInfo<File>(file));
				} catch (Exception e) {
					failure(callBack, new HttpException(e), e.getMessage());
				}
			}
		});
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static void copy(InputStream in, OutputStream out, RequestCallBack<?> callBack, long total)
			throws IOException {
		byte[] b = new byte[8192];
		long done = 0;
		int n;
		try {
			while ((n = in.read(b)) > 0) {
				out.write(b, 0, n);
				done += n;
				if (callBack != null) {
					loading(callBack, total, done, false);
				}
			}
		} finally {
			in.close();
		}
	}

	private static Charset charset(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					try {
						return Charset.forName(part.substring(8).replace("\"", ""));
					} catch (RuntimeException e) {
						break;
					}
				}
			}
		}
		return Charset.forName("UTF-8");
	}

	private static void loading(final RequestCallBack<?> cb, final long total, final long current,
			final boolean uploading) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				cb.onLoading(total, current, uploading);
			}
		});
	}

	private static <T> void success(final RequestCallBack<T> cb, final ResponseInfo<T> info) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				cb.onSuccess(info);
			}
		});
	}

	private static void failure(final RequestCallBack<?> cb, final HttpException e, final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				cb.onFailure(e, msg);
			}
		});
	}
}
