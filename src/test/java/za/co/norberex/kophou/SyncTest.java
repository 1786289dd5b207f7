/*
 * Robolectric tests that start the app against a local GameServer and check three things: that a
 * start syncs the deck list, that a download failing three times is dropped, and that a restore
 * moves a purchase into the standard decks. The server is started once for the whole class and
 * left running. After each test, resetSingletons clears the Manifest, WebService and ShopService
 * instances, so every test rebuilds them from the app's start. Each test calls launch before it
 * waits, because synced and waitFor only idle the main looper until a condition holds, and fail
 * after 15 seconds.
 */
package za.co.norberex.kophou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static za.co.norberex.kophou.TestSupport.*;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import gameserver.GameServer;
import za.co.norberex.kophou.model.Deck;
import za.co.norberex.kophou.model.DeckPackage;
import za.co.norberex.kophou.model.Manifest;
import za.co.norberex.kophou.services.WebService;

/**
 * The stand-in server here lists the extra deck 4 and version 2 of deck 2, and no longer lists
 * the bundled deck 1.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Shared by every test, and its url is what the download test puts back into the kophou.server
     * property when it finishes.
     */
    private static GameServer server;

    @BeforeClass
    public static void server() throws Exception {
        List<File> payloads = new ArrayList<File>();
        for (File file : GameServer.defaultPayloads()) {
            // GameServer keeps only the newest payload per deckId, so leaving out this file means
            // its manifest has no deck 1, which synced and the first test expect to be removed.
            if (!file.getName().equals("dk1.plist")) {
                payloads.add(file);
            }
        }
        server = startServer(payloads);
    }

    @After
    public void forget() throws Exception {
        // The singletons live on in the same process, so without this the next test would start
        // with this test's manifest and delegate.
        resetSingletons();
    }

    private static void synced() throws Exception {
        final Manifest manifest = Manifest.getInstance();
        // All three changes must be seen before the test goes on. Deck 2's entry is read with no
        // null check, so deck 2 must stay listed throughout.
        waitFor(() -> manifest.entryForDeckId(4) != null && manifest.entryForDeckId(2).version == 2
                && manifest.entryForDeckId(1) == null);
    }

    @Test
    public void startSyncsAndTheNextStartShowsTheServersDecks() throws Exception {
        launch();
        synced();
        // the lists the grid was built from follow the sync
        List<Integer> listed = new ArrayList<Integer>();
        // These are the lists the grid was built from, so this checks the sync without a restart.
        for (Deck deck : Manifest.getInstance().standardDecks()) {
            listed.add(deck.deckId);
        }
        assertTrue(listed.contains(4));
        assertFalse(listed.contains(1));

        // This imitates a new process: the singletons are dropped and Application.onCreate runs
        // again, so the next launch builds its grid from what the sync left behind.
        resetSingletons();
        RuntimeEnvironment.getApplication().onCreate();
        Activity activity = launch().get();
        List<Integer> ids = gridDeckIds(activity);
        assertTrue(ids.containsAll(Arrays.asList(2, 4)));
        assertFalse(ids.contains(1));
        // The text comes from deck 2's version 2 payload, which shows that the downloaded file was
        // stored and not only listed.
        assertTrue(Deck.loadWithDeckId(2).description.contains("more rooms"));
    }

    @Test
    public void downloadFailingThreeTimesIsDroppedAndReported() throws Exception {
        launch();
        synced();
        // Synchronized in case delegate calls arrive on another thread while waitFor reads the
        // list.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        WebService webService = WebService.getInstance();
        // The proxy answers every delegate method by recording its name and returning null, so the
        // assertion sees the full order of calls.
        webService.delegate = (WebService.IWebServiceDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebService.IWebServiceDelegate.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        // Package 999 is expected to be unknown to the server, which answers 404 for a packageId
        // none of its payloads has.
        DeckPackage missing = new DeckPackage();
        missing.deckId = 9;
        missing.packageId = 999;
        // Three start callbacks (one per attempt), then one failure, then the end of the queue;
        // because the lists are compared whole, any success callback or extra retry also fails the
        // test.
        List<String> dropped = Arrays.asList("webServiceDidStartDownload", "webServiceDidStartDownload",
                "webServiceDidStartDownload", "webServiceDownloadFailed",
                "webServiceDidFinishDownloadingQueuedPackages");
        webService.queueDownloadForPackage(missing);
        webService.processPackageDownloadQueue();
        waitFor(() -> calls.contains("webServiceDidFinishDownloadingQueuedPackages"));
        assertEquals(dropped, calls);

        // a server answering 200 with an empty body fails the same way
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // A length of -1 tells HttpServer there is no body, so the app gets 200 with nothing
            // in it.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        // The finally block restores this property, so later tests reach GameServer even if an
        // assertion here fails.
        System.setProperty("kophou.server", "http://127.0.0.1:" + empty.getAddress().getPort());
        // Cleared so that the second run's calls are compared on their own.
        calls.clear();
        try {
            webService.queueDownloadForPackage(missing);
            webService.processPackageDownloadQueue();
            waitFor(() -> calls.contains("webServiceDidFinishDownloadingQueuedPackages"));
            assertEquals(dropped, calls);
        } finally {
            System.setProperty("kophou.server", server.url());
            empty.stop(0);
        }
    }

    @Test
    public void restoreMovesARecordedPurchaseToTheStandardDecks() throws Exception {
        // The restore request identifies the user by this account, and recordPurchase makes
        // shop/restore list deck 3 for it.
        addAccount("buyer@example.com");
        server.recordPurchase("buyer@example.com", 3);
        final Activity activity = launch().get();
        tapRestore(activity);

        // Waits for the restore answer to clear deck 3's premium flag in the manifest before the
        // grid is read.
        waitFor(() -> !Manifest.getInstance().entryForDeckId(3).isPremium);
        List<Integer> ids = gridDeckIds(activity);
        assertTrue(ids.contains(3));
        assertEquals("no premium section is left", 2, Collections.frequency(ids, -1));
    }
}
