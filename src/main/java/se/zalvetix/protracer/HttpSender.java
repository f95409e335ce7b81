/*
 * Runs HTTP GET and POST requests off the calling thread and reports each outcome to ZalvetixLib
 * callbacks, keyed by the caller's request id. Each call creates a new DefaultHttpClient inside an
 * AsyncTask on the shared thread-pool executor. The caller returns right away, and requests can
 * run in parallel. Arguments travel through the task's Object varargs and are cast back by
 * position, so the order in executeOnExecutor must match the indices read in doInBackground.
 * Status 400 and above, and each caught exception, go to the failed callback with code 2. Any
 * other response sends the full body to the ok callback.
 */
package se.zalvetix.protracer;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpSender
{
  /**
   * timeout is in seconds and applies to both connecting and reading. Only the first numHeaders
   * entries of each header array are sent.
   */
  public void httpGet(final String url,
                      final String[] headerFields, final String[] headerValues,
                      final int numHeaders, 
                      final float timeout,
                      final int requestId) {
    AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {  
      protected Void doInBackground(Object... data) {
        // A new client is made for each request and shut down in the finally block, so no
        // connections are shared between requests.
        HttpClient lClient = new DefaultHttpClient();
        
        String url = (String) data[0];
        String[] headerFields = (String[]) data[1];
        String[] headerValues = (String[]) data[2];
        // Autoboxed arguments are unboxed here. A wrong order in executeOnExecutor would throw
        // ClassCastException on the worker thread.
        int numHeaders =  (Integer) data[3];
        float timeout =  (Float) data[4];
        int requestId =  (Integer) data[5];
    
        try {
            HttpResponse lResponse;

            URI uri = new URI(url);
            HttpParams params = lClient.getParams();
            // Seconds are converted to milliseconds by truncation, e.g. 2.5 becomes 2500 and
            // 0.0004 becomes 0.
            HttpConnectionParams.setSoTimeout(params, (int)(1000*timeout));
            HttpConnectionParams.setConnectionTimeout(params, (int)(1000*timeout));

            HttpGet request = new HttpGet(uri);

            // Both arrays must hold at least numHeaders entries. setHeader replaces any earlier
            // header with the same name, so a later duplicate wins.
            for (int i = 0; i < numHeaders; ++i) {
              request.setHeader(headerFields[i], headerValues[i]);
            }

            lResponse = lClient.execute(request);
            // The body is read before the status check, and a response with no entity yields an
            // empty string.
            String result= lResponse.getEntity() == null ? "" : EntityUtils.toString(lResponse.getEntity());
            if (lResponse.getStatusLine().getStatusCode() >= 400) {
              // The status line is sent as the message, e.g. "HTTP/1.1 404 Not Found".
              ZalvetixLib.httpGetFailedCallback(requestId, 2, lResponse.getStatusLine().toString());
            } else {
              ZalvetixLib.httpGetOkCallback(requestId, result);
            }
        }

        catch (URISyntaxException ex) {
          // Malformed URLs end here, before any connection is attempted.
          Log.e("Zalvetix", "Illegal HTTP request: " + url);
          ZalvetixLib.httpGetFailedCallback(requestId,
                                          2,
                                          ex.getMessage() == null ? "URISyntaxException" : ex.getMessage());
        }

        catch (ClientProtocolException ex) {
          Log.e("Zalvetix", "ClientProtocolException in HTTP Client execution! (req id:" + requestId + ")");
          Log.e("Zalvetix", "GET: " + url);
          ZalvetixLib.httpGetFailedCallback(requestId,
                                          2,
                                          ex.getMessage() == null ? "ClientProtocolException" : ex.getMessage());
        }

        catch (IOException ex) {
          Log.e("Zalvetix", "IOException in HTTP Client execution! (req id:" + requestId + ")");
          ZalvetixLib.httpGetFailedCallback(requestId,
                                          2,
                                          ex.getMessage() == null ? "IOException" : ex.getMessage());
        }
        
        catch (IllegalStateException ex) {
          Log.e("Zalvetix", "IllegalStateException in HTTP Client execution! (req id:" + requestId + ")");
          ZalvetixLib.httpGetFailedCallback(requestId,
                                          2,
                                          ex.getMessage() == null ? "IllegalStateException" : ex.getMessage());
        }

        finally {
          // Runs on success and on every caught exception, releasing the client's connections.
          lClient.getConnectionManager().shutdown();
        }

        return null;
      }
    }
    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
                       url, 
                       headerFields,
                       headerValues,
                       numHeaders, 
                       timeout, 
                       requestId);
  }
  
  /**
   * Works like httpGet, but also sends body as a form-encoded entity.
   */
  public void httpPost(final String url, 
                       final String body,
                       final String[] headerFields, final String[] headerValues,
                       final int numHeaders,
                       final float timeout,
                       final int requestId) {
    
    AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {  
      protected Void doInBackground(Object... data) {
        HttpClient lClient = new DefaultHttpClient();

        String url = (String) data[0];
        String body = (String) data[1];
        
        String[] headerFields = (String[]) data[2];
        String[] headerValues = (String[]) data[3];
        int numHeaders = (Integer) data[4];
        float timeout =  (Float) data[5];
        int requestId =  (Integer) data[6];
        
        try {
            HttpParams params = lClient.getParams();
            HttpConnectionParams.setSoTimeout(params, (int)(1000*timeout));
            HttpConnectionParams.setConnectionTimeout(params, (int)(1000*timeout));

            // The HttpPost string constructor throws IllegalArgumentException for a malformed URL,
            // which the last catch block handles.
            HttpPost request = new HttpPost(url);

            for (int i = 0; i < numHeaders; ++i) {
              request.setHeader(headerFields[i], headerValues[i]);
            }

            // Set after the caller's headers, so it replaces any Content-Type the caller supplied.
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");  
            // The body is encoded as US-ASCII, so it is expected to be already form-encoded.
            StringEntity entity=new StringEntity(body, "US-ASCII");
            request.setEntity(entity);
            HttpResponse lResponse = lClient.execute(request);
            String result= lResponse.getEntity() == null ? "" : EntityUtils.toString(lResponse.getEntity());
            if (lResponse.getStatusLine().getStatusCode() >= 400) {
              ZalvetixLib.httpPostFailedCallback(requestId, 2, lResponse.getStatusLine().toString());
            } else {
              ZalvetixLib.httpPostOkCallback(requestId, result);
            }
        }

        catch (ClientProtocolException ex) {
          Log.e("Zalvetix", "ClientProtocolException in HTTP Client execution! (req id:" + requestId + ")");
          Log.e("Zalvetix", "POST: " + url);
          ZalvetixLib.httpPostFailedCallback(requestId,
                                           2,
                                           ex.getMessage() == null ? "ClientProtocolException" : ex.getMessage());
        }

        catch (IOException ex) {
          Log.e("Zalvetix", "IOException in HTTP Client execution! (req id:" + requestId + ")");
          ZalvetixLib.httpPostFailedCallback(requestId,
                                           2,
                                           ex.getMessage() == null ? "IOException" : ex.getMessage());
        }
        
        catch (IllegalStateException ex) {
          Log.e("Zalvetix", "IllegalStateException in HTTP Client execution! (req id:" + requestId + ")");
          ZalvetixLib.httpPostFailedCallback(requestId,
                                           2,
                                           ex.getMessage() == null ? "IllegalStateException" : ex.getMessage());
        }

        catch (IllegalArgumentException ex) {
          Log.e("Zalvetix", "Illegal HTTP request: " + url);
          ZalvetixLib.httpPostFailedCallback(requestId,
                                           2,
                                           ex.getMessage() == null ? "IllegalArgumentException" : ex.getMessage());
        }

        finally {
          // Shuts down the client's connections whatever the outcome, as in httpGet.
          lClient.getConnectionManager().shutdown();
        }
        
        return null;
      }
    }
    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                       url, 
                       body, 
                       headerFields,
                       headerValues,
                       numHeaders, 
                       timeout, 
                       requestId);
  }
  
}
