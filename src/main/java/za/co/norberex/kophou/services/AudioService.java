/*
 * Plays game sound effects, each on a MediaPlayer reserved for that effect and loaded from a raw
 * resource whose name is built from the effect's ordinal. Replaying an effect restarts its own
 * player, while different effects can sound at once. The queue methods play the effect straight
 * away, and stopSound halts whatever is still playing.
 */
package za.co.norberex.kophou.services;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.PriorityQueue;

/**
 * Handles playing and managing sounds whilst the user is interating with the game. Does so using
 * a pool of media players.
 */
public class AudioService  {

    // sound management
    public enum SoundEffect {
        SOUND_EFFECT_DECK_ZOOM,
        SOUND_EFFECT_DRAW_NEW_CARD,
        SOUND_EFFECT_GET_READY,
        SOUND_EFFECT_DECK_FLIP,
        SOUND_EFFECT_DECK_FLIP_REVERSE,
        SOUND_EFFECT_PASS,
        SOUND_EFFECT_END_BUZZER,
        SOUND_EFFECT_321,
        SOUND_EFFECT_CORRECT,
        SOUND_EFFECT_SHORTCUT_DOWN,
        SOUND_EFFECT_SHORTCUT_UP,
        SOUND_EFFECT_PUT_BACK,
        SOUND_EFFECT_INSTRUCTIONAL_CARD,
        SOUND_EFFECT_SLIDE_INTO_BOX,
        SOUND_EFFECT_TIME_LOW_LOOP,
        SOUND_EFFECT_SUCCESSFUL_FACEBOOK_SHARE,
        SOUND_EFFECT_CROWD_APPLAUD,
        SOUND_EFFECT_PLAY_AGAIN,
        SOUND_EFFECT_MENU_TAP_BUTTON
    }

    private Context context;
    private PriorityQueue<SoundEffect> queue;
    private SoundEffect currentSoundEffect;
    private ArrayList<MediaPlayer> mediaPlayers;

    public AudioService(Context context) {
        this.context = context;
        queue = new PriorityQueue<SoundEffect>();
        mediaPlayers = new ArrayList<MediaPlayer>();
        // one media player per sound effect
        for (int i=0; i<SoundEffect.values().length; i++) {
            mediaPlayers.add(new MediaPlayer());
        }
    }

    public void queueSoundEffect(SoundEffect soundEffect) {
        queueSoundEffect(soundEffect, false);
    }

    public void queueSoundEffect(SoundEffect soundEffect, boolean urgent) {
        playSoundEffect(soundEffect);
    }

    public void playSoundEffect(SoundEffect soundEffect) {

        // load the resource as a media player
        int resId = context.getResources()
                .getIdentifier("fx000"+soundEffect.ordinal(), "raw",
                        context.getPackageName());
        // The resource name is "fx000" plus the ordinal, so SOUND_EFFECT_PASS (ordinal 5) gives
        // "fx0005" and SOUND_EFFECT_PLAY_AGAIN (ordinal 17) gives "fx00017". Reordering the enum
        // changes which sound each effect plays. This call sits outside the try, so an unknown
        // name makes it throw to the caller.
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);

        try {
            MediaPlayer mediaPlayer = mediaPlayers.get(soundEffect.ordinal());
            // Returns the player to its idle state so setDataSource is allowed even after an
            // earlier play.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getDeclaredLength());

            // Preparing synchronously blocks the calling thread until the sound is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            afd.close();
        } catch (Exception e) {
            // On any failure the sound is skipped without notice, and the descriptor is still
            // closed.
            try {
                afd.close();
            } catch (Exception ignored) { }
        }

    }

    public void stopSound() {
        if (!mediaPlayers.isEmpty()) {
            for (MediaPlayer mediaPlayer : mediaPlayers) {
                try {
                    if (mediaPlayer != null) {
                        // Only players that are playing are stopped; an exception from one player
                        // is swallowed so the loop still reaches the rest.
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                    }
                } catch (Exception e) { }
            }
        }
    }
}
