package za.co.norberex.kophou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import gameserver.GameServer;
import za.co.norberex.kophou.model.Deck;
import za.co.norberex.kophou.model.Manifest;
import za.co.norberex.kophou.services.ShopService;
import za.co.norberex.kophou.services.WebService;
import za.co.norberex.kophou.ui.MainActivity;

/**
 * Shared by the tests: the stand-in server, the app's start, waiting and touching.
 */
public class TestSupport {

    /** Starts a stand-in server with these payloads and points the app at it. */
    public static GameServer startServer(List<File> payloads) throws Exception {
        GameServer server = new GameServer(payloads);
        System.setProperty("kophou.server", server.url());
        return server;
    }

    /** The stand-in serving only the bundled decks, so a start's sync changes nothing. */
    public static GameServer startBundledServer() throws Exception {
        List<File> bundled = new ArrayList<File>();
        for (File file : GameServer.defaultPayloads()) {
            if (file.getPath().startsWith("src")) {
                bundled.add(file);
            }
        }
        return startServer(bundled);
    }

    /** The app's singletons outlive a test here, unlike in a new process: forget them. */
    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {Manifest.class, WebService.class, ShopService.class}) {
            Field field = type.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Starts the launcher activity as a user would, with a finger on the screen, and lets the first frame settle. */
    public static ActivityController<MainActivity> launch() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        settle();
        return controller;
    }

    /** Runs everything due on the main looper, animations included. */
    public static void settle() {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        }
    }

    /** Idles the main looper until the condition holds; answers from the server arrive on it. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        settle();
    }

    /** A finger down and up on the view. */
    public static void tap(View view) {
        press(view, 5, 5);
    }

    /** A finger down and up on the screen at the middle of the view: the view on top there takes it. */
    public static void touchScreenAt(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        press(activity.getWindow().getDecorView(), x, y);
    }

    private static void press(View target, float x, float y) {
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** A quick vertical swipe on the view, up when dy is negative. */
    public static void swipe(View view, float dy) {
        long now = SystemClock.uptimeMillis();
        float y = dy < 0 ? 600 : 100;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, y + dy, 0));
        settle();
    }

    /** The deckIds the grid shows, in order: 0 for a filler, -1 for a row piece. */
    public static List<Integer> gridDeckIds(Activity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            ids.add(item instanceof Deck ? ((Deck) item).deckId : -1);
        }
        return ids;
    }

    /** Taps the grid cell at position, as a user would. */
    public static void tapGridCell(Activity activity, int position) {
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        grid.setSelection(position);
        settle();
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
        settle();
    }

    /** Opens the card of a deck from the grid. */
    public static void openDeck(Activity activity, int deckId) {
        tapGridCell(activity, gridDeckIds(activity).indexOf(deckId));
    }

    /** Opens the card of a deck and taps its play button. */
    public static void playDeck(Activity activity, int deckId) {
        openDeck(activity, deckId);
        tap(activity.findViewById(R.id.category_card_play_button));
    }

    /** Signs the device in to an account the shop knows the user by. */
    public static void addAccount(String email) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(email, "com.google"));
    }

    /** Taps the restore-purchases row of a two-column grid. */
    public static void tapRestore(Activity activity) throws Exception {
        FrameLayout row = field(activity, "restorePurchaseButtonLeftLayout");
        tap(row.findViewById(R.id.restore_purchase_button_left));
    }

    public static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        T value = (T) field.get(owner);
        return value;
    }
}
