/*
 * Sends HTTP GET and POST requests through Apache HttpClient and hands the response body to a
 * RequestCallback, which turns the stream into a result and then receives either that result or an
 * error. Each public method first builds a request: a GET carries form-encoded parameters appended
 * to the URL, and a POST carries a UTF-8 form or string body. The request then runs in one of
 * three ways: on the caller's thread, on a new Thread, or in an AsyncTask whose outcome is
 * delivered in onPostExecute. In the synchronous and Thread paths, parseResult, onResult and
 * onError all run on the thread that performed the request. Every request gets a fresh client, and
 * the stream and entity are released after parsing, with errors from closing ignored.
 */
package com.cs.network;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ConnectionManager {

	/**
	 * A new client per call means no connection pool or cookie store is shared between requests.
	 */
	private static HttpClient getClient() {
		return new DefaultHttpClient();
	}
	
	/**
	 * parseResult runs on whichever thread performs the request, before the stream is closed, so
	 * it must read everything it needs. onCancelled is only called from the AsyncTask path.
	 */
	public interface RequestCallback<T> {
		public T parseResult(InputStream stream);
		public void onResult(T result);
		public void onCancelled();
		public void onError(Throwable exception);
	}

	private static <T> AsyncTask<?, ?, ?> executeRequestTask(final HttpRequestBase request, final RequestCallback<T> callback) {
		AsyncTask<Void, Void, T> task = new AsyncTask<Void, Void, T>() {

			// Keeps the wrapped failure from doInBackground so that onPostExecute, which runs on
			// the UI thread, can report it.
			Throwable executionError;

			@Override
			protected T doInBackground(Void... param) {
				HttpEntity entity = null;
				InputStream inputStream = null;
				try {
					HttpResponse response = getClient().execute(request);
					entity = response.getEntity();
					inputStream = entity.getContent();
					// Returning here still runs the finally block, so the stream is closed only
					// after parseResult has finished with it.
					return callback.parseResult(inputStream);
				} catch (Throwable throwable) {
					// Any Throwable, including one thrown by parseResult, is wrapped in an
					// IOException that keeps the original as its cause.
					final IOException exception = new IOException("Couldn't get result: " + throwable.getMessage());
					exception.initCause(throwable);
					executionError = exception;
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (Exception e) {
					}
					try {
						if (entity != null) {
							// Drains whatever parseResult left unread. Failures here are swallowed
							// so they cannot replace the parsed result or the recorded error.
							entity.consumeContent();
						}
					} catch (IOException e) {
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(T result) {
				if (isCancelled()) {
					callback.onCancelled();
				} else if (result == null) {
					if (executionError == null) {
						executionError = new IOException("Task cancelled");
					}
					callback.onError(executionError);
				} else {
					callback.onResult(result);
				}
			}

		}.execute();

		return task;
	}
	
	/**
	 * Blocks the calling thread and reports through the callback before returning. On failure it
	 * returns null after onError; otherwise it returns the parsed value after onResult. Unlike the
	 * task path, a null from parseResult is passed to onResult here. Only Exception is caught, so
	 * an Error propagates to the caller.
	 */
	private static <T> T executeRequest(final HttpRequestBase request, final RequestCallback<T> callback) {
		HttpEntity entity = null;
		InputStream inputStream = null;
		T result;
		try {
			HttpResponse response = getClient().execute(request);
			entity = response.getEntity();
			inputStream = entity.getContent();
			result = callback.parseResult(inputStream);
		} catch (Exception e) {
			final IOException exception = new IOException("Couldn't get result: " + e.getMessage());
			exception.initCause(e);
			callback.onError(exception);
			return null;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
			}
			try {
				if (entity != null) {
					entity.consumeContent();
				}
			} catch (IOException e) {
			}
		}
		// Runs after the finally block has closed the stream, so the result must not still depend
		// on reading it.
		callback.onResult(result);
		return result;
	}
	
	/**
	 * Callbacks fire on the new background thread, so any UI work they do must be posted to the UI
	 * thread.
	 */
	public static <T> void executePostRequestThread(final String baseUrl, final List<NameValuePair> nameValuePairs, final RequestCallback<T> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				executePostRequest(baseUrl, nameValuePairs, callback);
			}
		}).start();
	}

	public static <T> void executePostRequestThread(final String baseUrl, final String json, final RequestCallback<T> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				executePostRequest(baseUrl, json, callback);
			}
		}).start();
	}
	
	/**
	 * Synchronous: blocks until the response has been parsed.
	 */
	public static <T> T executePostRequest(final String baseUrl, final List<NameValuePair> nameValuePairs, final RequestCallback<T> callback) {
		final HttpPost httpPost = createPostRequest(baseUrl, nameValuePairs);
		return executeRequest(httpPost, callback);
	}
	
	/**
	 * The URL is built inside run, so formatting also happens off the caller's thread.
	 */
	public static <T> void executeGetRequestThread(final String baseUrl, final List<NameValuePair> nameValuePairs, final RequestCallback<T> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String url = formatUrl(baseUrl, nameValuePairs);
				final HttpRequestBase httpGet = new HttpGet(url);
				executeRequest(httpGet, callback);
			}
		}).start();
	}
	
	/**
	 * Null parameters leave the URL exactly as given.
	 */
	public static <T> void executeGetRequestThread(final String baseUrl, final RequestCallback<T> callback) {
		executeGetRequestThread(baseUrl, null, callback);
	}
	
	public static <T> T executePostRequest(final String baseUrl, final String json, final RequestCallback<T> callback) {
		final HttpPost httpPost = createPostRequest(baseUrl, json);
		return executeRequest(httpPost, callback);
	}

	/**
	 * The request is built on the caller's thread; only execution and parsing run in the
	 * background. The returned task can be cancelled, which leads to onCancelled.
	 */
	public static <T> AsyncTask<?, ?, ?> executePostRequestTask(final String baseUrl, final List<NameValuePair> nameValuePairs, final RequestCallback<T> callback) {
		final HttpPost httpPost = createPostRequest(baseUrl, nameValuePairs);
		return executeRequestTask(httpPost, callback);
	}
	
	public static <T> AsyncTask<?, ?, ?> executePostRequestTask(final String baseUrl, final String json, final RequestCallback<T> callback) {
		final HttpPost httpPost = createPostRequest(baseUrl, json);
		return executeRequestTask(httpPost, callback);
	}
	
	public static <T> T executeGetRequest(final String baseUrl, final List<NameValuePair> nameValuePairs, final RequestCallback<T> callback) {
		final String url = formatUrl(baseUrl, nameValuePairs);
		final HttpRequestBase httpGet = new HttpGet(url);
		return executeRequest(httpGet, callback);
	}

	private static HttpPost createPostRequest(final String baseUrl,
			final List<NameValuePair> nameValuePairs) {
		final HttpPost httpPost = new HttpPost(baseUrl);
		try {
			// If the entity constructor throws, the exception is only printed and the request goes
			// out without a body.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return httpPost;
	}
	
	private static HttpPost createPostRequest(final String baseUrl, final String json) {
		final HttpPost httpPost = new HttpPost(baseUrl);
		try {
			httpPost.setEntity(new StringEntity(json, "UTF-8"));
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		return httpPost;
	}

	public static <T> T executeGetRequest(String baseUrl, RequestCallback<T> callback) {
		return executeGetRequest(baseUrl, null, callback);
	}
	
	public static <T> AsyncTask<?, ?, ?> executeGetRequestTask(String baseUrl, List<NameValuePair> nameValuePairs, RequestCallback<T> callback) {
		final String url = formatUrl(baseUrl, nameValuePairs);
		final HttpRequestBase httpGet = new HttpGet(url);
		return executeRequestTask(httpGet, callback);
	}
	
	public static <T> AsyncTask<?, ?, ?> executeGetRequestTask(String baseUrl, RequestCallback<T> callback) {
		return executeGetRequestTask(baseUrl, null, callback);
	}

	private static String formatUrl(final String baseUrl, final List<NameValuePair> nameValuePairs) {
		String url = baseUrl;
		if (nameValuePairs != null && !nameValuePairs.isEmpty()) {
			StringBuilder urlBuilder = new StringBuilder(baseUrl);
			if (!baseUrl.endsWith("?")) {
				urlBuilder.append("?");
			}
			urlBuilder.append(URLEncodedUtils.format(nameValuePairs, "utf-8"));
			url = urlBuilder.toString();
		}
		return url;
	}
}
