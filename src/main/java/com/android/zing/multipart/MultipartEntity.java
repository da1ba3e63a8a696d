/*
 * Streams a multipart/form-data request body: the two leading byte arrays, then the file in
 * chunks, then the closing bytes, reporting progress to an optional listener that can cancel the
 * upload. getContentLength adds up the same four parts that writeTo sends. getContentType
 * advertises the shared BOUNDARY, which must match the separators inside the supplied byte arrays.
 * The entity is not repeatable, has no InputStream form, and writeTo closes the stream it is
 * given.
 */
package com.android.zing.multipart;

import android.util.Log;

import com.android.zing.api.ZME_ASyncGraphAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * multipart entity that uploads a file and reports progress to a listener
 */
public class MultipartEntity implements HttpEntity {
    private static final String TAG = "ZME_ASyncGraphAPI";
    File file;
    byte[] postDataBytes;
    byte[] headerDataBytes;
    byte[] endDataBytes;
    /**
     * The constructor always overwrites this default. The value should be positive, because each
     * chunk is the smaller of this size and the bytes still available.
     */
    int _bufferSize = BUFFER_SIZE_DEFAULT;

    public ZME_ASyncGraphAPI.RequestListener getListener() {
        return listener;
    }

    public void setListener(ZME_ASyncGraphAPI.RequestListener listener) {
        this.listener = listener;
    }

    /**
     * May be null, in which case the upload runs without progress reports or cancellation.
     */
    private ZME_ASyncGraphAPI.RequestListener listener;
    /**
     * BOUNDARY is public, static and mutable, and it is read each time getContentType is called.
     */
    public static String BOUNDARY = "ZiNgMeGr@pApI";
    public static int BUFFER_SIZE_DEFAULT = 4096;

    public MultipartEntity(File file, byte[] headerDataBytes,
                           byte[] postDataBytes, byte[] endDataBytes, int bufferSize) {

        this.file = file;
        this.headerDataBytes = headerDataBytes;
        this.postDataBytes = postDataBytes;
        this.endDataBytes = endDataBytes;
        this._bufferSize = bufferSize;
    }

    @Override
    public long getContentLength() {
        // This total must equal what writeTo sends. file.length() is read at call time, so the
        // file must not change before the write.
        return postDataBytes.length + headerDataBytes.length
                + file.length() + endDataBytes.length;
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type",
                "multipart/form-data; boundary=" + MultipartEntity.BOUNDARY);
    }

    @Override
    public void consumeContent() throws IOException,
            UnsupportedOperationException {
        // isStreaming always returns false, so this never throws and there is nothing to consume.
        if (isStreaming()) {
            throw new UnsupportedOperationException(
                    "Streaming entity does not implement #consumeContent()");
        }
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        return null;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        Log.d(TAG, ">>>> MultipartEntity :: writeTo");
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(this.file);
            // The bytes are written in the order post data, then header data, which is not the
            // order of the constructor's arguments.
            outstream.write(this.postDataBytes);
            outstream.write(this.headerDataBytes);

            int bytesAvailable = 0;
            // An empty file gives 0 here. The loop then never runs, so onProgressStarted(0) is
            // followed directly by the end bytes and onProgressFinished.
            int rawSize = (int) file.length();
            int percent = 0;
            int percentUp = 0;
            int completeSize = 0;
            int completeSizeNextPercentStep = 0;
            // the listener returns 1 from onProgress to cancel the upload
            int abortUpload = 0;

            if (this.listener != null) {
                try {
                    this.listener.onProgressStarted(rawSize);
                } catch (Exception e) {
                }
            }

            // available() decides when the file is exhausted. Each pass writes one chunk and then
            // checks the progress threshold.
            while ((bytesAvailable = fileInputStream.available()) > 0) {

                // Cancellation takes effect at the start of the next pass. The end bytes are not
                // written, onProgressFinished is skipped, and the finally block still closes both
                // streams.
                if (abortUpload == 1) {
                    if (this.listener != null) {
                        this.listener.onCancelUpload();
                    }
                    return;
                }

                int bufferSize = Math.min(bytesAvailable, this._bufferSize);
                byte[] buffer = new byte[bufferSize];

                // read file and write it into form...
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                outstream.write(buffer);
                outstream.flush();

                completeSize += bytesRead;
                // percent is the total share sent so far, and percentUp is the share sent since
                // the last report. For example, with 1,000,000 bytes and 4096-byte chunks, the
                // first two chunks give percentUp 0, and the third (12288 bytes) gives 1, so the
                // listener is called with percent 1.
                percent = completeSize * 100 / rawSize;
                percentUp = (completeSize - completeSizeNextPercentStep) * 100
                        / rawSize;
                // The percent == 100 check makes sure the last chunk is always reported, even when
                // it adds less than a full percent.
                if (percent == 100 || percentUp >= 1) {
                    // update processbar
                    if (this.listener != null) {
                        // Unlike the start and finish callbacks, an exception from onProgress is
                        // not swallowed here; it goes to the outer catch, which calls
                        // onProgressError.
                        abortUpload = this.listener.onProgress(percent);
                    }
                    completeSizeNextPercentStep = completeSize;
                }

                Log.d(TAG, "UploadThread - bytesAvailable: " + bytesAvailable);

            } // end for while

            outstream.write(this.endDataBytes);
            outstream.flush();

            if (this.listener != null) {
                try {
                    this.listener.onProgressFinished();
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
            // Failures are passed to onProgressError and rethrown, so the request fails too.
            if (this.listener != null) {
                Log.d(TAG, "<<<< MultipartEntity :: UploadThread - Multipart error");
                // Listener errors thrown from start and finish are ignored. Any other failure
                // reaches onProgressError and is then rethrown, so the HTTP request fails as well.
                this.listener.onProgressError(e.getMessage());
            }
            throw e;

        } finally {
            // Both streams are closed in every case, including cancellation and error.
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            // This closes the caller's output stream too, so nothing can be written after the
            // body.
            if (outstream != null) {
                outstream.close();
            }
        }
        Log.d(TAG, "<<<< MultipartEntity :: writeTo");
    }

}
