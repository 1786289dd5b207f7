/*
 * Robolectric tests that launch the main activity, press its buttons, and check the dialogs,
 * started activities, toasts and media players that follow. A server started once for the whole
 * class answers the app's requests, and its URL is passed in through the kophou.server system
 * property. After each test the property is set back and resetSingletons runs, so a test that
 * points the app elsewhere does not affect the next. Results that depend on the server are awaited
 * with waitFor.
 */
package za.co.norberex.kophou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.norberex.kophou.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.arellomobile.android.push.PushManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import za.co.norberex.kophou.services.AudioService;
import za.co.norberex.kophou.ui.MainActivity;
import za.co.norberex.kophou.ui.WebActivity;
import za.co.norberex.kophou.util.FileSystem;

@RunWith(RobolectricTestRunner.class)
public class ButtonsTest {
    private static String serverUrl;

    @BeforeClass
    public static void server() throws Exception {
        serverUrl = startBundledServer().url();
    }

    @After
    public void forget() throws Exception {
        // Restored because premiumCardShowsItsPriceOrClosesOnFailure points the property at an
        // unreachable port.
        System.setProperty("kophou.server", serverUrl);
        resetSingletons();
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown; otherwise the message as a string, ready to
        // compare with string resources.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void restoreWithoutAccountAsksForOne() throws Exception {
        // No account is added here, so restore has no email to use.
        Activity activity = launch().get();
        tapRestore(activity);
        assertEquals(activity.getString(R.string.restore_purchases_no_email), latestMessage());
    }

    @Test
    public void restoreWithNothingBoughtSaysSo() throws Exception {
        addAccount("player@example.com");
        final Activity activity = launch().get();
        tapRestore(activity);
        waitFor(() -> activity.getString(R.string.restore_purchases_none).equals(latestMessage()));
    }

    @Test
    public void premiumCardShowsItsPriceOrClosesOnFailure() throws Exception {
        final Activity activity = launch().get();
        // Deck 3's card must show its price and hide the play button.
        openDeck(activity, 3);
        final TextView price = (TextView) activity.findViewById(R.id.category_card_purchase_button_text);
        waitFor(() -> "R19.99".equals(price.getText().toString()));
        assertEquals(View.GONE, activity.findViewById(R.id.category_card_play_button).getVisibility());
        tap(activity.findViewById(R.id.category_card_close_button));

        // Nothing listens on port 1, so the next price request fails and the card must close after
        // the error.
        System.setProperty("kophou.server", "http://127.0.0.1:1");
        openDeck(activity, 3);
        waitFor(() -> activity.getString(R.string.deck_pricing_failed).equals(latestMessage()));
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.category_card_frame).getVisibility());
    }

    @Test
    public void buyOpensThePaymentPageAndRestoresOnReturn() throws Exception {
        addAccount("player@example.com");
        final Activity activity = launch().get();
        openDeck(activity, 3);
        tap(activity.findViewById(R.id.category_card_purchase_button));
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("url");
        assertTrue(url.startsWith(serverUrl + "/shop/pay"));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // WebActivity sets its WebView as the whole content view, so it is the only child of the
        // content frame.
        WebView web = (WebView) ((FrameLayout) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // Even a cancelled payment leads to a restore, which reports that nothing was bought.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> activity.getString(R.string.restore_purchases_none).equals(latestMessage()));
    }

    @Test
    public void helpVideoPlaysInLandscapeUntilTapped() {
        Activity activity = launch().get();
        View video = activity.findViewById(R.id.fullscreen_video_view);
        // the first launch's help is showing: a tap closes it
        tap(video);
        // Closing the help returns to portrait; the help button then shows it again in landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.GONE, activity.findViewById(R.id.full_screen_video_layout).getVisibility());

        tap(activity.findViewById(R.id.help_button));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.full_screen_video_layout).getVisibility());
    }

    @Test
    public void storeVideoMovesTheRecordingOrSaysItCannot() throws Exception {
        Activity activity = launch().get();
        // An empty file at the recording path; moving it needs no content.
        new FileOutputStream(FileSystem.videoPath()).close();

        tap(activity.findViewById(R.id.share_video_button));
        // Item 0 keeps the video: the recording leaves the app's files and exactly one file
        // appears in Movies.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(new File(FileSystem.videoPath()).exists());
        File[] stored = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles();
        assertEquals(1, stored.length);

        tap(activity.findViewById(R.id.share_video_button));
        // With the recording already moved, the same choice fails and shows the store-failed
        // message.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(activity.getString(R.string.share_video_store_failed), latestMessage());
    }

    @Test
    public void shareAppPostsThroughFacebook() {
        Activity activity = launch().get();
        tap(activity.findViewById(R.id.share_button));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse("closed when the post completed", progress.isShowing());
        // ProgressDialog is an AlertDialog, so if the latest alert is the progress dialog itself,
        // no error dialog came after it.
        assertTrue("no error dialog after it", ShadowAlertDialog.getLatestAlertDialog() == progress);
    }

    @Test
    public void everySoundEffectPlays() throws Exception {
        Activity activity = launch().get();
        AudioService audioService = field(activity, "audioService");
        List<MediaPlayer> players = field(audioService, "mediaPlayers");
        for (AudioService.SoundEffect effect : AudioService.SoundEffect.values()) {
            audioService.queueSoundEffect(effect);
            // mediaPlayers is indexed by each effect's ordinal, and queueing an effect must leave
            // its player started.
            assertEquals(effect.name(), ShadowMediaPlayer.State.STARTED,
                    shadowOf(players.get(effect.ordinal())).getState());
        }
    }

    @Test
    public void pushMessagesShowAsToastsButNotDuringAGame() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Push messages arrive as broadcasts whose action is the package name followed by
        // PushManager.MESSAGE_ACTION.
        String message = activity.getPackageName() + PushManager.MESSAGE_ACTION;
        // A push delivered through a new intent shows its PUSH_RECEIVE_EVENT extra as a toast.
        controller.newIntent(new Intent().putExtra("PUSH_RECEIVE_EVENT", "by intent"));
        assertEquals("by intent", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        activity.sendBroadcast(new Intent(message).putExtra("pw_data_json_string", "{\"text\":\"hi\"}"));
        settle();
        assertEquals("{\"text\":\"hi\"}", ShadowToast.getTextOfLatestToast());
        // Exactly one toast shows the receiver is registered once, even though both onCreate and
        // onResume run at launch.
        assertEquals("registered once by onCreate and onResume", 1, ShadowToast.shownToastCount());
        activity.sendBroadcast(new Intent(activity.getPackageName() + PushManager.REGISTER_ACTION)
                .putExtra("REGISTER_EVENT", "token"));
        settle();
        assertEquals("register", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // During a game, and while paused, push messages show no toast; after resume they show
        // again.
        playDeck(activity, 1);
        activity.sendBroadcast(new Intent(message).putExtra("pw_data_json_string", "in game"));
        settle();
        assertEquals(0, ShadowToast.shownToastCount());

        controller.pause();
        activity.sendBroadcast(new Intent(message).putExtra("pw_data_json_string", "paused"));
        settle();
        assertEquals(0, ShadowToast.shownToastCount());

        controller.resume();
        activity.sendBroadcast(new Intent(message).putExtra("pw_data_json_string", "resumed"));
        settle();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
