package za.co.norberex.kophou.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import za.co.norberex.kophou.KopHouApplication;

/**
 * Files of the app: raw resources, the manifest, stored decks and the game recording.
 */
public class FileSystem {
    private static final String MANIFEST_FILE = "manifest.plist";
    private static final String VIDEO_FILE = "game.mp4";

    private static Context context() {
        return KopHouApplication.getAppContext();
    }

    /**
     * @return the bytes of a raw resource, or null if it can't be read
     */
    public static byte[] loadAsset(int rawId) {
        try {
            return readAll(context().getResources().openRawResource(rawId));
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean saveManifest(byte[] bytes) {
        return saveFile(MANIFEST_FILE, bytes);
    }

    /**
     * @return null if there is no manifest yet
     */
    public static byte[] loadManifest() {
        return loadFile(MANIFEST_FILE);
    }

    /**
     * A file in the app's private storage. @return true if written
     */
    public static boolean saveFile(String name, byte[] bytes) {
        try {
            OutputStream outputStream = new FileOutputStream(new File(context().getFilesDir(), name));
            try {
                outputStream.write(bytes);
            } finally {
                outputStream.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return null if there is no such file
     */
    public static byte[] loadFile(String name) {
        File file = new File(context().getFilesDir(), name);
        if (!file.exists()) {
            return null;
        }
        try {
            return readAll(new FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
    }

    public static void deleteFile(String name) {
        new File(context().getFilesDir(), name).delete();
    }

    /**
     * The one file a game is recorded to and played back from.
     */
    public static String videoPath() {
        return new File(context().getFilesDir(), VIDEO_FILE).getPath();
    }

    /**
     * Moves the recording to the public Movies folder under a new name.
     * @return false if there is no recording or it can't be moved
     */
    public static boolean moveVideoToExternal() {
        File video = new File(videoPath());
        if (!video.exists()) {
            return false;
        }
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        File target = new File(movies, "KopHou_" + System.currentTimeMillis() + ".mp4");
        try {
            OutputStream outputStream = new FileOutputStream(target);
            try {
                outputStream.write(readAll(new FileInputStream(video)));
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            return false;
        }
        return video.delete();
    }

    /** Reads the stream to its end and closes it. */
    private static byte[] readAll(InputStream inputStream) throws Exception {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            return outputStream.toByteArray();
        } finally {
            inputStream.close();
        }
    }
}
