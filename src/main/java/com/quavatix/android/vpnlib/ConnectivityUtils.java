/*
 * Network helpers for the VPN liveness test. checkUrlContains fetches a URL on a one-off worker
 * thread and reports, within a timeout, whether the start of the body holds a string.
 * isDataConnected reports whether the active network is connected.
 */
package com.quavatix.android.vpnlib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ConnectivityUtils {

	/**
	 * Returns false on a null url or searchString, a non-200 response, any exception, or a wait
	 * longer than timeoutMs. The same timeoutMs also bounds the connect and each read inside the
	 * worker.
	 */
	public static boolean checkUrlContains (final String url, final String searchString, final int lengthToSearch, final int timeoutMs) {
		boolean result = false;
		if (url != null & searchString != null) {

			Callable<Boolean> callable = new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					
					boolean success = false;
					HttpURLConnection urlConnection = null;
					try {
						URL _url = new URL(url);
						urlConnection = (HttpURLConnection) _url.openConnection();
						urlConnection.setConnectTimeout(timeoutMs);
						urlConnection.setReadTimeout(timeoutMs);
						urlConnection.setRequestProperty("Connection", "close");
						urlConnection.connect();
						if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

							// One read fills at most lengthToSearch chars, and only those are
							// searched; slots it leaves unfilled stay as the zero char.
							InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
							char[] buf = new char[lengthToSearch];
							in.read(buf);
							String content = new String(buf);
							if (content.contains(searchString))  {
								success = true;
							}
							in.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}
					return success;
				}
			};

			// A fresh single-thread executor is made per call, so each check runs on its own
			// thread.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			Future<Boolean> future = executor.submit(callable);

			try {
				// On timeout the result is false. shutdown does not interrupt the task; the worker
				// ends when its connection's own timeouts run out.
				result = future.get(timeoutMs, TimeUnit.MILLISECONDS);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				result = false;
			}
			finally {
				// Shutdown to leave no floating thread
				executor.shutdown();
			}
		}
		return result;
	}

	public static boolean isDataConnected(Context context) {
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		
		// Returns false when there is no active network.
		if (activeNetwork != null) {
			connected = activeNetwork.isConnected();
		}
		return connected;
	}
}
