/*
 * Stand-in for Android's download service, which never downloads under Robolectric: a shadow of
 * DownloadManager that copies each request's URI into its destination on a background thread.
 * The request is RUNNING with the bytes so far and the total while it copies, then SUCCESSFUL, or
 * FAILED on an HTTP error or no connection. A test may set holdDownloads to keep new downloads
 * RUNNING, for the cancel paths.
 */
package stubs;

import android.app.DownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowCopyingDownloadManager extends ShadowDownloadManager {
    /**
     * Held downloads stay RUNNING with no bytes copied, whereas the real service goes on
     * downloading them.
     */
    public static volatile boolean holdDownloads = false;

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        final ShadowRequest shadow = Shadow.extract(request);
        // Requests go straight to RUNNING here, whereas Android's DownloadManager first lists a
        // new request as PENDING.
        shadow.setStatus(DownloadManager.STATUS_RUNNING);
        if (!holdDownloads) {
            Thread copier = new Thread(() -> copy(shadow), "download-" + id);
            copier.setDaemon(true);
            copier.start();
        }
        return id;
    }

    private static void copy(ShadowRequest request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                request.setStatus(DownloadManager.STATUS_FAILED);
                return;
            }
            request.setTotalSize(connection.getContentLengthLong());
            File destination = new File(request.getDestination().getPath());
            destination.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[8192];
                long soFar = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    soFar += n;
                    request.setBytesSoFar(soFar);
                }
            }
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
    }
}
