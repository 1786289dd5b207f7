/*
 * Robolectric tests of a game round, from the play button to the results, plus direct tests of
 * GameSession. The phone's tilt is simulated by sending accelerometer events to whatever listeners
 * the app has registered, then running the main looper's due tasks. Time is advanced only through
 * the paused main looper, so the countdown, the 60-second game timer and the card slides run to
 * exact virtual times. Recording tests add cameras and a camcorder profile, then wait for the
 * recorder, which starts only after background preparation has finished. Private activity state
 * such as the session, the recorder and the overlay timer is read through TestSupport's field
 * helper.
 */
package za.co.norberex.kophou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.norberex.kophou.TestSupport.*;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.hardware.SensorManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import za.co.norberex.kophou.game.GameSession;
import za.co.norberex.kophou.model.Deck;
import za.co.norberex.kophou.ui.MainActivity;
import za.co.norberex.kophou.util.FileSystem;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * A fresh accelerometer is added to the shadow sensor manager before each test, so the game
     * has a sensor to listen to.
     */
    private Sensor accelerometer;
    private SensorManager sensorManager;

    @BeforeClass
    public static void server() throws Exception {
        startBundledServer();
    }

    @Before
    public void addAccelerometer() {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
    }

    @After
    public void forget() throws Exception {
        resetSingletons();
    }

    /** Gravity along the phone's long side (y) and its screen's normal (z). */
    private void hold(float y, float z) {
        // x is always 0, so only the y and z components carry gravity.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, y, z}).build());
        // Runs the tasks the listeners posted for now, so the screen reflects the motion before
        // the next assertion.
        idle(0);
    }

    private void upright() {
        // Full gravity along y: the phone is held on its end, which starts the countdown and, once
        // the game is playing, deals the next card.
        hold(9.8f, 0);
    }

    private void screenDown() {
        // Gravity against the screen's normal marks the card as correct.
        hold(0, -9.8f);
    }

    private void screenUp() {
        // Gravity along the screen's normal passes the card.
        hold(0, 9.8f);
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due,
        // including timers posted with delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(View frame, int id) {
        return ((TextView) frame.findViewById(id)).getText().toString();
    }

    private MainActivity startPlaying() {
        MainActivity activity = launch().get();
        playDeck(activity, 1);
        return activity;
    }

    @Test
    public void wholeGameFromPlayButtonToResults() {
        MainActivity activity = startPlaying();
        View one = activity.findViewById(R.id.playing_card_layout_one);
        View two = activity.findViewById(R.id.playing_card_layout_two);
        // Before any tilt, the first card shows the start text.
        assertEquals(activity.getString(R.string.playing_card_session_start_text), text(one, R.id.playing_card_text));

        upright();
        assertEquals(activity.getString(R.string.playing_card_session_ready_text), text(one, R.id.playing_card_text));
        // One second after the ready text, the countdown shows 3. Three more seconds bring the
        // first card onto the second layout, with the timer at 1:00.
        idle(1000);
        assertEquals("3", text(one, R.id.playing_card_text));
        idle(3000);
        String first = text(two, R.id.playing_card_text);
        // The dealt text must be a card from deck 1.
        assertTrue(Deck.loadWithDeckId(1).cards.contains(first));
        assertEquals("1:00", text(two, R.id.playing_card_timer_text));
        idle(600);

        screenDown();
        assertEquals(activity.getString(R.string.playing_card_session_turn_correct), text(two, R.id.playing_card_text));
        assertEquals(activity.getColor(R.color.playing_card_tint_correct),
                MainActivity.getBackgroundColor(two.findViewById(R.id.playing_card_tint)));
        upright();
        String second = text(two, R.id.playing_card_text);
        assertNotEquals(first, second);
        idle(600);
        screenUp();
        assertEquals(activity.getString(R.string.playing_card_session_turn_over), text(two, R.id.playing_card_text));
        upright();
        idle(600);

        // 60 seconds of game time end the round; settle then lets the results appear.
        idle(60000);
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.results_layout).getVisibility());
        // Only the first card was marked correct; the second was passed.
        assertEquals("1", text(activity.findViewById(R.id.results_layout), R.id.results_correct_count));
        Spanned history = (Spanned) ((TextView) activity.findViewById(R.id.results_history)).getText();
        ForegroundColorSpan[] colours = history.getSpans(0, history.length(), ForegroundColorSpan.class);
        // The first three colour spans of the history are checked in order against these exact
        // colours.
        assertEquals(Arrays.asList(0xFFFFFFFF, 0xFF1FD54A, 0xFFAB3E3E), Arrays.asList(
                colours[0].getForegroundColor(), colours[1].getForegroundColor(), colours[2].getForegroundColor()));
        // The history lists the cards in the order they were dealt, one per line.
        assertTrue(history.toString().startsWith(first + "\n" + second + "\n"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playing_card_results_layout).getVisibility());
    }

    @Test
    public void swipeUpPlaysAgainAndSwipeDownPutsTheCardBack() throws Exception {
        MainActivity activity = startPlaying();
        upright();
        // 70 seconds covers the 4-second countdown and the 60-second game, so the round has ended.
        idle(70000);
        settle();
        GameSession ended = field(activity, "gameSession");

        // A negative distance swipes up: it replaces the ended session with a new idle one and
        // shows the start text again.
        swipe(activity.findViewById(R.id.playing_card_results_layout), -500);
        GameSession again = field(activity, "gameSession");
        assertNotNull(again);
        assertNotEquals(ended, again);
        assertEquals(GameSession.GameState.GAME_STATE_IDLE, again.state);
        View one = activity.findViewById(R.id.playing_card_layout_one);
        assertEquals(activity.getString(R.string.playing_card_session_start_text), text(one, R.id.playing_card_text));

        // A positive distance swipes down: it drops the session and hides both the playing card
        // and the deck's card.
        swipe(one, 500);
        assertNull(field(activity, "gameSession"));
        assertEquals(View.GONE, one.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.category_card_frame).getVisibility());
    }

    /** A back and a front camera, with the video profile the recorder asks for. */
    private static void addCameras() {
        // Camera 0 faces back and camera 1 faces front, so opening id 1 shows that the front
        // camera was chosen.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                30, 2, 2, 3, 2000000, 30, 640, 480, 3, 64000, 44100, 1));
    }

    /** Plays deck 1 with the cameras and waits until the recorder runs. */
    private ActivityController<MainActivity> startRecordedGame() throws Exception {
        addCameras();
        ActivityController<MainActivity> controller = launch();
        final MainActivity activity = controller.get();
        playDeck(activity, 1);
        // The recorder is created and started only after preparation that runs off the main
        // thread, so its state is polled until it is recording.
        waitFor(() -> {
            MediaRecorder recorder = field(activity, "mediaRecorder");
            return recorder != null && shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_RECORDING;
        });
        return controller;
    }

    @Test
    public void frontCameraRecordsTheGameAndWatchPlaysItBack() throws Exception {
        final MainActivity activity = startRecordedGame().get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        MediaRecorder recorder = field(activity, "mediaRecorder");
        assertEquals(FileSystem.videoPath(), shadowOf(recorder).getOutputPath());

        upright();
        idle(70000);
        settle();
        // isRecording is read reflectively as a Boolean; it is false once the game timer has run
        // out.
        assertFalse("recording stops at time up", (Boolean) field(activity, "isRecording"));
        tap(activity.findViewById(R.id.results_watch_video_button));
        VideoView playback = (VideoView) activity.findViewById(R.id.video_playback_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_view_layout).getVisibility());
        assertEquals(FileSystem.videoPath(), shadowOf(playback).getVideoPath());

        // the share button stands clear of the play-again strip, once the first launch's help is closed
        tap(activity.findViewById(R.id.fullscreen_video_view));
        // A real touch at the button's place on the screen, rather than a click on the view, shows
        // that no other view covers the button.
        touchScreenAt(activity, activity.findViewById(R.id.share_video_button));
        assertEquals(activity.getString(R.string.share_video_title),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void pausingStopsARunningGame() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        playDeck(activity, 1);
        upright();
        // Five seconds is past the 4-second countdown, so the game is playing when the activity
        // pauses.
        idle(5000);
        controller.pause();
        // Pausing drops the session at once; settle is then needed before the card layout is
        // hidden.
        assertNull(field(activity, "gameSession"));
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.playing_card_layout_two).getVisibility());
    }

    @Test
    public void leavingTheResultsAndTheVideoAndComingBack() throws Exception {
        ActivityController<MainActivity> controller = startRecordedGame();
        MainActivity activity = controller.get();
        upright();
        idle(70000);
        settle();
        // Pausing and resuming on the results must leave the watch button working.
        controller.pause().resume();
        tap(activity.findViewById(R.id.results_watch_video_button));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_view_layout).getVisibility());

        // the overlay's timer stops when the screen does
        VideoView playback = (VideoView) activity.findViewById(R.id.video_playback_view);
        // The shadow VideoView never prepares by itself, so its prepared listener is called by
        // hand; the overlay timer exists only after this.
        shadowOf(playback).getOnPreparedListener().onPrepared(new MediaPlayer());
        final Timer overlay = field(activity, "gameHistorySyncTimer");
        controller.pause().stop();
        // java.util.Timer throws IllegalStateException when something is scheduled after it has
        // been cancelled, so this shows that stopping the activity cancelled the overlay timer.
        assertThrows(IllegalStateException.class, () -> overlay.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void leavingWhileTheRecorderPreparesKeepsTheApp() {
        addCameras();
        // The paused executor holds the AsyncTask work that prepares the recorder until runAll, so
        // the pause lands while preparation is still pending.
        PausedExecutorService preparing = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(preparing);
        ActivityController<MainActivity> controller = launch();
        playDeck(controller.get(), 1);
        controller.pause();
        // Preparation finishes after the pause; the activity must not finish because of it.
        preparing.runAll();
        settle();
        assertFalse(controller.get().isFinishing());
    }

    /** A session of these cards whose delegate records the names of its calls. */
    private GameSession session(List<String> calls, String... cards) {
        Deck deck = new Deck();
        deck.cards.addAll(Arrays.asList(cards));
        GameSession session = new GameSession(RuntimeEnvironment.getApplication(), deck);
        // A dynamic proxy implements every delegate method by recording its name and returning
        // null, so a test can assert the exact order of the calls.
        session.delegate = (GameSession.IGameSessionDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {GameSession.IGameSessionDelegate.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        // The session is started and the phone held upright, so the countdown is running when the
        // helper returns.
        session.start();
        upright();
        return session;
    }

    @Test
    public void motionsAreIgnoredWhileCardsSlide() {
        List<String> calls = new ArrayList<String>();
        GameSession session = session(calls, "a", "b");
        // After 4 seconds the countdown is over and the first card is in play.
        idle(4000);
        // While isTransitioning is set, a screen-down motion leaves the state at PLAYING and
        // records nothing.
        session.isTransitioning = true;
        screenDown();
        assertEquals(GameSession.GameState.GAME_STATE_PLAYING, session.state);
        session.isTransitioning = false;
        screenDown();
        assertEquals(GameSession.GameState.GAME_STATE_CORRECT, session.state);
        assertEquals(1, session.gameHistory.size());
    }

    @Test
    public void timeUpCallsPanicOnceAndKeepsTheShowingCard() {
        List<String> calls = new ArrayList<String>();
        GameSession session = session(calls, "a", "b");
        // 65 seconds covers the countdown plus the 60-second game with no motion in between.
        idle(65000);
        assertEquals(1, calls.stream().filter("gameSessionGameTimerHitPanicThreshold"::equals).count());
        // One tick per second of the 60-second game.
        assertEquals(60, calls.stream().filter("gameSessionGameTimerTicked"::equals).count());
        assertEquals("gameSessionGameDidEnd", calls.get(calls.size() - 1));
        assertEquals(GameSession.GameState.GAME_STATE_ENDED, session.state);
        // The card showing when time ran out is kept in the history with the PLAYING state.
        assertEquals(GameSession.GameState.GAME_STATE_PLAYING, session.gameHistory.get(0).gameState);
    }

    @Test
    public void cardsDoNotRepeatUntilTheDeckIsUsedUp() {
        List<String> calls = new ArrayList<String>();
        GameSession session = session(calls, "a", "b", "c");
        idle(4000);
        List<String> dealt = new ArrayList<String>();
        dealt.add(session.getCurrentCard());
        // Each pass-then-upright deals the next card; with three cards, the first three dealt must
        // be all different.
        for (int i = 0; i < 3; i++) {
            screenUp();
            upright();
            dealt.add(session.getCurrentCard());
        }
        assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c")), new HashSet<String>(dealt.subList(0, 3)));
    }

    @Test
    public void stoppedSessionCallsNothingMore() {
        List<String> calls = new ArrayList<String>();
        GameSession session = session(calls, "a");
        // At 1.5 seconds the countdown has started and ticked once. After stop, neither 70 seconds
        // nor any motion may reach the delegate.
        idle(1500);
        session.stop();
        idle(70000);
        upright();
        screenDown();
        assertEquals(Arrays.asList("gameSessionCountDownDidStart", "gameSessionCountDownTimerTicked"), calls);
    }
}
