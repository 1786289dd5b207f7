package za.co.norberex.kophou.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.common.media.CameraHelper;
import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.commonsware.cwac.merge.MergeAdapter;
import com.flurry.android.FlurryAgent;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Privacy;
import com.sromku.simple.fb.entities.Video;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import za.co.norberex.kophou.KopHouApplication;
import za.co.norberex.kophou.R;
import za.co.norberex.kophou.game.GameSession;
import za.co.norberex.kophou.model.Deck;
import za.co.norberex.kophou.model.DeckAdapter;
import za.co.norberex.kophou.model.GameHistoryItem;
import za.co.norberex.kophou.model.GameHistorySync;
import za.co.norberex.kophou.model.Manifest;
import za.co.norberex.kophou.services.AudioService;
import za.co.norberex.kophou.services.ResultsListener;
import za.co.norberex.kophou.services.ShopService;
import za.co.norberex.kophou.util.CustomDialog;
import za.co.norberex.kophou.util.FileSystem;
import za.co.norberex.kophou.util.Helper;

/**
 * Acts as the GameSession delegate and the grid's item-click listener. Every delegate callback
 * that touches views wraps its work in runOnUiThread, so the session may call them from any
 * thread.
 */
public class MainActivity extends Activity implements GameSession.IGameSessionDelegate, AdapterView.OnItemClickListener {

    /**
     * Holds the activity itself so anonymous listeners and runnables, where this means the inner
     * object, can pass it as the Context for CustomDialog.
     */
    private final Activity self;

    private View contentView;

    // panes
    private GridView gridView;
    private FrameLayout categoryCardFrame, categoryCardFrameFront, categoryCardFrameBack;
    private ImageView categoryCardFront, categoryCardBack;
    private TextView categoryCardDescriptionText;
    private HighlightImageButton categoryCardPlayButton;
    private FrameLayout categoryCardPurchaseFrame;
    private HighlightImageButton categoryCardPurchaseButton;
    private TextView categoryCardPurchaseButtonText;
    private ProgressBar categoryCardPurchaseButtonProgress;
    private HighlightImageButton categoryCardCloseButton;
    private View screenBlur;
    private FrameLayout playingCardFrameOne, playingCardFrameTwo;
    private TextView playingCardTextOne, playingCardTextTwo;
    private View playingCardTintOne, playingCardTintTwo;
    private TextView playingCardTimerTextOne, playingCardTimerTextTwo;
    private View playingCardEmptySurfaceOne, playingCardEmptySurfaceTwo;
    private FrameLayout playingCardResultsFrame;
    private FrameLayout resultsFrame;
    private TextView resultsCorrectView;
    private TextView resultsHistoryView;
    private HighlightImageButton watchVideoButton;
    private FrameLayout videoViewFrame;
    private VideoView videoPlaybackView;
    private TextView videoPlaybackViewText;
    private FrameLayout videoLayout;

    private FrameLayout helpButtonFrame, shareButtonFrame, emptyShareHelpButtonFrame;

    // shake
    private GameSession gameSession;

    // button helpers
    private HighlightImageButton helpButton, shareButton;
    /**
     * Ten density-independent pixels in device pixels, rounded to nearest: at density 2.0 it is
     * (int)(20 + 0.5) = 20. The help and share buttons rest this far from their cell edge when
     * swung in, and the tap wiggle moves them twice as far.
     */
    private int buttonSpacing;

    // grid view
    private MergeAdapter mergeAdapter;
    private ArrayList<Deck> standardDecks, premiumDecks;
    private DeckAdapter standardAdapter, premiumAdapter;
    private FrameLayout gridViewSectionSplitLeft, gridViewSectionSplitCenter, gridViewSectionSplitRight;
    /**
     * True while the help and share buttons are swung into view at the top of the grid. The scroll
     * listener flips it, the blur animations choose between fading and snapping by it, and the tap
     * animations do nothing while it is false.
     */
    private boolean buttonsAnimated;
    /**
     * Views tagged grid_blur found among the grid's current children. Each blur or button
     * animation looks them up again, since the grid may have recreated or recycled its child views
     * since the last call.
     */
    private ArrayList<View> gridBlurViews;
    /**
     * Adapter position of the help button, the first cell; the scroll listener treats a first
     * visible position equal to it as the button row being in view.
     */
    private int gridviewButtonsPositionOffset = 0;
    /**
     * Adapter position of the first deck. onCreate sets it to the column count, since the button
     * row always fills exactly one row: with three columns help, filler and share take positions 0
     * to 2, so decks start at 3.
     */
    private int gridviewDeckPositionOffset = 2;
    /**
     * Two on normal screens and three on large or xlarge ones; buildGrid pads every section to a
     * multiple of it, and the inflated split and restore rows come in that many pieces.
     */
    private int numGridViewCols;

    // misc
    private ShopService shopService;
    private AudioService audioService;
    /**
     * The waiting dialog currently on screen, if any; hideDialog dismisses and clears it, and does
     * nothing when it is null.
     */
    private Dialog customDialog;

    /**
     * Request code for the purchase page opened in WebActivity; onActivityResult uses it to tell a
     * purchase return from results meant for the Facebook login flow.
     */
    private final int ACTIVITY_RESULT_PURCHASE_REDIRECT = 203;
    private boolean isLargeLayout;
    private FrameLayout restorePurchaseButtonLeftLayout, restorePurchaseButtonCenterLayout, restorePurchaseButtonRightLayout;

    /**
     * Stores the instance in self before any lifecycle method runs, so listeners created later can
     * reach it.
     */
    public MainActivity() {
        self = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the analytics session with the app's key; onStop ends it, so the pair brackets
        // the time the screen is visible.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_analytics_id));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        // The overlay's timer stops with the screen. The video view prepares its video again on
        // return, and playVideo's prepared listener then starts a new timer.
        if (gameHistorySyncTimer != null)
            gameHistorySyncTimer.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Push setup comes first: it registers the push receivers and shows any push event carried
        // by the launch intent, which needs only the activity as a Context, not the layout.
        setupPush();

        // The deck manifest must be restored before loadActivity, because buildGrid reads the
        // standard and premium deck lists from it.
        Manifest.getInstance().restore();

        // Masks out the screen-size bits; large and xlarge screens get a three-column grid, every
        // other size two columns.
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            isLargeLayout = true;
            numGridViewCols = 3;
        } else {
            isLargeLayout = false;
            numGridViewCols = 2;
        }
        // Keeps the deck offset in step with the column count chosen above; preloadViews and
        // buildGrid both read numGridViewCols, so it must be set before loadActivity.
        gridviewDeckPositionOffset = numGridViewCols;

        loadActivity();
        setupFacebookShare();
    }

    /**
     * Registers the message and registration receivers, starts the push manager and asks it to
     * register this device. A failing onStartup is swallowed and registration is still requested.
     * Finally the launch intent is checked so a push that opened the app is shown once.
     */
    private void setupPush() {
        registerReceivers();
        //Create and start push manager
        PushManager pushManager = PushManager.getInstance(this);
        try {
            pushManager.onStartup(this);
        } catch(Exception e) {
            //push notifications are not available
        }
        //Register for push!
        pushManager.registerForPushNotifications();
        //Basic push notification handling. Push message is available in the intent extras
        Intent intent = getIntent();
        checkMessage(intent);
    }

    /**
     * Sets the Facebook library's global configuration with the app id and a single publish
     * permission. The instance that uses it is fetched later in onResume, so this must run first,
     * which onCreate ensures.
     */
    private void setupFacebookShare() {
        Permission[] permissions = new Permission[] {
                Permission.PUBLISH_ACTION,
        };

        SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                .setAppId(getString(R.string.facebook_app_id))
                .setNamespace("za.co.norberex.kophou")
                .setPermissions(permissions)
                .build();

        SimpleFacebook.setConfiguration(configuration);
    }

    /**
     * Window features must be requested before setContentView, or the platform throws; the
     * full-screen flag goes on at the same point. The services are created before preloadViews and
     * buildGrid because the listeners wired there call them.
     */
    private void loadActivity() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        shopService = ShopService.getInstance();
        audioService = new AudioService(this);

        // preloadViews must run before buildGrid: it finds the grid and inflates the button, split
        // and restore rows that buildGrid adds to the merge adapter.
        preloadViews();
        buildGrid();
    }

    /**
     * Builds the grid from up to five kinds of rows: the help and share row, the standard decks,
     * then, only when premium decks exist, a split row, the premium decks and a restore-purchase
     * row. Every row holds exactly numGridViewCols cells, so each section starts at the left edge.
     */
    private void buildGrid() {
        gridView.setNumColumns(numGridViewCols);

        standardDecks = Manifest.getInstance().standardDecks();
        premiumDecks = Manifest.getInstance().premiumDecks();

        Log.d("TAG", "STANDARD: " + standardDecks.size());

        // Pads the standard list with new Deck objects up to a full row: with 3 columns and 7
        // decks, 7 % 3 = 1, so 2 fillers make 9. onItemClick ignores any cell whose deck id is 0.
        int standardMod = standardDecks.size() % numGridViewCols;
        if (standardMod != 0) {
            // fill row
            for (int i = 0; i < numGridViewCols - standardMod; i++) {
                standardDecks.add(new Deck());
            }
        }

        // Premium fillers are marked premium to match the section they sit in. An empty premium
        // list gets no fillers and, below, no split or restore rows.
        int premiumMod = premiumDecks.size() % numGridViewCols;
        if (premiumDecks.size() > 0 && premiumMod != 0) {
            // fill row
            for (int i = 0; i < numGridViewCols - premiumMod; i++) {
                Deck deck = new Deck();
                deck.isPremium = true;
                premiumDecks.add(deck);
            }
        }

        standardAdapter = new DeckAdapter(this, standardDecks);

        mergeAdapter = new MergeAdapter();
        // The header views are added as disabled, so the grid does not treat them as clickable
        // items; their buttons handle their own touches. On three columns an empty cell sits
        // between help and share to complete the row.
        mergeAdapter.addView(helpButtonFrame, false);
        // filler
        if (numGridViewCols == 3)
            mergeAdapter.addView(emptyShareHelpButtonFrame, false);
        mergeAdapter.addView(shareButtonFrame, false);
        mergeAdapter.addAdapter(standardAdapter);

        // section split
        if (premiumDecks.size() > 0) {
            mergeAdapter.addView(gridViewSectionSplitLeft, false);
            if (numGridViewCols == 3)
                mergeAdapter.addView(gridViewSectionSplitCenter, false);
            mergeAdapter.addView(gridViewSectionSplitRight, false);
            premiumAdapter = new DeckAdapter(this, premiumDecks);
            mergeAdapter.addAdapter(premiumAdapter);
            mergeAdapter.addView(restorePurchaseButtonLeftLayout, false);
            if (numGridViewCols == 3)
                mergeAdapter.addView(restorePurchaseButtonCenterLayout, false);
            mergeAdapter.addView(restorePurchaseButtonRightLayout, false);
        }

        gridView.setAdapter(mergeAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling settles with the button row first visible and its top exactly at
                // the grid's top, the shortcut-down sound plays. Child index 0 here is the first
                // visible child, because the offset is 0.
                if (gridView.getFirstVisiblePosition() == gridviewButtonsPositionOffset) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // play down
                        if (view.getChildAt(gridviewButtonsPositionOffset).getTop() == 0) {
                            audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_SHORTCUT_DOWN);
                        }
                    }
                } else {
                    // Settling anywhere else clears the flag, so the next arrival at the top
                    // swings the buttons in again.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && buttonsAnimated) {
                        buttonsAnimated = false;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Reaching the button row swings the buttons in once; scrolling on until a deck
                // row is first visible swings them out with the shortcut-up sound. The blur
                // animation starts before the flag changes, because the blur methods fade only
                // while the flag still holds its old value.
                if (gridView.getFirstVisiblePosition() == gridviewButtonsPositionOffset && !buttonsAnimated) {
                    animateGridBlurIn();
                    animateButtonsIn(null);
                    buttonsAnimated = true;
                } else if (gridView.getFirstVisiblePosition() >= gridviewDeckPositionOffset && buttonsAnimated) {
                    animateGridBlurOut();
                    animateButtonsOut(null);

                    audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_SHORTCUT_UP);
                    buttonsAnimated = false;
                }
            }
        });

        // skip past the buttons to the decks
        gridView.setSelection(gridviewDeckPositionOffset);
        // The grid starts scrolled to the first deck, with the buttons out of view, so the flag
        // must read false; this also resets it when restorePurchases rebuilds the grid.
        buttonsAnimated = false;
    }

    /**
     * After buildGrid has reloaded the deck lists, swaps currentDeck for the Deck object in them
     * with the same id and refreshes the open card from it, so the card reflects the rebuilt data
     * such as its isPremium flag. Standard decks are searched first; if no id matches, currentDeck
     * and the card stay as they were.
     */
    private void reloadCurrentDeck() {
        for (Deck deck : standardDecks) {
            if (deck.deckId == currentDeck.deckId) {
                currentDeck = deck;
                setCategoryCardData(deck);
                return;
            }
        }

        for (Deck deck : premiumDecks) {
            if (deck.deckId == currentDeck.deckId) {
                currentDeck = deck;
                setCategoryCardData(deck);
                return;
            }
        }
    }

    /**
     * Looks up every pane in the layout once, wires the swipe gestures, inflates the grid's header
     * rows and sets the help and share buttons' starting positions. numGridViewCols must already
     * be set, since card sizing and which split and restore rows get inflated depend on it.
     */
    private void preloadViews() {
        contentView = findViewById(R.id.fullscreen_content);
        // Keeping the screen on for the whole activity stops the display from sleeping during a
        // timed round or while a video plays.
        contentView.setKeepScreenOn(true);

        this.gridView = (GridView) contentView.findViewById(R.id.grid);

        // card
        categoryCardFrame = (FrameLayout)contentView.findViewById(R.id.category_card_frame);
        categoryCardFrameFront = (FrameLayout)contentView.findViewById(R.id.category_card_frame_front);
        categoryCardFrameBack = (FrameLayout)contentView.findViewById(R.id.category_card_frame_back);

        // ensure correct sizing for category cards
        if (numGridViewCols > 2) {
            // Only the three-column layout sizes the category card faces in code. When either
            // screen side in pixels exceeds the card's dp size, both faces get the card size in
            // pixels: at density 2.0 that is 734 by 1130. Otherwise the faces take the full screen
            // size.
            FrameLayout.LayoutParams categoryCardFrameBackLayoutParams = (FrameLayout.LayoutParams)categoryCardFrameBack.getLayoutParams();
            FrameLayout.LayoutParams categoryCardFrameFrontLayoutParams = (FrameLayout.LayoutParams)categoryCardFrameFront.getLayoutParams();
            int width;
            int height;

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            if (metrics.heightPixels > CARD_HEIGHT || metrics.widthPixels > CARD_WIDTH) {
                // limit max dimensions to CARD_WIDTH and CARD_HEIGHT dp
                width = (int)(CARD_WIDTH * metrics.density);
                height = (int)(CARD_HEIGHT * metrics.density);
            } else {
                // small screen, fit screen dimensions
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            }
            categoryCardFrameBackLayoutParams.width = width;
            categoryCardFrameBackLayoutParams.height = height;
            categoryCardFrameFrontLayoutParams.width = width;
            categoryCardFrameFrontLayoutParams.height = height;
            categoryCardFrameBack.setLayoutParams(categoryCardFrameBackLayoutParams);
            categoryCardFrameFront.setLayoutParams(categoryCardFrameFrontLayoutParams);
        }

        categoryCardFront = (ImageView)categoryCardFrameFront.findViewById(R.id.category_card_front);
        categoryCardBack = (ImageView)categoryCardFrameBack.findViewById(R.id.category_card_back);
        categoryCardDescriptionText = (TextView)categoryCardFrameBack.findViewById(R.id.category_card_description);
        categoryCardPlayButton = (HighlightImageButton)categoryCardFrameBack.findViewById(R.id.category_card_play_button);
        categoryCardPurchaseFrame = (FrameLayout)categoryCardFrameBack.findViewById(R.id.category_card_purchase_frame);
        categoryCardPurchaseButton = (HighlightImageButton)categoryCardPurchaseFrame.findViewById(R.id.category_card_purchase_button);
        categoryCardPurchaseButtonText = (TextView)categoryCardPurchaseFrame.findViewById(R.id.category_card_purchase_button_text);
        categoryCardPurchaseButtonProgress = (ProgressBar)categoryCardFrameBack.findViewById(R.id.category_card_purchase_button_progress);
        categoryCardCloseButton = (HighlightImageButton)categoryCardFrameBack.findViewById(R.id.category_card_close_button);

        screenBlur = contentView.findViewById(R.id.screen_blur);

        // game window
        playingCardFrameOne = (FrameLayout)contentView.findViewById(R.id.playing_card_layout_one);
        playingCardTextOne = (TextView)playingCardFrameOne.findViewById(R.id.playing_card_text);
        playingCardTintOne = playingCardFrameOne.findViewById(R.id.playing_card_tint);
        playingCardTimerTextOne = (TextView)playingCardFrameOne.findViewById(R.id.playing_card_timer_text);
        playingCardEmptySurfaceOne = playingCardFrameOne.findViewById(R.id.playing_card_empty_surface);
        playingCardFrameTwo = (FrameLayout)contentView.findViewById(R.id.playing_card_layout_two);
        playingCardTextTwo = (TextView)playingCardFrameTwo.findViewById(R.id.playing_card_text);
        playingCardTintTwo = playingCardFrameTwo.findViewById(R.id.playing_card_tint);
        playingCardTimerTextTwo = (TextView)playingCardFrameTwo.findViewById(R.id.playing_card_timer_text);
        playingCardEmptySurfaceTwo = playingCardFrameTwo.findViewById(R.id.playing_card_empty_surface);
        playingCardResultsFrame = (FrameLayout)contentView.findViewById(R.id.playing_card_results_layout);

        // The results strip reuses the playing card layout, set up once as the play-again card:
        // its own tint, no timer and the play-again label shown.
        playingCardResultsFrame.findViewById(R.id.playing_card_tint).setBackgroundColor(getResources().getColor(R.color.playing_card_tint_play_again));
        playingCardResultsFrame.findViewById(R.id.playing_card_timer_text).setVisibility(View.GONE);
        playingCardResultsFrame.findViewById(R.id.playing_card_play_again).setVisibility(View.VISIBLE);

        // results
        resultsFrame = (FrameLayout)contentView.findViewById(R.id.results_layout);
        resultsCorrectView = (TextView)resultsFrame.findViewById(R.id.results_correct_count);
        resultsHistoryView = (TextView)resultsFrame.findViewById(R.id.results_history);
        resultsHistoryView.setMovementMethod(new ScrollingMovementMethod()); // make the history scrollable
        watchVideoButton = (HighlightImageButton)resultsFrame.findViewById(R.id.results_watch_video_button);

        // video player
        videoViewFrame = (FrameLayout)contentView.findViewById(R.id.video_view_layout);
        videoPlaybackView = (VideoView)videoViewFrame.findViewById(R.id.video_playback_view);
        videoPlaybackViewText = (TextView)videoViewFrame.findViewById(R.id.video_playback_view_text);
        videoLayout = (FrameLayout)videoViewFrame.findViewById(R.id.video_layout);

        // Tapping the recorded video toggles pause and play on release. Returning true consumes
        // every event here, so touches on the video itself never reach the frame's swipe-down
        // listener.
        videoPlaybackView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if (videoPlaybackView.isPlaying())
                        videoPlaybackView.pause();
                    else
                        videoPlaybackView.start();
                }
                return true;
            }
        });


        // gesture listener
        final GestureListener gestureListener = new GestureListener();
        // Both swipe listeners share one detector and listener. After onTouchEvent reports a
        // gesture, each reads lastGestureDirection and acts only on its own direction; other
        // gestures are consumed without effect.
        final GestureDetector gestureDetector = new GestureDetector(this, gestureListener);
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                if (gestureDetector.onTouchEvent(event)) {
                    handled = true;
                    // Swipe down leaves the round from any of its panes. The order matters:
                    // playback and its overlay timer stop, the recorder and camera are released,
                    // the play-again strip slides away if shown, the session is stopped, which
                    // saves the deck, and only then is the swiped pane tucked back into the
                    // category card.
                    if (gestureListener.lastGestureDirection == GestureListener.GestureDirection.GESTURE_DIRECTION_DOWN) {
                        stopVideoPlayback();
                        if (isRecording)
                            stopRecording();
                        if (playingCardResultsFrame.getVisibility() == View.VISIBLE) {
                            // we are in summary
                            animatePlayAgainCancel();
                        }
                        stopGameSession();
                        animatePlayCancel(v);
                    }
                }
                return handled;
            }
        };

        // play cancel event
        playingCardFrameOne.setOnTouchListener(listener);
        playingCardFrameTwo.setOnTouchListener(listener);
        resultsFrame.setOnTouchListener(listener);
        videoViewFrame.setOnTouchListener(listener);

        View.OnTouchListener playAgainListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                if (gestureDetector.onTouchEvent(event)) {
                    handled = true;
                    // Swipe up on the play-again strip starts a new round with the same deck.
                    if (gestureListener.lastGestureDirection == GestureListener.GestureDirection.GESTURE_DIRECTION_UP) {
                        stopVideoPlayback();
                        audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_SHORTCUT_UP);
                        animatePlayAgain();
                    }
                }
                return handled;
            }
        };

        playingCardResultsFrame.setOnTouchListener(playAgainListener);

        // help, share
        LayoutInflater inflater = getLayoutInflater();
        // The help, share and filler rows are inflated without a parent because the merge adapter
        // hands them to the grid as cells.
        helpButtonFrame = (FrameLayout)inflater.inflate(R.layout.help_button_layout, null);
        shareButtonFrame = (FrameLayout)inflater.inflate(R.layout.share_button_layout, null);
        emptyShareHelpButtonFrame = (FrameLayout)inflater.inflate(R.layout.empty_share_help_layout, null);
        helpButton = (HighlightImageButton)helpButtonFrame.findViewById(R.id.help_button);
        shareButton = (HighlightImageButton)shareButtonFrame.findViewById(R.id.share_button);

        // pivot the buttons
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Parks the buttons half a screen out from their cells: with a 1080-pixel-wide screen and
        // 20-pixel spacing, help sits at x -520 and share at 520. animateButtonsOut returns them
        // to exactly these values, and animateButtonsIn brings them to -20 and 20.
        final int screenWidthHalf = metrics.widthPixels / 2;
        final float scale = getResources().getDisplayMetrics().density;
        buttonSpacing = (int) (10 * scale + 0.5f);
        ViewHelper.setX(helpButton, -screenWidthHalf + buttonSpacing);
        ViewHelper.setX(shareButton, screenWidthHalf - buttonSpacing);
        // Help tilts around its top-left corner. The share pivot set here is replaced by its own
        // width, its top-right corner, each time animateButtonsIn runs.
        ViewHelper.setPivotX(helpButton, 0.0f);
        ViewHelper.setPivotY(helpButton, 0.0f);
        ViewHelper.setPivotX(shareButton, screenWidthHalf);
        ViewHelper.setPivotY(shareButton, 0.0f);

        // video recording
        videoRecordSurface = (SurfaceView)findViewById(R.id.video_surface);
        // The camera preview surface stays hidden until startRecording shows it.
        videoRecordSurface.setVisibility(View.GONE);
        // Split and restore rows come in two cells on two columns and three on three, so each
        // fills one grid row. The center pieces are inflated only for three columns and stay null
        // otherwise; buildGrid and setupButtonHighlights touch them only in that case.
        if (numGridViewCols == 2) {
            gridViewSectionSplitLeft = (FrameLayout)inflater.inflate(R.layout.gridview_section_split_two_left, null);
            gridViewSectionSplitRight = (FrameLayout)inflater.inflate(R.layout.gridview_section_split_two_right, null);
        } else {
            gridViewSectionSplitLeft = (FrameLayout)inflater.inflate(R.layout.gridview_section_split_three_left, null);
            gridViewSectionSplitRight = (FrameLayout)inflater.inflate(R.layout.gridview_section_split_three_right, null);
            gridViewSectionSplitCenter = (FrameLayout)inflater.inflate(R.layout.gridview_section_split_three_center, null);
        }

        if (numGridViewCols == 2) {
            restorePurchaseButtonLeftLayout = (FrameLayout)inflater.inflate(R.layout.restore_purchase_split_two_left, null);
            restorePurchaseButtonRightLayout = (FrameLayout)inflater.inflate(R.layout.restore_purchase_split_two_right, null);
        } else {
            restorePurchaseButtonLeftLayout = (FrameLayout)inflater.inflate(R.layout.restore_purchase_split_three_left, null);
            restorePurchaseButtonRightLayout = (FrameLayout)inflater.inflate(R.layout.restore_purchase_split_three_right, null);
            restorePurchaseButtonCenterLayout = (FrameLayout)inflater.inflate(R.layout.restore_purchase_split_three_center, null);
        }

        // fullscreen video
        fullScreenVideoLayout = (FrameLayout)contentView.findViewById(R.id.full_screen_video_layout);
        // Any tap on the full-screen help video, on release, ends it and restores portrait
        // orientation.
        fullScreenVideoView = (VideoView)fullScreenVideoLayout.findViewById(R.id.fullscreen_video_view);
        fullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    stopFullScreenVideoClicked();
                }
                return true;
            }
        });

        setupButtonHighlights();
        setupHardwareLayers();
    }

    /**
     * Each highlight button follows one pattern: touch down shows the highlighted look, release
     * restores it and runs the action, and cancel only restores it. On two columns the restore
     * button is split over two cells, so one listener highlights both halves together.
     */
    private void setupButtonHighlights() {
        // custom button highlights
        if (numGridViewCols == 2) {
            final HighlightImageButton restorePurchaseLeftButton = (HighlightImageButton)restorePurchaseButtonLeftLayout.findViewById(R.id.restore_purchase_button_left);
            final HighlightImageButton restorePurchaseRightButton = (HighlightImageButton)restorePurchaseButtonRightLayout.findViewById(R.id.restore_purchase_button_right);
            HighlightButtonEventListener restoreEventListener = new HighlightButtonEventListener() {
                @Override
                public void onEventTouchDown() {
                    restorePurchaseLeftButton.setImageResource(R.drawable.restore_purchase_button_left_highlight);
                    restorePurchaseRightButton.setImageResource(R.drawable.restore_purchase_button_right_highlight);
                }

                @Override
                public void onEventTouchUp() {
                    restorePurchaseLeftButton.setImageResource(R.drawable.restore_purchase_button_left);
                    restorePurchaseRightButton.setImageResource(R.drawable.restore_purchase_button_right);
                    restorePurchases();
                }

                @Override
                public void onEventTouchCancel() {
                    restorePurchaseLeftButton.setImageResource(R.drawable.restore_purchase_button_left);
                    restorePurchaseRightButton.setImageResource(R.drawable.restore_purchase_button_right);
                }
            };
            restorePurchaseLeftButton.setHighlightButtonEventListener(restoreEventListener);
            restorePurchaseRightButton.setHighlightButtonEventListener(restoreEventListener);
        } else {
            final HighlightImageButton restorePurchaseCenterButton = (HighlightImageButton)restorePurchaseButtonCenterLayout.findViewById(R.id.restore_purchase_button_center);
            HighlightButtonEventListener restoreEventListener = new HighlightButtonEventListener() {
                @Override
                public void onEventTouchDown() {
                    restorePurchaseCenterButton.setImageResource(R.drawable.restore_purchase_button_highlighted);
                }

                @Override
                public void onEventTouchUp() {
                    restorePurchaseCenterButton.setImageResource(R.drawable.restore_purchase_button);
                    restorePurchases();
                }

                @Override
                public void onEventTouchCancel() {
                    restorePurchaseCenterButton.setImageResource(R.drawable.restore_purchase_button);
                }
            };
            restorePurchaseCenterButton.setHighlightButtonEventListener(restoreEventListener);
        }

        categoryCardCloseButton.setHighlightButtonEventListener(new HighlightButtonEventListener() {
            @Override
            public void onEventTouchDown() {
                categoryCardCloseButton.setColorFilter(getResources().getColor(R.color.button_color_filter));
            }

            @Override
            public void onEventTouchUp() {
                categoryCardCloseButton.setColorFilter(null);
                dismissCategoryCard();
            }

            @Override
            public void onEventTouchCancel() {
                categoryCardCloseButton.setColorFilter(null);
            }
        });

        categoryCardPlayButton.setHighlightButtonEventListener(new HighlightButtonEventListener() {
            @Override
            public void onEventTouchDown() {
                categoryCardPlayButton.setColorFilter(getResources().getColor(R.color.button_color_filter));
            }

            @Override
            public void onEventTouchUp() {
                categoryCardPlayButton.setColorFilter(null);
                initiatePlayFromCategory();
            }

            @Override
            public void onEventTouchCancel() {
                categoryCardPlayButton.setColorFilter(null);
            }
        });

        categoryCardPurchaseButton.setHighlightButtonEventListener(new HighlightButtonEventListener() {
            @Override
            public void onEventTouchDown() {
                categoryCardPurchaseButton.setImageResource(R.drawable.deck_purchase_button_highlight);
            }

            @Override
            public void onEventTouchUp() {
                categoryCardPurchaseButton.setImageResource(R.drawable.deck_purchase_button);
                purchaseButtonClicked();
            }

            @Override
            public void onEventTouchCancel() {
                categoryCardPurchaseButton.setImageResource(R.drawable.deck_purchase_button);
            }
        });

        watchVideoButton.setHighlightButtonEventListener(new HighlightButtonEventListener() {
            @Override
            public void onEventTouchDown() {
                watchVideoButton.setColorFilter(getResources().getColor(R.color.button_color_filter));
            }

            @Override
            public void onEventTouchUp() {
                watchVideoButton.setColorFilter(null);
                watchVideoClicked();
            }

            @Override
            public void onEventTouchCancel() {
                watchVideoButton.setColorFilter(null);
            }
        });

        final HighlightImageButton shareVideoButton = (HighlightImageButton)videoViewFrame.findViewById(R.id.share_video_button);
        shareVideoButton.setHighlightButtonEventListener(new HighlightButtonEventListener() {
            @Override
            public void onEventTouchDown() {
                shareVideoButton.setColorFilter(getResources().getColor(R.color.button_color_filter));
            }

            @Override
            public void onEventTouchUp() {
                shareVideoButton.setColorFilter(null);
                shareVideoButtonClicked();
            }

            @Override
            public void onEventTouchCancel() {
                shareVideoButton.setColorFilter(null);
            }
        });

        helpButton.setHighlightButtonEventListener(new HighlightButtonEventListener() {
            @Override
            public void onEventTouchDown() {
                helpButton.setImageResource(R.drawable.help_button_highlight);
            }

            @Override
            public void onEventTouchUp() {
                helpButton.setImageResource(R.drawable.help_button);
                // The help video opens only after the wiggle animation ends, and the wiggle runs
                // only while the buttons are swung in, so a tap on a parked button does nothing.
                animateHelpButtonTapped(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        helpButtonClicked(true);
                    }
                });
            }

            // A cancelled touch is treated as a release, so the wiggle and the help video still
            // follow.
            @Override
            public void onEventTouchCancel() {
                onEventTouchUp();
            }
        });

        shareButton.setHighlightButtonEventListener(new HighlightButtonEventListener() {
            @Override
            public void onEventTouchDown() {
                shareButton.setImageResource(R.drawable.share_button_highlight);
            }

            @Override
            public void onEventTouchUp() {
                shareButton.setImageResource(R.drawable.share_button);
                animateShareButtonTapped(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        shareButtonClicked();
                    }
                });
            }

            // As with help, a cancelled touch runs the share action too.
            @Override
            public void onEventTouchCancel() {
                onEventTouchUp();
            }
        });
    }

    /**
     * On API 11 and later the animated panes and buttons get hardware layers; older versions skip
     * this.
     */
    private void setupHardwareLayers() {
        // caching
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            gridView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            categoryCardFrame.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            categoryCardFrameFront.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            categoryCardFrameBack.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            screenBlur.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            playingCardFrameOne.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            playingCardFrameTwo.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            playingCardResultsFrame.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            resultsFrame.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            helpButton.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            shareButton.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    /**
     * Stops the recorded video if it is playing and hides it in any case. Cancelling the overlay
     * timer stops its 10 ms polling; a new one is made the next time the video is prepared.
     */
    private void stopVideoPlayback() {
        if (videoPlaybackView.isPlaying())
            videoPlaybackView.stopPlayback();
        videoPlaybackView.setVisibility(View.GONE);
        if (gameHistorySyncTimer != null)
            gameHistorySyncTimer.cancel();
    }

    /**
     * Saves the current deck before stopping the session, then drops the reference. Several
     * delegate runnables and the low-time timer check gameSession for null, so work arriving after
     * this skips its updates. With no session the method does nothing.
     */
    private void stopGameSession() {
        if (gameSession != null) {
            if (currentDeck != null)
                currentDeck.save();
            gameSession.stop();
            gameSession = null; // dealloc
        }
    }

    /**
     * Leaving the screen ends any round: recording stops, sound stops and the push receivers go,
     * to be registered again in onResume. A visible playing card is tucked back into the category
     * card before the session is stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();

        stopRecording();

        // stop audio
        audioService.stopSound();

        // stop push receivers
        unregisterReceivers();

        if (gameSession != null) {
            if (playingCardFrameOne.getVisibility() == View.VISIBLE)
                animatePlayCancel(playingCardFrameOne);
            if (playingCardFrameTwo.getVisibility() == View.VISIBLE)
                animatePlayCancel(playingCardFrameTwo);
            stopGameSession();
        }
    }

    /**
     * The new intent replaces the stored one first, because resetIntentValues clears the push
     * extras from getIntent(), not from its caller's argument.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        checkMessage(intent);
    }

    /**
     * The Facebook instance is fetched again with this activity on every resume; onActivityResult
     * and the share methods use it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        simpleFacebook = SimpleFacebook.getInstance(this);
        registerReceivers();
        // on first launch grab attention and display help
        if (KopHouApplication.isFirstLaunch) {
            // Clearing the application-wide flag first keeps this welcome sequence to one run.
            KopHouApplication.isFirstLaunch = false;

            // trigger after a second
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After one second the grid jumps to the top and the buttons swing in;
                            // once they land, the blur fades in and the help video plays once
                            // without looping. The Handler made here posts to the main thread, so
                            // runOnUiThread runs its body at once.
                            gridView.setSelection(0);
                            animateButtonsIn(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The flag is set false so animateGridBlurIn fades the blur
                                    // instead of snapping it, then true so scroll handling knows
                                    // the buttons are in.
                                    buttonsAnimated = false;
                                    animateGridBlurIn();
                                    buttonsAnimated = true;
                                    helpButtonClicked(false);
                                }
                            });
                        }
                    });

                }
            }, 1000);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A return from the purchase page restores purchases, which rebuilds the grid when the
        // merge changes anything. Every other result is passed to the Facebook library for its
        // login flow.
        if (requestCode == ACTIVITY_RESULT_PURCHASE_REDIRECT) {
            // returned from purchase, refresh index
            restorePurchases();
        } else {
            simpleFacebook.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
    @Override
    public void onItemClick(AdapterView<?> gridView, View item, int position, long id) {
        // store item we zoomed to
        categoryItemThumbView = item;
        // The tapped cell was stored above so the card can later zoom back into it. Cells whose
        // deck has id 0 open nothing.
        currentDeck = (Deck) gridView.getItemAtPosition(position);
        // The no-op click listener makes the blur absorb taps; zoomImageFromThumb then replaces it
        // with one that dismisses the card.
        if (currentDeck.deckId != 0) {
            setCategoryCardData(currentDeck);

            // block interaction until animation completed
            screenBlur.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            zoomImageFromThumb(item);
        }
    }

    /**
     * The deck shown on the category card. Set by onItemClick, swapped by reloadCurrentDeck, read
     * when a round starts or restarts, a purchase is made or a video is shared, and cleared at the
     * end of animatePlayCancel.
     */
    private Deck currentDeck;

    /**
     * Starts a round from the open card: taps on the blur are swallowed, the card flips back to
     * its front, then it drops off screen while the first playing card grows in, and only when
     * that ends does the session start, so countdown callbacks find the playing cards in place.
     */
    private void initiatePlayFromCategory() {

        // block interaction until animation completed
        screenBlur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        flipCard(categoryCardFrameBack, categoryCardFrameFront, 750, -180.0f, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_SHORTCUT_DOWN);
                animateGameSessionStart(categoryCardFrame, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // start
                        startGameSession(currentDeck);
                    }
                });
            }
        });
    }

    /**
     * Shows a waiting dialog and asks the shop to look up the user's purchases. A false return
     * means no request was made, and an error dialog is shown at once. The dialog is created
     * through runOnUiThread, which runs immediately when already on the UI thread.
     */
    private void restorePurchases() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customDialog = CustomDialog.waitingDialog(self, getString(R.string.restoring_purchases));
                customDialog.show();
            }
        });
        // request Indexes based on what user has purchased
        boolean success = shopService.requestPurchaseRestore(new ResultsListener<JSONArray>() {
            @Override
            public void onSuccess(JSONArray indexes) {
                hideDialog();
                ArrayList<Integer> purchases = new ArrayList<Integer>();

                // The result is a JSON array of ints: [3, 7] becomes purchases [3, 7]. Only when
                // mergePurchases reports a change is the grid rebuilt and the open card refreshed.
                // An empty array shows an info dialog, a null result an error dialog, and a
                // non-numeric element makes getInt throw, which shows the failure dialog.
                try {
                    if (indexes != null) {
                        int len = indexes.length();
                        if (len > 0) {
                            for (int i=0; i < len; i++) {
                                purchases.add(indexes.getInt(i));
                            }

                            boolean reload = Manifest.getInstance().mergePurchases(purchases);
                            if (reload) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        buildGrid();
                                        if (currentDeck != null)
                                            reloadCurrentDeck();
                                    }
                                });
                            }
                        } else {
                            // no purchases
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideDialog();
                                    CustomDialog.infoDialog(self, getString(R.string.restore_purchases_none)).show();
                                }
                            });
                        }
                    } else {
                        // no purchases
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideDialog();
                                CustomDialog.errorDialog(self, getString(R.string.restore_purchases_none)).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideDialog();
                            CustomDialog.errorDialog(self, getString(R.string.restore_purchases_failed)).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideDialog();
                        CustomDialog.errorDialog(self, getString(R.string.restore_purchases_failed)).show();
                    }
                });
            }
        });

        if (!success) {
            hideDialog();
            CustomDialog.errorDialog(self, getString(R.string.restore_purchases_no_email)).show();
        }
    }

    /**
     * Front-facing camera for the current round, or null when none opened. stopRecording releases
     * and clears it; startGameSession and the delegate callbacks test it to decide whether to show
     * the preview.
     */
    private Camera camera;

    /**
     * Opens the front camera, replaces any running session with a new one wired to this activity,
     * then starts recording when a camera opened. Without a camera the watch-video button is
     * hidden and the first card keeps its placeholder surface.
     */
    private void startGameSession(Deck deck) {
        // request camera
        try {
            // A failure to open the camera is only logged, and the round still starts.
            camera = CameraHelper.getDefaultFrontFacingCameraInstance();
        } catch (Exception e) {
            Log.d("TAG", e.toString());
        }

        stopGameSession();
        gameSession = new GameSession(this, deck);
        gameSession.delegate = this;
        gameSession.isTransitioning = false; // ensure we arent transitioning
        gameSession.start();

        if (camera != null) {
            // The preview surface is made fully opaque and the first card's placeholder surface is
            // hidden while the recording starts.
            ViewHelper.setAlpha(videoRecordSurface, 1.0f);
            startRecording();

            playingCardEmptySurfaceOne.setVisibility(View.GONE);
        } else {
            watchVideoButton.setVisibility(View.GONE);
            // no camera available, just leave full screen
            playingCardEmptySurfaceOne.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the card back for a deck: description as HTML, text colour when one is given, and both
     * face images. The bitmaps are kept in fields so zoomImageToThumb can recycle them when the
     * card closes.
     */
    private void setCategoryCardData(Deck deck) {
        categoryCardDescriptionText.setText(Html.fromHtml(deck.description));
        // An empty colour string keeps the previous colour; a non-empty one must be a form
        // Color.parseColor accepts, such as #RRGGBB, or it throws.
        if (!"".equals(deck.textColour)) {
            int color = Color.parseColor(deck.textColour);
            categoryCardDescriptionText.setTextColor(color);
        }

        categoryCardFrontImage = Deck.loadDeckImage(deck.deckId, Deck.CardImageType.CARD_IMAGE_TYPE_FRONT, false);
        if (categoryCardFrontImage != null)
            categoryCardFront.setImageBitmap(categoryCardFrontImage);
        categoryCardBackImage = Deck.loadDeckImage(deck.deckId, Deck.CardImageType.CARD_IMAGE_TYPE_BACK, false);
        if (categoryCardBackImage != null)
            categoryCardBack.setImageBitmap(categoryCardBackImage);

        // Premium decks swap the play button for the purchase button with a spinner until the
        // price arrives. The price comes in hundredths: 1999 shows as R19.99 and 2000 as R20.0,
        // because the float is printed as is. If pricing fails an error dialog shows and the card
        // closes after two seconds.
        if (deck.isPremium) {
            categoryCardPlayButton.setVisibility(View.GONE);
            categoryCardPurchaseFrame.setVisibility(View.VISIBLE);
            categoryCardPurchaseButtonProgress.setVisibility(View.VISIBLE);
            categoryCardPurchaseButtonText.setText("");

            // request price
            shopService.requestProductPricing(deck.deckId, new ResultsListener<Integer>() {
                @Override
                public void onSuccess(final Integer result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            categoryCardPurchaseButtonProgress.setVisibility(View.GONE);
                            categoryCardPurchaseButtonText.setText("R" + (result / 100.0f));
                        }
                    });
                }

                @Override
                public void onFailure(Throwable error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomDialog.errorDialog(self, getString(R.string.deck_pricing_failed)).show();
                            categoryCardPurchaseButtonProgress.setVisibility(View.GONE);
                            // fail
                            closeCategoryCardWithDelay(2000);
                        }
                    });
                }
            });
        } else {
            categoryCardPlayButton.setVisibility(View.VISIBLE);
            categoryCardPurchaseFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless recording. A stop that throws, as MediaRecorder does when no data has
     * been captured yet, is ignored. The recorder is released before camera.lock takes the camera
     * back, then the preview stops and the camera is released, and the placeholders cover both
     * cards again.
     */
    private void stopRecording() {
        if (isRecording) {
            // The flag drops first, so a MediaPrepareTask that has not yet passed its isRecording
            // check will not start the recorder.
            isRecording = false;
            try {
                mediaRecorder.stop();  // stop the recording
            } catch (Exception ex) {}
            releaseMediaRecorder();

            try {
                camera.lock();         // take camera access back from MediaRecorder

                camera.stopPreview();
                releaseCamera();
            } catch (Exception ex) {}

            videoRecordSurface.setVisibility(View.GONE);
            playingCardEmptySurfaceOne.setVisibility(View.VISIBLE);
            playingCardEmptySurfaceTwo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any running recording is stopped first. isRecording is set before the task runs so
     * stopRecording can cancel a start still in preparation, and the surface is shown first
     * because the recorder previews onto its holder and reads its size.
     */
    private void startRecording() {
        // stop if already recording
        if (isRecording)
            stopRecording();

        // Reset for each new recording; nothing in this class sets it back to true.
        videoProcessed = false;
        isRecording = true;
        videoRecordSurface.setVisibility(View.VISIBLE);

        // AsyncTask runs doInBackground off the UI thread and onPostExecute back on it.
        new MediaPrepareTask().execute(null, null, null);
    }

    private SurfaceView videoRecordSurface;
    private MediaRecorder mediaRecorder;
    private boolean isRecording;
    private boolean videoProcessed;

    /**
     * Prepares and starts the recorder off the UI thread, returning true only when it is
     * recording.
     */
    class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Preparing comes first and the flag is read after it, so a stopRecording during the
            // slow prepare skips start; a start that throws releases the recorder and returns
            // false.
            if (prepareVideoRecorder() && isRecording) {
                try {
                    mediaRecorder.start();
                } catch (Exception ex) {
                    releaseMediaRecorder();
                    // recorder failed to start
                    return false;
                }
                // The start time is taken only after start succeeds, so every gameHistorySync
                // offset is measured from the moment recording began and lines up with playback
                // positions.
                gameHistorySyncStartTimestamp = System.currentTimeMillis();
                return true;
            } else {
                // prepare didn't work, release the recorder
                releaseMediaRecorder();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A false result while recording is still on means the recorder could not be prepared
            // or started. The whole activity is then closed with finish(), not just the recording.
            // A stopRecording call or a camera setup failure has turned recording off, and the
            // game goes on.
            if (!result && isRecording) {
                // recording failed, close the activity
                finish();
            }
        }
    }

    /**
     * Clears the configuration, releases the native recorder and drops the reference; any
     * exception is ignored and a null recorder is a no-op.
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.reset();   // clear recorder configuration
                mediaRecorder.release(); // release the recorder object
                mediaRecorder = null;
            } catch (Exception ex) {}
        }
    }

    /**
     * Releases the camera and clears the field so later null checks see no camera; a null camera
     * is a no-op.
     */
    private void releaseCamera(){
        if (camera != null){
            try {
                // release the camera for other applications
                camera.release();
                camera = null;
            } catch (Exception ex) {}
        }
    }

    /**
     * Returns false with no camera or on any setup error. The caller then releases the recorder
     * and, unless a failed camera setup turned recording off, closes the activity.
     */
    private boolean prepareVideoRecorder() {
        if (camera != null) {

            Camera.Parameters parameters = camera.getParameters();

            List<Camera.Size> mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
            CameraHelper.getOptimalPreviewSize(mSupportedPreviewSizes,
                    videoRecordSurface.getHeight(), videoRecordSurface.getWidth());

            CamcorderProfile profile;
            // The preview is turned 90 degrees for portrait. The profile is 480p on API 11 and
            // later and the low-quality profile before that. Unlocking hands the camera over to
            // the recorder, so it must come before setCamera.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                } else {
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
                }

                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(videoRecordSurface.getHolder());
                mediaRecorder = new MediaRecorder();

                // Step 1: Unlock and set camera to MediaRecorder
                camera.unlock();
            } catch (Exception e) {
                isRecording = false; // no recording available
                releaseCamera();
                return false;
            }

            // Step 2: Set sources
            mediaRecorder.setCamera(camera);
            // MediaRecorder needs the camera and both sources before setProfile, and the output
            // file before prepare; reordering these steps makes the calls throw.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // Step 2a: Set Video profile from template
            mediaRecorder.setProfile(profile);

            // Step 3: Set output file
            mediaRecorder.setOutputFile(FileSystem.videoPath());

            try {
                mediaRecorder.prepare();
            } catch (Exception ex) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Where the category card starts and ends its zoom: the tapped cell's bounds, widened to the
     * screen's aspect ratio, and the scale that fits the card into them. zoomImageFromThumb sets
     * both and zoomImageToThumb reuses them to land the card on the same cell.
     */
    private Rect startBounds = new Rect();
    private float startScale;
    /**
     * The grid cell last tapped; dismissing the card or cancelling a round zooms the card back
     * into it.
     */
    private View categoryItemThumbView;

    /**
     * Face bitmaps loaded by setCategoryCardData; recycled and cleared when the card zooms back.
     */
    private Bitmap categoryCardFrontImage;
    private Bitmap categoryCardBackImage;
    /**
     * Polls the video position to drive the overlay text; created in playVideo's prepared listener
     * and cancelled by stopVideoPlayback and onStop.
     */
    private Timer gameHistorySyncTimer;
    /**
     * Wall-clock time in ms when the recorder started; each history entry stores its offset from
     * it.
     */
    private long gameHistorySyncStartTimestamp;
    /**
     * Overlay log of a round in time order: offset in ms, HTML text and gravity. Countdown numbers
     * and the end message are centred, cards sit at the top centre.
     */
    private ArrayList<GameHistorySync> gameHistorySync;

    /**
     * Fades the grid_blur views in. If the buttons already count as swung in, the views are simply
     * shown; otherwise each is made visible at alpha 0, stretched to its parent's size, and faded
     * to 1 over 200 ms. A cancel finishes like an end, so the views land fully visible.
     */
    private void animateGridBlurIn() {
        gridBlurViews = Helper.getViewsByTag(gridView, "grid_blur");

        if (buttonsAnimated) {
            showGridBlur();
        } else if (gridBlurViews != null) {
            final AnimatorSet set = new AnimatorSet();

            ArrayList<Animator> animators = new ArrayList<Animator>();
            for (View view : gridBlurViews) {
                ViewHelper.setAlpha(view, 0);
                // view goes in
                view.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams viewParams = view.getLayoutParams();
                // ensure we fit to parent view
                viewParams.height = ((View)view.getParent()).getHeight();
                viewParams.width = ((View)view.getParent()).getWidth();
                view.setLayoutParams(viewParams);

                animators.add(ObjectAnimator.ofFloat(view, "alpha", 1.0f).setDuration(200));
            }

            set.playTogether(animators);
            set.setInterpolator(new LinearInterpolator());

            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    onAnimationEnd(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    showGridBlur();
                }
            });

            set.start();
        }
    }

    /**
     * Shows every blur view fully opaque; does nothing when none were found.
     */
    private void showGridBlur() {
        if (gridBlurViews != null) {
            for (View view : gridBlurViews) {
                view.setVisibility(View.VISIBLE);
                ViewHelper.setAlpha(view, 1.0f);
            }
        }
    }

    /**
     * Mirror of the fade in: when the buttons already count as parked the views hide at once,
     * otherwise they fade to 0 over 200 ms and are then hidden.
     */
    private void animateGridBlurOut() {
        gridBlurViews = Helper.getViewsByTag(gridView, "grid_blur");
        if (!buttonsAnimated) {
            hideGridBlur();
        } else if (gridBlurViews != null) {
            final AnimatorSet set = new AnimatorSet();

            ArrayList<Animator> animators = new ArrayList<Animator>();
            for (View view : gridBlurViews) {
                animators.add(ObjectAnimator.ofFloat(view, "alpha", 0.0f).setDuration(200));
            }

            set.playTogether(animators);
            set.setInterpolator(new LinearInterpolator());
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    onAnimationEnd(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    hideGridBlur();
                }
            });

            set.start();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each blur view's space in its cell.
     */
    private void hideGridBlur() {
        if (gridBlurViews != null) {
            for (View view : gridBlurViews) {
                // view goes out
                view.setVisibility(View.INVISIBLE);
                ViewHelper.setAlpha(view, 0.0f);
            }
        }
    }

    /**
     * Swings the buttons back to the parked x values set in preloadViews and levels them over 200
     * ms. The screen width is measured again so the target matches the parked position; the
     * caller's listener runs on end and also on cancel.
     */
    private void animateButtonsOut(AnimatorListenerAdapter listenerAdapter) {
        // Set up the animation.
        final AnimatorSet set = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<Animator>();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int screenWidthHalf = metrics.widthPixels / 2;

        animators.addAll(Arrays.asList(
                ObjectAnimator.ofFloat(helpButton, "x", -screenWidthHalf + buttonSpacing).setDuration(200),
                ObjectAnimator.ofFloat(helpButton, "rotation", 0).setDuration(200),
                ObjectAnimator.ofFloat(shareButton, "x", screenWidthHalf - buttonSpacing).setDuration(200),
                ObjectAnimator.ofFloat(shareButton, "rotation", 0).setDuration(200)));

        set.playTogether(animators);

        set.setInterpolator(new LinearInterpolator());

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (listenerAdapter != null)
                    listenerAdapter.onAnimationEnd(animation);
            }
        });

        set.start();
    }

    /**
     * Swings help to x -buttonSpacing and share to x +buttonSpacing, each tilted 5 degrees in
     * opposite directions, over 200 ms. Only the end event reaches the caller's listener.
     */
    private void animateButtonsIn(AnimatorListenerAdapter listenerAdapter) {
        final AnimatorSet set = new AnimatorSet();

        gridBlurViews = Helper.getViewsByTag(gridView, "grid_blur");

        // Moving the share pivot to its top-right corner makes it tilt as the mirror image of
        // help, which turns around its top-left.
        ViewHelper.setPivotY(shareButton, 0);
        ViewHelper.setPivotX(shareButton, shareButton.getWidth());

        set.playTogether(
                ObjectAnimator.ofFloat(helpButton, "x", -buttonSpacing).setDuration(200),
                ObjectAnimator.ofFloat(helpButton, "rotation", 5).setDuration(200),
                ObjectAnimator.ofFloat(shareButton, "x", buttonSpacing).setDuration(200),
                ObjectAnimator.ofFloat(shareButton, "rotation", -5).setDuration(200)
        );

        set.setInterpolator(new LinearInterpolator());

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (listenerAdapter != null)
                    listenerAdapter.onAnimationEnd(animation);
            }
        });

        set.start();
    }

    /**
     * A 50 ms knock outward to twice the spacing with a small counter-tilt, then 50 ms back to the
     * resting pose, after which the caller's listener gets every event of the second step. While
     * the buttons are parked nothing runs and the listener is never called.
     */
    private void animateHelpButtonTapped(final AnimatorListenerAdapter animatorListenerAdapter) {
        if (buttonsAnimated) {
            final AnimatorSet set = new AnimatorSet();

            set.playTogether(
                    ObjectAnimator.ofFloat(helpButton, "x", -buttonSpacing * 2).setDuration(50),
                    ObjectAnimator.ofFloat(helpButton, "rotation", -2).setDuration(50)
            );

            set.setInterpolator(new LinearInterpolator());
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    final AnimatorSet set = new AnimatorSet();
                    set.playTogether(
                            ObjectAnimator.ofFloat(helpButton, "x", -buttonSpacing).setDuration(50),
                            ObjectAnimator.ofFloat(helpButton, "rotation", 5).setDuration(50)
                    );
                    set.setInterpolator(new LinearInterpolator());
                    set.addListener(animatorListenerAdapter);

                    set.start();
                }
            });

            set.start();
        }
    }

    /**
     * Mirror of the help wiggle for the share button, with the signs of x and rotation reversed.
     */
    private void animateShareButtonTapped(final AnimatorListenerAdapter animatorListenerAdapter) {
        if (buttonsAnimated) {
            final AnimatorSet set = new AnimatorSet();

            set.playTogether(
                    ObjectAnimator.ofFloat(shareButton, "x", buttonSpacing * 2).setDuration(50),
                    ObjectAnimator.ofFloat(shareButton, "rotation", 2).setDuration(50)
            );

            set.setInterpolator(new LinearInterpolator());
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    final AnimatorSet set = new AnimatorSet();
                    set.playTogether(
                            ObjectAnimator.ofFloat(shareButton, "x", buttonSpacing).setDuration(50),
                            ObjectAnimator.ofFloat(shareButton, "rotation", -5).setDuration(50)
                    );
                    set.setInterpolator(new LinearInterpolator());
                    set.addListener(animatorListenerAdapter);

                    set.start();
                }
            });

            set.start();
        }
    }

    /**
     * Creates the history list, resets the first playing card to the start text at scale 0 and the
     * second to full size at y 0 with the play tint, then over 500 ms drops v, the category card,
     * to the screen's bottom edge while the first card grows to full size. The caller's listener
     * gets every event of the set.
     */
    private void animateGameSessionStart(final View v, AnimatorListenerAdapter listenerAdapter) {
        // Set up the animation
        final AnimatorSet set = new AnimatorSet();

        gameHistorySync = new ArrayList<GameHistorySync>();
        // swap out the text
        playingCardTextOne.setText(Html.fromHtml(getResources().getString(R.string.playing_card_session_start_text)));
        playingCardFrameOne.setVisibility(View.VISIBLE);
        playingCardTimerTextOne.setVisibility(View.GONE);
        // orient / scale top one
        ViewHelper.setY(playingCardFrameOne, 0);
        ViewHelper.setScaleX(playingCardFrameOne, 0);
        ViewHelper.setScaleY(playingCardFrameOne, 0);
        playingCardTintOne.setBackgroundColor(getResources().getColor(R.color.playing_card_tint_play));

        ViewHelper.setY(playingCardFrameTwo, 0);
        ViewHelper.setScaleX(playingCardFrameTwo, 1);
        ViewHelper.setScaleY(playingCardFrameTwo, 1);
        playingCardTintTwo.setBackgroundColor(getResources().getColor(R.color.playing_card_tint_play));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        set.playTogether(
                ObjectAnimator.ofFloat(v, "y", metrics.heightPixels).setDuration(500),
                ObjectAnimator.ofFloat(playingCardFrameOne, "scaleX", 1.0f).setDuration(500),
                ObjectAnimator.ofFloat(playingCardFrameOne, "scaleY", 1.0f).setDuration(500)
        );

        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(listenerAdapter);
        set.start();

    }
    /**
     * Flips between two faces in two halves of duration: both turn halfway and shrink to 0.7,
     * their alphas swap while both are edge-on, then they turn the rest of the way and grow back.
     * With 750 ms and 180 degrees each half is 375 ms; front goes 0 to 90 to 180 and back goes
     * -180 to -90 to 0. A negative angle flips the other way.
     */
    private void flipCard(final FrameLayout front, final FrameLayout back, int duration, float maxDegrees, final AnimatorListenerAdapter listenerAdapter) {
        AnimatorSet set = new AnimatorSet();

        duration = duration / 2;

        set.playTogether(
                ObjectAnimator.ofFloat(front, "scaleX", 0.7f).setDuration(duration),
                ObjectAnimator.ofFloat(front, "scaleY", 0.7f).setDuration(duration),
                ObjectAnimator.ofFloat(back, "scaleX", 0.7f).setDuration(duration),
                ObjectAnimator.ofFloat(back, "scaleY", 0.7f).setDuration(duration),
                ObjectAnimator.ofFloat(front, "rotationY", 0.0f, maxDegrees / 2).setDuration(duration),
                ObjectAnimator.ofFloat(back, "rotationY", -maxDegrees, -maxDegrees / 2).setDuration(duration)
        );

        set.setInterpolator(new DecelerateInterpolator());

        final int halfDuration = duration;
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // flip to the back when card comes down (2nd half)
                ViewHelper.setAlpha(back, 1);
                ViewHelper.setAlpha(front, 0);

                // then let it spring down
                AnimatorSet set = new AnimatorSet();

                set.playTogether(
                        ObjectAnimator.ofFloat(front, "scaleX", 1.0f).setDuration(halfDuration),
                        ObjectAnimator.ofFloat(front, "scaleY", 1.0f).setDuration(halfDuration),
                        ObjectAnimator.ofFloat(back, "scaleX", 1.0f).setDuration(halfDuration),
                        ObjectAnimator.ofFloat(back, "scaleY", 1.0f).setDuration(halfDuration),
                        ObjectAnimator.ofFloat(front, "rotationY", maxDegrees / 2, maxDegrees).setDuration(halfDuration),
                        ObjectAnimator.ofFloat(back, "rotationY", -maxDegrees / 2, 0.0f).setDuration(halfDuration)
                );

                set.setInterpolator(new AccelerateInterpolator());
                set.addListener(listenerAdapter);
                set.start();
            }
        });
        set.start();
    }

    /**
     * Zooms the category card out of the tapped cell. Both rectangles are made relative to the
     * content view, then the cell's bounds are widened along one axis to the screen's aspect ratio
     * so one scale fits both dimensions. With the pivot at the card's top-left, x, y and scale
     * animate from those bounds to full screen over 200 ms, then the card flips to its back.
     */
    private void zoomImageFromThumb(final View thumbView) {
        screenBlur.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(screenBlur, "alpha", 0f, 1f).setDuration(500).start();

        final View deckContainer = thumbView.findViewById(R.id.deck_container);

        Rect finalBounds = new Rect();
        Point globalOffset = new Point();

        thumbView.getGlobalVisibleRect(startBounds);
        contentView.getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        float startWidth;
        float startHeight;

        // Example: screen 1080 by 1920 (ratio 0.5625) and cell 300 by 400 (0.75). The screen is
        // narrower, so the vertical branch runs: startScale = 300 / 1080, about 0.278, startHeight
        // is about 533, and top and bottom each move out by about 66.7 pixels, truncated to int by
        // the compound assignment.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            // Extend start bounds horizontally
            startScale = (float) startBounds.height() / finalBounds.height();
            startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            // Extend start bounds vertically
            startScale = (float) startBounds.width() / finalBounds.width();
            startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // The cell's deck image is hidden so the card seems lifted out of it; zoomImageToThumb
        // shows it again.
        deckContainer.setVisibility(View.INVISIBLE);

        ViewHelper.setY(categoryCardFrame, 0);
        ViewHelper.setScaleX(categoryCardFrame, 1);
        ViewHelper.setScaleY(categoryCardFrame, 1);
        categoryCardFrame.setVisibility(View.VISIBLE);

        ViewHelper.setPivotX(categoryCardFrame, 0f);
        ViewHelper.setPivotY(categoryCardFrame, 0f);

        audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_DECK_ZOOM);

        final AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(categoryCardFrame, "x", startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(categoryCardFrame, "y", startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(categoryCardFrame, "scaleX", startScale, 1f))
                .with(ObjectAnimator.ofFloat(categoryCardFrame, "scaleY", startScale, 1f));
        set.setDuration(200);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_DECK_FLIP);
                flipCard(categoryCardFrameFront, categoryCardFrameBack, 750, 180.0f, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
            }
        });
        set.start();

        // Set right after the zoom starts, replacing the no-op listener from onItemClick, so a tap
        // on the blur closes the card.
        screenBlur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCategoryCard();
            }
        });
    }

    /**
     * Closes the card: blur taps are swallowed, the front face is made visible, the blur fades
     * over 500 ms while the card flips back to its front, and then the card zooms back into the
     * stored cell.
     */
    private void dismissCategoryCard() {
        // block interaction until animation completed
        screenBlur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        categoryCardFrameFront.setVisibility(View.VISIBLE);

        ObjectAnimator.ofFloat(screenBlur, "alpha", 1f, 0f).setDuration(500).start();

        audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_DECK_FLIP_REVERSE);
        flipCard(categoryCardFrameBack, categoryCardFrameFront, 750, -180.0f, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                zoomImageToThumb(categoryItemThumbView);
            }
        });
    }

    /**
     * Animates the card from wherever it is to the start bounds and scale saved by the last zoom
     * out, over 200 ms. At the end the cell's image shows again, the card and blur are removed and
     * both face bitmaps are recycled; setCategoryCardData loads new ones before the card is next
     * shown.
     */
    private void zoomImageToThumb(final View thumbView) {
        final View deckContainer = thumbView.findViewById(R.id.deck_container);
        final AnimatorSet set = new AnimatorSet();
        audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_DECK_ZOOM);
        set
                .play(ObjectAnimator
                        .ofFloat(categoryCardFrame, "x", startBounds.left))
                .with(ObjectAnimator
                        .ofFloat(categoryCardFrame,
                                "y", startBounds.top))
                .with(ObjectAnimator
                        .ofFloat(categoryCardFrame, "scaleX", startScale))
                .with(ObjectAnimator
                        .ofFloat(categoryCardFrame,
                                "scaleY", startScale));
        set.setDuration(200);
        set.setInterpolator(new AccelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                deckContainer.setVisibility(View.VISIBLE);
                categoryCardFrame.setVisibility(View.GONE);
                screenBlur.setVisibility(View.GONE);
                if (categoryCardFrontImage != null) {
                    categoryCardFrontImage.recycle();
                    categoryCardFrontImage = null;
                }
                if (categoryCardBackImage != null) {
                    categoryCardBackImage.recycle();
                    categoryCardBackImage = null;
                }
            }
        });
        set.start();
    }

    /**
     * Slides v1 from y 0 up to -screen height while v2 comes from +screen height down to 0, over
     * 500 ms. A running session's isTransitioning flag is set at once and stays true until the
     * animation ends; after a pause has stopped the session there is none to flag.
     */
    private void cycleViews(final View v1, final View v2, AnimatorListenerAdapter listenerAdapter) {
        // shift up v1, v2 drops down active view

        if (gameSession != null)
            gameSession.isTransitioning = true;

        // Set up the animation.
        final AnimatorSet set = new AnimatorSet();

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        v1.setVisibility(View.VISIBLE);
        ViewHelper.setY(v1, 0);
        v2.setVisibility(View.VISIBLE);
        // v2 starts a full screen height below while v1 starts at the top, so both move the same
        // distance at the same linear speed and stay edge to edge.
        ViewHelper.setY(v2, metrics.heightPixels);

        set.playTogether(ObjectAnimator.ofFloat(v1, "y", -metrics.heightPixels),
                ObjectAnimator.ofFloat(v2, "y", 0));
        set.setDuration(500);
        set.setInterpolator(new LinearInterpolator());

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                v1.setVisibility(View.GONE);

                // The caller's listener runs before the session's transitioning flag is cleared.
                if (listenerAdapter != null) {
                    listenerAdapter.onAnimationEnd(animation);
                    if (gameSession != null)
                        gameSession.isTransitioning = false;
                } else {
                    if (gameSession != null)
                        gameSession.isTransitioning = false;
                }
            }
        });

        set.start();
    }

    /**
     * Raises the play-again strip from below the screen until 70 dp of it shows, with an
     * anticipate-overshoot bounce over 400 ms. It is brought to the front first, and the parent is
     * asked to lay out and redraw, which older Android versions need after bringToFront.
     */
    private void animatePlayAgainIn() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        ViewHelper.setAlpha(playingCardResultsFrame, 1);

        playingCardResultsFrame.setVisibility(View.VISIBLE);
        playingCardResultsFrame.bringToFront();
        redrawLayout(playingCardResultsFrame);
        ViewHelper.setY(playingCardResultsFrame, metrics.heightPixels);

        // Set up the animation.
        final AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(playingCardResultsFrame, "y", metrics.heightPixels - Helper.convertDpToPixel(70, this)));
        set.setDuration(400);
        set.setInterpolator(new AnticipateOvershootInterpolator());

        set.start();
    }

    /**
     * Drops the strip below the screen over 300 ms, then removes it from layout.
     */
    private void animatePlayAgainCancel() {
        final AnimatorSet set = new AnimatorSet();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        set.play(ObjectAnimator.ofFloat(playingCardResultsFrame, "y", metrics.heightPixels).setDuration(300));
        set.setInterpolator(new LinearInterpolator());

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                playingCardResultsFrame.setVisibility(View.GONE);
            }
        });
        set.start();
    }

    /**
     * Restarts the round with the same deck. The session is stopped first, which saves the deck.
     * Card one, reset to the start text, is placed at the strip's current height beneath it; both
     * rise to the top over 500 ms while the strip fades, then the results and video panes close
     * and a new session starts.
     */
    private void animatePlayAgain() {
        stopGameSession();

        // move frame one to the same position as the results
        ViewHelper.setY(playingCardFrameOne, ViewHelper.getY(playingCardResultsFrame));
        playingCardFrameOne.bringToFront();
        redrawLayout(playingCardFrameOne);
        playingCardResultsFrame.bringToFront();
        redrawLayout(playingCardResultsFrame);
        playingCardTextOne.setText(Html.fromHtml(getResources().getString(R.string.playing_card_session_start_text)));
        playingCardTimerTextOne.setVisibility(View.GONE);
        playingCardTintOne.setBackgroundColor(getResources().getColor(R.color.playing_card_tint_play));
        playingCardFrameOne.setVisibility(View.VISIBLE);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(playingCardFrameOne, "y", 0).setDuration(500),
                ObjectAnimator.ofFloat(playingCardResultsFrame, "y", 0).setDuration(500),
                ObjectAnimator.ofFloat(playingCardResultsFrame, "alpha", 0).setDuration(500)
        );
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                playingCardResultsFrame.setVisibility(View.GONE);
                resultsFrame.setVisibility(View.GONE);
                videoViewFrame.setVisibility(View.GONE);
                startGameSession(currentDeck);
            }
        });
        set.start();
    }

    /**
     * Tucks the pane v back into the category card in three steps: v shrinks to 0.85 and slips 10
     * dp down while the card, brought to the front, rises to 100 dp above the bottom; v drops off
     * screen as the card sinks to 150 dp above it; the card bounces up to 120 dp and back. Last,
     * the card zooms into its cell, v's transforms are reset for reuse and currentDeck is cleared.
     */
    private void animatePlayCancel(final View v) {
        // tuck away
        AnimatorSet set = new AnimatorSet();

        categoryCardFrame.bringToFront();
        redrawLayout(categoryCardFrame);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_PUT_BACK);
        set.playTogether(
                ObjectAnimator.ofFloat(v, "y", 0, Helper.convertDpToPixel(10, this)).setDuration(300),
                ObjectAnimator.ofFloat(v, "scaleX", 0.85f).setDuration(300),
                ObjectAnimator.ofFloat(v, "scaleY", 0.85f).setDuration(300),
                ObjectAnimator.ofFloat(categoryCardFrame, "y", metrics.heightPixels - Helper.convertDpToPixel(100, this)).setDuration(300)
        );
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // continue into box
                AnimatorSet set = new AnimatorSet();
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                set.playTogether(
                        ObjectAnimator.ofFloat(v, "y", metrics.heightPixels).setDuration(200),
                        ObjectAnimator.ofFloat(categoryCardFrame, "y", metrics.heightPixels - Helper.convertDpToPixel(150, self)).setDuration(200)
                );
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        v.setVisibility(View.GONE);

                        // slide up a little then put back down (bounce)
                        AnimatorSet set = new AnimatorSet();
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_SLIDE_INTO_BOX);
                        set.playSequentially(
                                ObjectAnimator.ofFloat(categoryCardFrame, "y", metrics.heightPixels - Helper.convertDpToPixel(120, self)).setDuration(200),
                                ObjectAnimator.ofFloat(categoryCardFrame, "y", metrics.heightPixels - Helper.convertDpToPixel(150, self)).setDuration(200)
                        );
                        set.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                zoomImageToThumb(categoryItemThumbView);
                                ViewHelper.setScaleX(v, 1.0f);
                                ViewHelper.setScaleY(v, 1.0f);
                                ViewHelper.setY(v, 0.0f);
                                currentDeck = null;
                            }
                        });
                        set.start();
                    }
                });
                set.start();
            }
        });
        set.start();
    }

    /**
     * Closes the card after ms milliseconds, posted through a Handler created on the calling
     * thread.
     */
    private void closeCategoryCardWithDelay(int ms) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissCategoryCard();
            }
        }, ms);
    }

    /**
     * Asks v's parent to lay out and redraw, so a preceding bringToFront takes effect.
     */
    private void redrawLayout(View v) {
        ((View)v.getParent()).requestLayout();
        ((View)v.getParent()).invalidate();
    }

    /**
     * Shows the get-ready text on the first card with its sound.
     */
    @Override
    public void gameSessionCountDownDidStart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_GET_READY);
                playingCardTextOne.setText(Html.fromHtml(getResources().getString(R.string.playing_card_session_ready_text)));
            }
        });
    }

    /**
     * Logs each countdown number, centred, at its offset from the recording start, then shows it
     * on the first card.
     */
    @Override
    public void gameSessionCountDownTimerTicked(final int timeRemaining) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gameHistorySync.add(new GameHistorySync(System.currentTimeMillis() - gameHistorySyncStartTimestamp, "" + timeRemaining, Gravity.CENTER));

                audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_321, true);
                playingCardTextOne.setText("" + timeRemaining);
            }
        });
    }

    /**
     * The first card of the round goes on card two with a 60-second timer label, and the
     * placeholders cover both cards while the camera preview is hidden during the slide;
     * afterwards the preview returns when a camera is open. The runnable checks gameSession
     * because the session may have been stopped before it ran.
     */
    @Override
    public void gameSessionGameDidStart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_DRAW_NEW_CARD);
                if (gameSession != null) {
                    playingCardTimerTextTwo.setText(Helper.stringFromTimeInterval(60));
                    playingCardTimerTextTwo.setVisibility(View.VISIBLE);

                    // fill in the text
                    playingCardTextTwo.setText(Html.fromHtml(gameSession.getCurrentCard()));

                    playingCardEmptySurfaceOne.setVisibility(View.VISIBLE);
                    playingCardEmptySurfaceTwo.setVisibility(View.VISIBLE);
                    ViewHelper.setAlpha(videoRecordSurface, 0);

                    gameHistorySync.add(new GameHistorySync(System.currentTimeMillis() - gameHistorySyncStartTimestamp, gameSession.getCurrentCard(), Gravity.CENTER_HORIZONTAL | Gravity.TOP));

                    // shift up one, and down two for fresh game
                    cycleViews(playingCardFrameOne, playingCardFrameTwo, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);
                            if (camera != null) {
                                ViewHelper.setAlpha(videoRecordSurface, 1);
                                playingCardEmptySurfaceTwo.setVisibility(View.GONE);
                                gameSession.isTransitioning = false;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * A pass only relabels and retints card two; the next card arrives with
     * gameSessionPlayerDidMotionPlaying.
     */
    @Override
    public void gameSessionPlayerDidMotionPass() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_PASS);
                playingCardTextTwo.setText(Html.fromHtml(getResources().getString(R.string.playing_card_session_turn_over)));
                playingCardTintTwo.setBackgroundColor(getResources().getColor(R.color.playing_card_tint_pass));
            }
        });
    }

    /**
     * A correct answer likewise only relabels and retints card two.
     */
    @Override
    public void gameSessionPlayerDidMotionCorrect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_CORRECT);
                playingCardTextTwo.setText(Html.fromHtml(getResources().getString(R.string.playing_card_session_turn_correct)));
                playingCardTintTwo.setBackgroundColor(getResources().getColor(R.color.playing_card_tint_correct));
            }
        });
    }

    /**
     * Moves to the next card: the answered card is copied onto card one, which slides up and away
     * while card two, now holding the new card with the play tint, slides in. The new card is
     * logged for the overlay, and the preview is hidden during the slide and shown again after it
     * when a camera is open.
     */
    @Override
    public void gameSessionPlayerDidMotionPlaying() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                duplicateCard();

                gameHistorySync.add(new GameHistorySync(System.currentTimeMillis() - gameHistorySyncStartTimestamp, gameSession.getCurrentCard(), Gravity.CENTER_HORIZONTAL | Gravity.TOP));

                // back to the playing state with the next card
                playingCardTintTwo.setBackgroundColor(getResources().getColor(R.color.playing_card_tint_play));
                playingCardTextTwo.setText(Html.fromHtml(gameSession.getCurrentCard()));
                playingCardTimerTextTwo.setVisibility(View.VISIBLE);
                playingCardEmptySurfaceOne.setVisibility(View.VISIBLE);
                playingCardEmptySurfaceTwo.setVisibility(View.VISIBLE);
                ViewHelper.setAlpha(videoRecordSurface, 0);

                audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_DRAW_NEW_CARD);
                cycleViews(playingCardFrameOne, playingCardFrameTwo, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (camera != null) {
                            ViewHelper.setAlpha(videoRecordSurface, 1);
                            playingCardEmptySurfaceTwo.setVisibility(View.GONE);
                        }
                        if (gameSession != null)
                            gameSession.isTransitioning = false;
                    }
                });
            }
        });
    }

    /**
     * Copies card two's text, tint and timer label onto card one, so the outgoing card keeps its
     * look while cycleViews moves it away.
     */
    private void duplicateCard() {
        // copy result to history, set state back to playing
        playingCardTextOne.setText(playingCardTextTwo.getText());

        playingCardTintOne.setBackgroundColor(getBackgroundColor(playingCardTintTwo));
        playingCardTimerTextOne.setText(playingCardTimerTextTwo.getText());
        playingCardTimerTextOne.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the colour of a view whose background is a ColorDrawable, as setBackgroundColor leaves
     * it; the cast throws for any other background. API 11 and later use getColor; earlier
     * versions read the drawable's private state by reflection, and any failure there yields 0.
     */
    public static int getBackgroundColor(View view){
        ColorDrawable viewColor = (ColorDrawable) view.getBackground();
        int color;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            color = viewColor.getColor();
        } else{
            try{
                Field field = viewColor.getClass().getDeclaredField("mState");
                field.setAccessible(true);
                Object object = field.get(viewColor);

                field = object.getClass().getDeclaredField("mUseColor");
                field.setAccessible(true);
                color = field.getInt(object);
            } catch (Exception e){
                color = 0;
            }
        }
        return color;
    }

    /**
     * Shows the time left truncated to whole seconds: 12.7 becomes 12 before formatting.
     */
    @Override
    public void gameSessionGameTimerTicked(final float timeRemaining) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playingCardTimerTextTwo.setText(Helper.stringFromTimeInterval((int)timeRemaining));
            }
        });
    }

    /**
     * Ends the round in stages. Card one takes the last card and card two shows the time-up
     * message, logged for the overlay, before the two slide. Two seconds later recording stops,
     * releasing the camera, the applause plays and, if the session still exists, the results are
     * built, card two slides out as the results pane slides in, and the play-again strip follows.
     */
    @Override
    public void gameSessionGameDidEnd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                audioService.stopSound();
                duplicateCard();

                // set the time over message
                String message = getResources().getString(R.string.playing_card_session_time_up);
                playingCardTintTwo.setBackgroundColor(getResources().getColor(R.color.playing_card_tint_time_up));
                gameHistorySync.add(new GameHistorySync(System.currentTimeMillis() - gameHistorySyncStartTimestamp, message, Gravity.CENTER));
                playingCardTimerTextTwo.setText("");
                playingCardTextTwo.setText(Html.fromHtml(message));
                playingCardTimerTextTwo.setVisibility(View.GONE);
                ViewHelper.setAlpha(videoRecordSurface, 0);
                playingCardEmptySurfaceTwo.setVisibility(View.VISIBLE);

                audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_END_BUZZER);
                cycleViews(playingCardFrameOne, playingCardFrameTwo, null);
                // go to summary

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (camera != null)
                            stopRecording();

                        audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_CROWD_APPLAUD);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (gameSession != null) {
                                    ArrayList<GameHistoryItem> gameHistory = gameSession.gameHistory;
                                    // Counts correct answers and builds one HTML line per history
                                    // item, with a font colour for correct, another for pass and a
                                    // third for any other state. Example: correct, pass, then a
                                    // third state gives a count of 1 and three lines.
                                    int correctCount = 0;

                                    String htmlString = "";
                                    for (GameHistoryItem historyItem : gameHistory) {
                                        if (historyItem.gameState == GameSession.GameState.GAME_STATE_CORRECT) {
                                            correctCount++;
                                            htmlString += "<font color='#FFFFFF'>" + historyItem.cardText + "</font><br />";
                                        } else if (historyItem.gameState == GameSession.GameState.GAME_STATE_PASS) {
                                            htmlString += "<font color='#1fd54a'>" + historyItem.cardText + "</font><br />";
                                        } else {
                                            htmlString += "<font color='#ab3e3e'>" + historyItem.cardText + "</font><br />";
                                        }
                                    }

                                    // set stats
                                    resultsCorrectView.setText("" + correctCount);
                                    // set breakdown of the game
                                    resultsHistoryView.setText(Html.fromHtml(htmlString));
                                    resultsHistoryView.scrollTo(0, 0); // ensure we scroll back to top

                                    // reset the layout coordinates
                                    ViewHelper.setScaleX(resultsFrame, 1);
                                    ViewHelper.setScaleY(resultsFrame, 1);
                                    ViewHelper.setY(resultsFrame, 0);

                                    playingCardEmptySurfaceTwo.setVisibility(View.VISIBLE);
                                    ViewHelper.setAlpha(videoRecordSurface, 0);

                                    // push in the summary screen
                                    cycleViews(playingCardFrameTwo, resultsFrame, new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_PLAY_AGAIN);
                                            animatePlayAgainIn();
                                        }
                                    });

                                }
                            }
                        });
                    }
                }, 2000);
            }
        });
    }

    /**
     * Starts a timer that runs at once and then every second, queuing the low-time sound on each
     * tick while the round is still under way.
     */
    @Override
    public void gameSessionGameTimerHitPanicThreshold() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // is the session over?
                        if (gameSession == null || gameSession.state == GameSession.GameState.GAME_STATE_ENDED || gameSession.state == GameSession.GameState.GAME_STATE_IDLE) {
                            // Timer.cancel() stops this task and ends the timer's thread. The check
                            // runs once a second, so the loop can sound for up to one more second
                            // after the game ends.
                            timer.cancel();
                        } else {
                            audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_TIME_LOW_LOOP, true);
                        }
                    }
                }, 0, 1000);
            }
        });
    }

    /**
     * The remaining delegate callbacks have no UI work here; they exist to satisfy the interface.
     */
    @Override
    public void gameSessionResumeTimerTicked(float timeRemaining) {
    }

    @Override
    public void gameSessionGameDidPause() {
    }

    @Override
    public void gameSessionGameDidResume() {
    }

    @Override
    public void gameSessionGameDidDrawCard(String card) {
    }

    /**
     * Card size limits in dp for the three-column layout, used by preloadViews; they are also
     * compared directly with pixel sizes to decide whether to apply them.
     */
    private final int CARD_WIDTH = 367;
    private final int CARD_HEIGHT = 565;

    /**
     * Has the shape of a layout onClick handler and does nothing, so a view that names it consumes
     * its clicks.
     */
    public void emptyClickListener(View v) {

    }

    /**
     * Jumps the grid back to the first deck row, where buildGrid starts it; also shaped as a
     * layout onClick handler.
     */
    public void blurLayoutClicked(View v) {
        gridView.setSelection(gridviewDeckPositionOffset);
    }

    /**
     * Shows the spinner and asks the shop for a purchase page for the open deck. On success the
     * returned URL opens in WebActivity with the purchase request code, so its return triggers a
     * restore. On failure an error shows and the card closes after two seconds; if no request
     * could be made, an error shows and it closes after one second.
     */
    public void purchaseButtonClicked() {
        categoryCardPurchaseButtonProgress.setVisibility(View.VISIBLE);
        categoryCardPurchaseButtonText.setText("");
        boolean success = shopService.requestProductPurchase(currentDeck.deckId, new ResultsListener<String>() {
            @Override
            public void onSuccess(final String url) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent browserIntent = new Intent(getApplicationContext(), WebActivity.class);
                        browserIntent.putExtra("url", url);
                        startActivityForResult(browserIntent, ACTIVITY_RESULT_PURCHASE_REDIRECT);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomDialog.errorDialog(self, getString(R.string.purchase_failed)).show();
                        categoryCardPurchaseButtonProgress.setVisibility(View.GONE);
                        // fail
                        closeCategoryCardWithDelay(2000);
                    }
                });
            }
        });

        if (!success) {
            CustomDialog.errorDialog(self, getString(R.string.restore_purchases_no_email)).show();
            closeCategoryCardWithDelay(1000);
        }
    }

    /**
     * Shows the video pane with the recording surface hidden, slides the results up and the video
     * pane in, and only then loads the recording.
     */
    public void watchVideoClicked() {
        videoViewFrame.setVisibility(View.VISIBLE);
        videoRecordSurface.setVisibility(View.GONE);
        videoPlaybackView.setVisibility(View.VISIBLE);

        cycleViews(resultsFrame, videoViewFrame, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                playVideo(FileSystem.videoPath());
            }
        });
    }

    /**
     * Loads the file and, once prepared, loops it and starts a timer that every 10 ms reads the
     * playback position and shows the last history entry whose offset is not after it. Example:
     * entries at 500, 1500 and 4000 ms and a position of 2000 ms show the 1500 ms entry; before
     * 500 ms the text is cleared. Looping restarts the position, so the overlay replays with the
     * video.
     */
    private void playVideo(final String filePath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoPlaybackView.setVideoPath(filePath);
                videoPlaybackView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.setLooping(true);
                        videoPlaybackView.start();
                        // poll the playback position to overlay the matching history text
                        gameHistorySyncTimer = new Timer();
                        gameHistorySyncTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                int timestamp = 0;
                                try {
                                    // The timer runs on its own thread: if the position can't be
                                    // read, that tick is skipped, and view updates are posted to
                                    // the UI thread.
                                    timestamp = videoPlaybackView.getCurrentPosition();
                                } catch (Exception e) {
                                    return;
                                }

                                GameHistorySync foundItem = null;
                                // The list is in time order, so the last match is the latest entry
                                // at or before the position.
                                for (GameHistorySync item : gameHistorySync) {
                                    if (item.timestamp <= timestamp) {
                                        foundItem = item;
                                    }
                                }

                                if (foundItem != null) {
                                    final String videoText = foundItem.historyText;
                                    final int videoTextGravity = foundItem.textGravity;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            videoPlaybackViewText.setText(Html.fromHtml(videoText));
                                            videoPlaybackViewText.setGravity(videoTextGravity);
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            videoPlaybackViewText.setText("");
                                        }
                                    });
                                }

                            }
                        }, 0, 10);
                    }
                });
            }
        });
    }

    private FrameLayout fullScreenVideoLayout;
    private VideoView fullScreenVideoView;

    /**
     * Stops the help video, hides its layout and puts the screen back in portrait.
     */
    private void stopFullScreenVideoClicked() {
        fullScreenVideoView.stopPlayback();
        fullScreenVideoView.setVisibility(View.GONE);
        fullScreenVideoLayout.setVisibility(View.GONE);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Plays the bundled help video full screen in landscape, with setZOrderOnTop placing its
     * surface above the rest of the window. With loop true, from the help button, it repeats until
     * tapped; with false, on first launch, it closes itself when done, since a looping player
     * never reports completion.
     */
    private void helpButtonClicked(boolean loop) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        fullScreenVideoLayout.setVisibility(View.VISIBLE);
        fullScreenVideoView.setVisibility(View.VISIBLE);
        fullScreenVideoView.setZOrderOnTop(true);

        // Addresses the help file among the app's raw resources by package name.
        String uriPath = "android.resource://" + getPackageName() + "/raw/help";
        Uri uri = Uri.parse(uriPath);
        fullScreenVideoView.setVideoURI(uri);
        fullScreenVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(loop);
                fullScreenVideoView.start();
            }
        });

        fullScreenVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (!loop)
                    stopFullScreenVideoClicked();
            }
        });
    }

    /**
     * Fetched in onResume; the share methods and onActivityResult rely on that having run.
     */
    private SimpleFacebook simpleFacebook;

    /**
     * Logs in to Facebook and then posts a feed entry with the app's name and link. The waiting
     * dialog appears when publishing reports it is working and is hidden on every publish outcome;
     * a failed publish or login shows an error, and a login onFail is handled as an exception.
     */
    public void shareButtonClicked() {
        simpleFacebook.login(new OnLoginListener() {
            @Override
            public void onLogin() {
                Feed feed = new Feed.Builder()
                    .setName("KopHou")
                    .setLink("http://www.app-homepage.example")
                    .build();
                simpleFacebook.publish(feed, true, new OnPublishListener() {
                    @Override
                    public void onComplete(String response) {
                        hideDialog();
                        audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_SUCCESSFUL_FACEBOOK_SHARE);
                        Log.d("TAG", "PUBLISHED FEED");
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        hideDialog();
                        Log.d("TAG", "PUBLISHED FEED EXCEPTION");
                        CustomDialog.errorDialog(self, getString(R.string.facebook_share_failed)).show();
                    }

                    @Override
                    public void onFail(String reason) {
                        hideDialog();
                        Log.d("TAG", "PUBLISHED FEED FAILED");
                        CustomDialog.errorDialog(self, getString(R.string.facebook_share_failed)).show();
                    }

                    @Override
                    public void onThinking() {
                        customDialog = CustomDialog.waitingDialog(self, getString(R.string.facebook_share_progress));
                        customDialog.show();
                    }
                });
            }

            @Override
            public void onNotAcceptingPermissions(Permission.Type type) {

            }

            @Override
            public void onThinking() {

            }

            @Override
            public void onException(Throwable throwable) {
                CustomDialog.errorDialog(self, getString(R.string.facebook_share_failed)).show();
            }

            @Override
            public void onFail(String reason) {
                onException(null);
            }
        });
    }

    /**
     * Stops playback, which also hides the video and stops the overlay, then offers the share
     * choices: index 0 saves the recording to external storage, 1 posts it to Facebook, and any
     * other index only shows the video view again.
     */
    public void shareVideoButtonClicked() {
        stopVideoPlayback();
        CustomDialog.shareVideoDialog(self, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                switch (i) {
                    case 0:
                        shareVideoToLocal();
                        break;
                    case 1:
                        shareVideoToFaceBook();
                        break;
                    default:
                        videoPlaybackView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }).show();
    }

    /**
     * Moves the recording out with the waiting dialog up; the move runs on this thread, so the
     * dialog is dismissed before the method returns. The result chooses between an error dialog
     * and the success sound, and the video view is shown again either way.
     */
    private void shareVideoToLocal() {
        customDialog = CustomDialog.waitingDialog(self, getString(R.string.share_video_store_waiting));
        customDialog.show();

        boolean moveSuccess = FileSystem.moveVideoToExternal();

        hideDialog();
        if (!moveSuccess) {
            CustomDialog.errorDialog(self, getString(R.string.share_video_store_failed)).show();
        } else {
            audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_SUCCESSFUL_FACEBOOK_SHARE);
        }
        videoPlaybackView.setVisibility(View.VISIBLE);
    }

    /**
     * Logs in, then uploads the recording if the file exists, visible to all friends, with the
     * deck's name put in place of {{DECK NAME}} in the description, so currentDeck must still be
     * set. Publish outcomes hide the waiting dialog and show the video view again; a missing file
     * or failed login shows an error.
     */
    private void shareVideoToFaceBook() {
        simpleFacebook.login(new OnLoginListener() {
            @Override
            public void onLogin() {
                File videoFile = new File(FileSystem.videoPath());
                if (videoFile.exists()) {
                    Privacy privacy = new Privacy.Builder()
                            .setPrivacySettings(Privacy.PrivacySettings.ALL_FRIENDS)
                            .build();
                    Video video = new Video.Builder()
                            .setVideo(videoFile)
                            .setDescription(getResources().getString(R.string.facebook_share_video_description).replace("{{DECK NAME}}", currentDeck.name))
                            .setName(getResources().getString(R.string.facebook_share_video_name))
                            .setPrivacy(privacy)
                            .build();

                    simpleFacebook.publish(video, new OnPublishListener() {
                        @Override
                        public void onComplete(String response) {
                            hideDialog();
                            audioService.queueSoundEffect(AudioService.SoundEffect.SOUND_EFFECT_SUCCESSFUL_FACEBOOK_SHARE);
                            Log.d("TAG", "PUBLISHED VIDEO");
                            videoPlaybackView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onException(Throwable throwable) {
                            hideDialog();
                            Log.d("TAG", "PUBLISHED VIDEO EXCEPTION");
                            CustomDialog.errorDialog(self, getString(R.string.facebook_share_video_failed)).show();
                            videoPlaybackView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFail(String reason) {
                            hideDialog();
                            Log.d("TAG", "PUBLISHED VIDEO FAILED: " + reason);
                            CustomDialog.errorDialog(self, getString(R.string.facebook_share_video_failed)).show();
                            videoPlaybackView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onThinking() {
                            Log.d("TAG", "PUBLISHED VIDEO THINKING");
                            customDialog = CustomDialog.waitingDialog(self, getString(R.string.facebook_share_video_progress));
                            customDialog.show();
                        }
                    });
                } else {
                    hideDialog();
                    CustomDialog.errorDialog(self, getString(R.string.facebook_share_video_failed)).show();
                }
            }

            @Override
            public void onNotAcceptingPermissions(Permission.Type type) {

            }

            @Override
            public void onThinking() {

            }

            @Override
            public void onException(Throwable throwable) {
                CustomDialog.errorDialog(self, getString(R.string.facebook_share_video_failed)).show();
                videoPlaybackView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFail(String reason) {
                onException(null);
            }
        });
    }

    /**
     * Dismisses and forgets the current waiting dialog; with none shown it does nothing.
     */
    private void hideDialog() {
        if (customDialog != null) {
            customDialog.dismiss();
            customDialog = null;
        }
    }

    //This is a registration callback
    BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
        @Override
        public void onRegisterActionReceive(Context context, Intent intent) {
            // A registration result is shown the same way as an intent that carries one.
            checkMessage(intent);
        }
    };
    /**
     * Shows the JSON payload of each incoming push message through showMessage.
     */
    private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
        @Override
        protected void onMessageReceive(Intent intent) {
            //the extra contains the JSON payload of the push notification
            showMessage(intent.getExtras().getString("pw_data_json_string"));
        }
    };

    /**
     * Unregisters first, so repeated calls from setupPush and then onResume never register a
     * receiver twice. Each filter's action is the package name plus the push manager's action
     * suffix.
     */
    public void registerReceivers() {
        unregisterReceivers();
        registerReceiver(mReceiver, new IntentFilter(getPackageName() + PushManager.MESSAGE_ACTION));
        registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + PushManager.REGISTER_ACTION));
    }

    /**
     * Unregistering a receiver that is not registered throws, and that is ignored, so each removal
     * is a no-op when its receiver is absent.
     */
    public void unregisterReceivers() {
        //Unregister receivers on pause
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            // pass. Receiver wasn't registered in the first place
        }
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            // pass. Receiver wasn't registered in the first place
        }
    }

    //Show any push event carried by the intent
    private void checkMessage(Intent intent) {
        // Only the first matching extra is shown, in the order listed: a push event, then
        // register, unregister and their errors. The stored intent is then cleared so the same
        // event is not shown twice.
        if (null != intent) {
            if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
                showMessage(intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
            } else if (intent.hasExtra("REGISTER_EVENT")) {
                showMessage("register");
            } else if (intent.hasExtra("UNREGISTER_EVENT")) {
                showMessage("unregister");
            } else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
                showMessage("register error");
            } else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
                showMessage("unregister error");
            }

            resetIntentValues();
        }
    }

    /**
     * Will check main Activity intent and if it contains any PushWoosh data, will clear it
     */
    private void resetIntentValues() {
        // Removes only the first matching extra, in the same order as checkMessage, so it clears
        // the one just shown. It works on getIntent(), which is the checked intent when called
        // from setupPush or onNewIntent.
        Intent mainAppIntent = getIntent();
        if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
            mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
        } else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
            mainAppIntent.removeExtra("REGISTER_EVENT");
        } else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
            mainAppIntent.removeExtra("UNREGISTER_EVENT");
        } else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
            mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
        } else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
            mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
        }
        setIntent(mainAppIntent);
    }

    /**
     * Show push message in a toast
     * @param message push message text
     */
    private void showMessage(String message) {
        // Toasts are skipped whenever a session exists, from startGameSession until
        // stopGameSession.
        if (gameSession == null)
            Toast.makeText(this, message, 10000).show();
    }
}
