/*
 * Robolectric tests of the deck screen and the deck manifest against the bundled server, which is
 * started once for the class. Each test launches the main screen through TestSupport and reads
 * back the grid's deck ids. In those ids, -1 marks a cell that is not a deck and 0 marks a filler.
 * The tests then drive Manifest directly: syncing server packages, merging purchases and
 * re-syncing bundled packages. Manifest and the first-launch flag are singletons, so they are
 * reset after every test to keep one test's decks and purchases out of the next.
 */
package za.co.norberex.kophou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static za.co.norberex.kophou.TestSupport.*;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import za.co.norberex.kophou.model.DeckPackage;
import za.co.norberex.kophou.model.Manifest;
import za.co.norberex.kophou.model.ManifestEntry;
import za.co.norberex.kophou.ui.HighlightImageButton;
import za.co.norberex.kophou.util.Helper;

@RunWith(RobolectricTestRunner.class)
public class DecksTest {

    /**
     * Runs once before any test in the class, so every launch in this class finds the bundled
     * decks on the same server.
     */
    @BeforeClass
    public static void server() throws Exception {
        startBundledServer();
    }

    /**
     * Clears the singletons after each test, so every test starts as a first launch with a fresh
     * manifest.
     */
    @After
    public void forget() throws Exception {
        resetSingletons();
    }

    @Test
    public void firstLaunchShowsBundledDecksInSectionsThenHelp() {
        // In a fresh process this launch counts as the first, which is why the help video is
        // expected below.
        Activity activity = launch().get();

        // header, standard decks, split, premium deck and filler, restore row
        assertEquals(Arrays.asList(-1, -1, 1, 2, -1, -1, 3, 0, -1, -1), gridDeckIds(activity));
        // a second after the first launch the help video plays in landscape
        assertEquals(View.VISIBLE, activity.findViewById(R.id.full_screen_video_layout).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The flag is cleared by the launch itself, so a second start in the same process behaves
        // as a later launch.
        assertFalse(KopHouApplication.isFirstLaunch);
    }

    @Test
    public void tappedDeckOpensItsCardAndCloseButtonPutsItBack() throws Exception {
        Activity activity = launch().get();
        View card = activity.findViewById(R.id.category_card_frame);

        // indexOf(0) finds the grid position of the first filler cell, which is position 7 in the
        // first-launch layout.
        tapGridCell(activity, gridDeckIds(activity).indexOf(0));
        assertEquals("a filler does nothing", View.GONE, card.getVisibility());

        openDeck(activity, 1);
        TextView description = (TextView) activity.findViewById(R.id.category_card_description);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The name and the description reach the view on separate lines; removing the line breaks
        // lets one string check both.
        assertEquals("AnimalsAct, sound or describe the animal on the card.",
                description.getText().toString().replace("\n", ""));
        // The description is drawn in opaque white.
        assertEquals(0xFFFFFFFF, description.getCurrentTextColor());
        assertNotNull(((ImageView) activity.findViewById(R.id.category_card_front)).getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.category_card_play_button).getVisibility());

        tap(activity.findViewById(R.id.category_card_close_button));
        assertEquals(View.GONE, card.getVisibility());
    }

    /** The start command's screen, taller than the bundled decks' grid: the header scrolls away and back. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void bundledDecksAloneStillScrollClearAndOpenByTouch() {
        Activity activity = launch().get();
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        // The blur overlay is found by its tag inside the grid rather than by an id.
        View blur = Helper.getViewsByTag(grid, "grid_blur").get(0);
        // the first launch's help has scrolled the grid to the header and blurred the decks
        tap(activity.findViewById(R.id.fullscreen_video_view));
        assertEquals(View.VISIBLE, blur.getVisibility());

        // A child's index is its adapter position minus the first visible position, so this
        // touches adapter position 2, which holds deck 1, wherever the grid is scrolled.
        touchScreenAt(activity, grid.getChildAt(2 - grid.getFirstVisiblePosition()));
        // The first touch only scrolls the decks to the top and lifts the blur; the card stays
        // closed.
        assertEquals(2, grid.getFirstVisiblePosition());
        assertEquals(View.INVISIBLE, blur.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.category_card_frame).getVisibility());

        // After the scroll, child 0 is position 2 (deck 1), so this second touch opens its card.
        touchScreenAt(activity, grid.getChildAt(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.category_card_frame).getVisibility());
    }

    /** A screen shorter than the grid, so that it scrolls. */
    @Test
    @Config(qualifiers = "w320dp-h400dp")
    public void secondStartRestoresTheManifestWithoutIngestingAgain() throws Exception {
        launch();
        // Buying deck 3 moves it from the premium section to the standard decks in the manifest
        // that is about to be restored.
        assertTrue(Manifest.getInstance().mergePurchases(new ArrayList<Integer>(Arrays.asList(3))));

        // Dropping the singletons and running the application's onCreate again stands for a new
        // process start; the manifest is then read back from storage.
        resetSingletons();
        RuntimeEnvironment.getApplication().onCreate();
        Activity activity = launch().get();

        assertFalse(KopHouApplication.isFirstLaunch);
        // the bundled deck 3 would be premium again: the restored entry keeps the purchase
        assertFalse(Manifest.getInstance().entryForDeckId(3).isPremium);
        // With no premium deck left, the split, premium and restore rows are gone. Deck 3 joins
        // the standard decks, followed by one filler.
        assertEquals(Arrays.asList(-1, -1, 1, 2, 3, 0), gridDeckIds(activity));
        assertEquals("opens scrolled to the decks", 2,
                ((GridView) activity.findViewById(R.id.grid)).getFirstVisiblePosition());
    }

    @Test
    public void synchronizePackagesQueuesNewAndNewerAndDeletesStale() {
        launch();
        final ArrayList<DeckPackage> queued = new ArrayList<DeckPackage>();
        final ArrayList<ManifestEntry> deleted = new ArrayList<ManifestEntry>();
        Manifest manifest = Manifest.getInstance();
        // The delegate must be set before synchronizePackages, because that call reports its
        // queued and deleted entries only through the delegate.
        manifest.delegate = new Manifest.IManifestDelegate() {
            @Override
            public void manifestDidDeleteEntries(ArrayList<ManifestEntry> entriesToRemove) {
                deleted.addAll(entriesToRemove);
            }

            @Override
            public void manifestQueuePackageDownloads(ArrayList<DeckPackage> packagesToDownload) {
                queued.addAll(packagesToDownload);
            }
        };

        // Against bundled decks 1, 2 and 3 (version 1 each): deck 1 is unchanged, deck 2 is newer,
        // deck 4 is new and deck 3 is missing.
        HashMap<Integer, DeckPackage> packages = new HashMap<Integer, DeckPackage>();
        packages.put(1, deckPackage(1, 1));
        packages.put(2, deckPackage(2, 2));
        packages.put(4, deckPackage(4, 1));
        manifest.synchronizePackages(packages);

        // Only deck 2 (newer) and deck 4 (new) are queued; deck 1 at the same version is left
        // alone.
        assertEquals(2, queued.size());
        assertTrue(queued.contains(packages.get(2)) && queued.contains(packages.get(4)));
        // Two entries are deleted: deck 2's old entry, which waits for its download, and deck 3,
        // which the server no longer lists.
        assertEquals(2, deleted.size());
        assertNotNull(manifest.entryForDeckId(1));
        assertNull(manifest.entryForDeckId(2));
        assertNull("no longer listed", manifest.entryForDeckId(3));
    }

    @Test
    public void mergePurchasesMovesOnlyKnownDecksToStandard() {
        launch();
        Manifest manifest = Manifest.getInstance();
        // An id that matches no entry is ignored: the call returns false and deck 3 stays premium.
        assertFalse(manifest.mergePurchases(new ArrayList<Integer>(Arrays.asList(42))));
        assertEquals(3, manifest.premiumDecks().get(0).deckId);

        assertTrue(manifest.mergePurchases(new ArrayList<Integer>(Arrays.asList(3))));
        assertTrue(manifest.premiumDecks().isEmpty());
        assertEquals(3, manifest.standardDecks().size());
    }

    @Test
    public void bundledDecksReplaceAnExistingEntry() {
        launch();
        Manifest manifest = Manifest.getInstance();
        ManifestEntry entry = manifest.entryForDeckId(3);
        // The entry is changed in place to a higher version and marked as bought, to show that the
        // bundled copy still wins.
        entry.version = 9;
        entry.isPremium = false;

        assertTrue(manifest.synchronizeBundledPackages());
        // The bundled deck replaces the entry even though the entry's version was higher, and it
        // restores the premium flag.
        assertEquals(1, manifest.entryForDeckId(3).version);
        assertTrue(manifest.entryForDeckId(3).isPremium);
    }

    /**
     * Builds a package with the given id and version, as the server would list it.
     */
    private static DeckPackage deckPackage(int deckId, int version) {
        DeckPackage deckPackage = new DeckPackage();
        deckPackage.deckId = deckId;
        deckPackage.version = version;
        // For example, deck 2 at version 2 gives 202, which keeps ids distinct while versions stay
        // below 100.
        deckPackage.packageId = deckId * 100 + version;
        deckPackage.name = "deck " + deckId;
        return deckPackage;
    }
}
