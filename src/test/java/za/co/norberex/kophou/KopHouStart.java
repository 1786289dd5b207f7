/*
 * Starts the game server on this machine and publishes its address in the kophou.server system
 * property before any test runs. It then resolves the launcher activity from the package manager
 * and drives it through its lifecycle. Looper time and real time are both advanced for a short
 * while before the grid and the screen are read.
 */
package za.co.norberex.kophou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.FileOutputStream;
import java.time.Duration;

import gameserver.GameServer;
import za.co.norberex.kophou.model.Deck;

/**
 * Starts KopHou in its host: the stand-in game server on this machine, then the manifest's
 * LAUNCHER activity inside KopHouApplication. Prints the deck grid and draws the screen to
 * target/kophou-start.png. Run with: mvn test -Dtest=KopHouStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class KopHouStart {
    @BeforeClass
    public static void startServer() throws Exception {
        // The server is built from its default payloads, and its URL is the value the app is
        // given.
        GameServer server = new GameServer(GameServer.defaultPayloads());
        System.setProperty("kophou.server", server.url());
        System.out.println("Stand-in game server at " + server.url());
    }

    @Test
    public void start() throws Exception {
        // a phone's screen is in touch mode
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names the activity declared as LAUNCHER, so the class is found by name
        // instead of being fixed in the test.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start and resume and makes the activity visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // less than the second after which a first launch opens the help video
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(50);
        }

        GridView grid = (GridView) activity.findViewById(R.id.grid);
        System.out.println(context.getClass().getSimpleName() + " started " + launcher.getSimpleName());
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            // Only Deck items are listed: the grid's other rows are not Decks, and deck id 0 is a
            // filler.
            if (item instanceof Deck && ((Deck) item).deckId != 0) {
                Deck deck = (Deck) item;
                System.out.println("  deck " + deck.deckId + " " + deck.name + (deck.isPremium ? " (premium)" : ""));
            }
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap has the decor view's measured size, so the whole laid-out screen is drawn.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist; otherwise FileOutputStream throws
        // FileNotFoundException.
        FileOutputStream out = new FileOutputStream("target/kophou-start.png");
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen drawn to target/kophou-start.png");
    }
}
