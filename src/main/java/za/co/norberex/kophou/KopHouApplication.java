/*
 * Stores the application context for static use and reads a stored flag to tell a first launch
 * from a later one. On a first launch the manifest installs the bundled packages; on later
 * launches it restores its saved state. The application then becomes the delegate of both the
 * manifest and web service singletons and asks the server for its package list. Packages the
 * manifest hands back are queued and downloaded as one batch, and each finished payload is parsed
 * as a property list and passed back to the manifest.
 */
package za.co.norberex.kophou;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.util.ArrayList;
import java.util.HashMap;

import za.co.norberex.kophou.model.DeckPackage;
import za.co.norberex.kophou.model.Manifest;
import za.co.norberex.kophou.model.ManifestEntry;
import za.co.norberex.kophou.services.ResultsListener;
import za.co.norberex.kophou.services.WebService;

/**
 * Sets up the decks: the bundled ones on the first launch, then a sync with the game server.
 */
public class KopHouApplication extends Application
        implements Manifest.IManifestDelegate, WebService.IWebServiceDelegate {

    private static final String TAG = "KopHouApplication";
    private static final String PREFERENCES = "kophou";
    private static final String PREFERENCE_LAUNCHED = "launched";

    /**
     * Null until onCreate runs, so getAppContext must not be used earlier in the process.
     */
    private static Context context;
    /**
     * Computed once per process, so it stays true for the whole first run even after the stored
     * flag is written.
     */
    public static boolean isFirstLaunch;

    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // A missing flag reads as false, so a fresh install counts as a first launch.
        isFirstLaunch = !preferences.getBoolean(PREFERENCE_LAUNCHED, false);

        Manifest manifest = Manifest.getInstance();
        if (isFirstLaunch) {
            manifest.synchronizeBundledPackages();
            // Written only after the bundled packages are installed; apply updates the preferences
            // at once and saves them to disk in the background.
            preferences.edit().putBoolean(PREFERENCE_LAUNCHED, true).apply();
        } else {
            manifest.restore();
        }

        // Both delegates are set before the request below, so the server's reply and the downloads
        // have a receiver.
        manifest.delegate = this;
        WebService.getInstance().delegate = this;
        synchronizeDecks();
    }

    /**
     * Asks the server for its packages; the manifest decides what to download and delete.
     */
    private void synchronizeDecks() {
        WebService.getInstance().requestDeckPackages(new ResultsListener<HashMap<Integer, DeckPackage>>() {
            @Override
            public void onSuccess(HashMap<Integer, DeckPackage> packages) {
                Manifest.getInstance().synchronizePackages(packages);
            }

            @Override
            public void onFailure(Throwable error) {
                Log.d(TAG, "Deck packages unavailable");
            }
        });
    }

    @Override
    public void manifestQueuePackageDownloads(ArrayList<DeckPackage> packagesToDownload) {
        WebService webService = WebService.getInstance();
        for (DeckPackage deckPackage : packagesToDownload) {
            webService.queueDownloadForPackage(deckPackage);
        }
        // Every package is queued first, and the queue is then processed once rather than once per
        // package.
        webService.processPackageDownloadQueue();
    }

    @Override
    public void manifestDidDeleteEntries(ArrayList<ManifestEntry> entriesToRemove) {
        Log.d(TAG, "Deleted entries: " + entriesToRemove.size());
    }

    @Override
    public void webServiceDidFinishDownload(Object object, byte[] payloadBytes) {
        try {
            // A payload that is not a property list with a dictionary at its root, or that the
            // manifest fails to ingest, ends in the catch; the object here is expected to be the
            // DeckPackage that was queued.
            Manifest.getInstance().ingestPackagePayload((NSDictionary) PropertyListParser.parse(payloadBytes));
        } catch (Exception e) {
            Log.d(TAG, "Unreadable package " + ((DeckPackage) object).name);
        }
    }

    @Override
    public void webServiceDidStartDownload(Object object) {
        Log.d(TAG, "Downloading " + ((DeckPackage) object).name);
    }

    @Override
    public void webServiceDownloadFailed(Object object) {
        Log.d(TAG, "Download failed " + ((DeckPackage) object).name);
    }

    @Override
    public void webServiceDidFinishDownloadingQueuedPackages() {
        Log.d(TAG, "Downloads finished");
    }

    @Override
    public void webServiceDownloadProgressUpdate(Object object, int progressPercentage) {
        Log.d(TAG, "Download progress " + progressPercentage);
    }
}
