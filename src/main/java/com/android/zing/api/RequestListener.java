/*
 * Callback contract for one asynchronous request. One method receives the response and four report
 * progress start, steps, error and finish. Another reports a cancelled upload, and each remaining
 * method receives one error object of a specific type, so implementers can handle every failure
 * kind separately.
 */
package com.android.zing.api;

import com.android.zing.ZME_Error;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.HttpException;
import org.json.JSONException;

public interface RequestListener {

	public void onComplete(Object response);

    public void onCancelUpload();

    public int onProgress(int progress);

    public void onProgressError(String message);

    public void onProgressStarted(long totalSize);

    public void onProgressFinished();

	public void onIOException(IOException e);

	public void onFileNotFoundException(FileNotFoundException e);

	public void onMalformedURLException(MalformedURLException e);

	public void onJsonException(JSONException e);

	public void onZmeError(ZME_Error e);

	public void onHttpException(HttpException e);

	public void onNullPointerException(NullPointerException e);
}
