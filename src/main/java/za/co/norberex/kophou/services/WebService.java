package za.co.norberex.kophou.services;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import za.co.norberex.kophou.model.DeckPackage;

/**
 * Handles making and coordinating REST calls. Downloads are channelled via the downloadQueue.
 * Downloads should be queued up first and then the processPackageDownloadQueue method is
 * called to start working through the queue with downloads omitted from the queue as they finish.
 * Failed downloads are retried a limited number of times.
 */
public class WebService  {

    /**
     * A queued package is dropped after this many consecutive failures. The counter is shared by
     * the whole queue.
     */
    final static int MAX_DOWNLOAD_RETRY_ATTEMPTS = 3;

    // shared singular entry point
    private static WebService sInstance = null;

    public static WebService getInstance() {
        if (sInstance == null) {
            sInstance = new WebService();
            sInstance.downloadQueue = new HashMap<String, Object>();
        }
        return sInstance;
    }

    /**
     * Keyed by request path, so queuing the same packageId twice keeps a single entry.
     */
    private HashMap<String,Object> downloadQueue;
    private String downloadingUrl;
    /**
     * Non-null while a download is in flight. processPackageDownloadQueue does nothing while it is
     * set, so only one download runs at a time.
     */
    private Object downloadingObject;
    private int downloadRetryCount;

    public IWebServiceDelegate delegate;

    /**
     * Requests a list of the available packages available for download.
     * @param aListener
     */
    public void requestDeckPackages(final ResultsListener<HashMap<Integer,DeckPackage>> aListener) {
        if (!RestClient.isConnected()) {
            aListener.onFailure(new Throwable());
            return;
        }
        RestClient.get("/deck/manifest", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 200) {
                    try {
                        if (response.has("status") && response.getString("status").equals("ok")) {
                            if (response.has("packages")) {
                                JSONArray packagesArray = response.getJSONArray("packages");
                                HashMap<Integer,DeckPackage> deckPackages = new HashMap<Integer, DeckPackage>();

                                if (packagesArray.length() > 0) {
                                    for (int i=0; i<packagesArray.length(); i++) {

                                        DeckPackage deckPackage = DeckPackage.initWithJSONObject(
                                                packagesArray.getJSONObject(i));

                                        if (deckPackage != null) {
                                            deckPackages.put(deckPackage.deckId,deckPackage);
                                        }
                                    }
                                }
                                aListener.onSuccess(deckPackages);
                            } else {
                                aListener.onFailure(new Throwable());
                            }
                        } else {
                            aListener.onFailure(new Throwable());
                        }
                    } catch (Exception e) {
                        aListener.onFailure(new Throwable());
                    }
                } else {
                    aListener.onFailure(new Throwable());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                aListener.onFailure(new Throwable());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                aListener.onFailure(throwable);
            }
        });
    }

    /**
     * This doesn't immediately start downloading the package, just queues it up. We do this so
     * as to capture at one point any packages that are required (depending on restoration of
     * purchases), then just call processPackageDownloadQueue once all the required packages are
     * known. This will start each download in turn.
     * @param deckPackage
     */
    public void queueDownloadForPackage(DeckPackage deckPackage) {
        // For example, packageId 42 queues "/deck/download/42".
        downloadQueue.put("/deck/download/" + deckPackage.packageId, deckPackage);
    }

    /**
     * Start working through the download queue in turn.
     */
    public void processPackageDownloadQueue() {
        // When offline this returns without notifying anyone. The queue is kept for a later call.
        if (RestClient.isConnected()) {
            if (downloadingObject == null) {

                // This is also how the chain ends after the last download is removed.
                if (downloadQueue.isEmpty()) {
                    if (delegate != null) {
                        delegate.webServiceDidFinishDownloadingQueuedPackages();
                    }
                } else {
                    // get a reference to the particular request
                    downloadingUrl = (String) downloadQueue.keySet().toArray()[0];
                    downloadingObject = downloadQueue.get(downloadingUrl);

                    delegate.webServiceDidStartDownload(downloadingObject);
                    RestClient.download(downloadingUrl, null, new BinaryHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode,
                                              Header[] headers,
                                              byte[] binaryData) {

                            // Only a 200 with a non-empty body removes the entry and resets
                            // the retry count. Any other success response counts as a failed
                            // attempt.
                            if (statusCode != 200 || binaryData.length == 0) {
                                onFailure(statusCode, headers, binaryData, null);
                                return;
                            }
                            if (statusCode == 200) {

                                if (binaryData.length > 0) {

                                    downloadRetryCount = 0;

                                    // remove from queue
                                    downloadQueue.remove(downloadingUrl);

                                    // report back
                                    if (delegate != null) {
                                        delegate.webServiceDidFinishDownload(downloadingObject, binaryData);
                                    }
                                }
                            }
                            // Clearing this before the recursive call lets that call start the
                            // next item.
                            downloadingObject = null;
                            processPackageDownloadQueue();
                        }

                        @Override
                        public void onProgress(int bytesWritten, int totalSize) {
                            // An integer percentage, e.g. 512 of 2048 bytes gives 25.
                            int progressPercentage = (bytesWritten * 100)/totalSize;
                            if (delegate != null) {
                                delegate.webServiceDownloadProgressUpdate(downloadingObject,
                                        progressPercentage);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode,
                                              Header[] headers,
                                              byte[] binaryData,
                                              Throwable exception) {

                            downloadRetryCount++;
                            // After the third consecutive failure the entry is dropped and
                            // reported. Before that it stays queued and is requested again by the
                            // next call.
                            if (downloadRetryCount == MAX_DOWNLOAD_RETRY_ATTEMPTS) {
                                if (delegate != null) {
                                    downloadRetryCount = 0;
                                    delegate.webServiceDownloadFailed(downloadingObject);
                                }
                                // remove from queue
                                downloadQueue.remove(downloadingUrl);
                            }
                            downloadingObject = null;
                            processPackageDownloadQueue();
                        }

                    });
                }
            }
        }
    }

    /**
     * The object passed to these callbacks is the DeckPackage that was queued.
     */
    public interface IWebServiceDelegate {
        public void webServiceDidStartDownload(Object object);
        public void webServiceDidFinishDownload(Object object, byte[] payloadBytes);
        public void webServiceDownloadFailed(Object object);
        public void webServiceDidFinishDownloadingQueuedPackages();
        public void webServiceDownloadProgressUpdate(Object object, int progressPercentage);
    }
}
