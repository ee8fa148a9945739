/*
 * Fetches an operator string from a server path on a background thread and reports it to a
 * callback. A static factory picks the path. doInBackground sends the request and stores the
 * result in the operator field. onPostExecute then reads that field on the UI thread and calls
 * onSuccess or onFailure.
 */
package com.opera.max.util;

import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONObject;

public class OperatorLookupTask extends AsyncTask<Void, Void, Boolean> {

	private String path;
	private OperatorCallback callback;
	private String operator;

	public interface OperatorCallback {
		void onFailure();
		void onSuccess(String operator);
	}

	public static OperatorLookupTask fetchOperator(Context context, OperatorCallback callback) {
		return new OperatorLookupTask(context, "/op", callback);
	}

	public static OperatorLookupTask fetchOperatorDetails(Context context, OperatorCallback callback) {
		return new OperatorLookupTask(context, "/op/details.json", callback);
	}

	public static OperatorLookupTask fetchOperatorWithQuery(Context context, String query, OperatorCallback callback) {
		// A null query gives plain /op. Otherwise the query is appended as given, so "mcc=1"
		// becomes /op?mcc=1.
		String path = (query == null) ? "/op" : String.format(Locale.US, "/op?%s", query);
		return new OperatorLookupTask(context, path, callback);
	}

	private OperatorLookupTask(Context context, String path, OperatorCallback callback) {
		this.path = path;
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... arg) {
		return requestOperator(arg);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}

	/**
	 * Success means the HTTP status was exactly 200 and reading and parsing did not throw. Any
	 * exception resets the code to -1, which reports failure.
	 */
	protected Boolean requestOperator(Void... arg) {
		int responseCode = -1;
		try {
			ApiClient.ServerResponse response = ApiClient.request(path).build().send();
			responseCode = response.getStatusCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String responseBody = IoUtils.readString(response);
				// Only the details path is parsed as JSON. There operator_override wins over
				// operator, and an empty string is stored when neither key is present. Other paths
				// store the raw body.
				if (path.equals("/op/details.json")) {
					JSONObject json = new JSONObject(responseBody);
					if (json.has("operator_override")) {
						operator = json.getString("operator_override");
					} else if (json.has("operator")) {
						operator = json.getString("operator");
					} else {
						operator = "";
					}
				} else {
					operator = responseBody;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseCode = -1;
		}
		return responseCode == HttpURLConnection.HTTP_OK;
	}

	/**
	 * A null callback means the result is dropped.
	 */
	protected void deliverResult(Boolean success) {
		if (callback != null) {
			if (success) {
				callback.onSuccess(operator);
			} else {
				callback.onFailure();
			}
		}
	}
}
