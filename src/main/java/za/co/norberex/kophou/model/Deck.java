/*
 * Builds decks from property-list dictionaries. A package payload keeps its images in memory; a
 * stored deck<id>.plist is loaded without them. save writes the dictionary first and then the two
 * images as separate files, and loadDeckImage reads an image from disk on demand. dealCard picks
 * at random among cards not yet dealt and records the index, and save stores that record under
 * "dealt" so a reloaded deck continues where it stopped.
 */
package za.co.norberex.kophou.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Random;

import za.co.norberex.kophou.util.FileSystem;

/**
 * A deck of cards, stored by deckId with its front and back images.
 */
public class Deck {
    public enum CardImageType {
        CARD_IMAGE_TYPE_FRONT,
        CARD_IMAGE_TYPE_BACK
    }

    public int deckId;
    public String name = "";
    public String description = "";
    public String textColour = "";
    public boolean isPremium;
    public ArrayList<String> cards = new ArrayList<String>();
    /**
     * Indexes of the cards dealt since the deck was last used up.
     */
    public ArrayList<Integer> dealtCards = new ArrayList<Integer>();

    /**
     * Null unless the deck was built with keepImages; save writes image files only when frontImage
     * is set.
     */
    private byte[] frontImage, backImage;
    private static final Random random = new Random();

    /**
     * Builds a deck from a package payload, keeping its images for save() when keepImages is set.
     * @return null if the payload is malformed
     */
    public static Deck initWithDictionaryObject(NSDictionary dictionary, boolean keepImages) {
        // A missing key makes get return null, and the cast or toString then throws; every such
        // failure, including a value of the wrong type, is caught and returns null.
        try {
            Deck deck = new Deck();
            deck.deckId = ((NSNumber) dictionary.get("deckId")).intValue();
            deck.name = dictionary.get("name").toString();
            deck.description = dictionary.get("description").toString();
            deck.textColour = dictionary.containsKey("textColour") ? dictionary.get("textColour").toString() : "";
            deck.isPremium = ((NSNumber) dictionary.get("premium")).boolValue();
            for (NSObject card : ((NSArray) dictionary.get("cards")).getArray()) {
                deck.cards.add(card.toString());
            }
            if (dictionary.containsKey("dealt")) {
                for (NSObject index : ((NSArray) dictionary.get("dealt")).getArray()) {
                    deck.dealtCards.add(((NSNumber) index).intValue());
                }
            }
            // loadWithDeckId passes false, because stored images live in their own files.
            if (keepImages) {
                deck.frontImage = ((NSData) dictionary.get("frontImage")).bytes();
                deck.backImage = ((NSData) dictionary.get("backImage")).bytes();
            }
            return deck;
        } catch (Exception e) {
            return null;
        }
    }

    public static Deck loadWithDeckId(int deckId) {
        byte[] bytes = FileSystem.loadFile(deckFileName(deckId));
        if (bytes == null) {
            return null;
        }
        try {
            return initWithDictionaryObject((NSDictionary) PropertyListParser.parse(bytes), false);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param thumbnail a smaller version for a grid cell
     */
    public static Bitmap loadDeckImage(int deckId, CardImageType type, boolean thumbnail) {
        byte[] bytes = FileSystem.loadFile(imageFileName(deckId, type));
        if (bytes == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 halves both sides, so a 400 x 600 image decodes to 200 x 300.
        options.inSampleSize = thumbnail ? 2 : 1;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Deals a card not dealt before; once every card is dealt, the deck starts over.
     */
    public String dealCard() {
        // Without this check, random.nextInt(0) below would throw.
        if (cards.isEmpty()) {
            return "";
        }
        // For example, with 3 cards and dealt [0, 2], only index 1 is left and it becomes dealt;
        // the next call sees 3 >= 3 and starts over.
        if (dealtCards.size() >= cards.size()) {
            dealtCards.clear();
        }
        ArrayList<Integer> undealt = new ArrayList<Integer>();
        for (int i = 0; i < cards.size(); i++) {
            if (!dealtCards.contains(i)) {
                undealt.add(i);
            }
        }
        int index = undealt.get(random.nextInt(undealt.size()));
        dealtCards.add(index);
        return cards.get(index);
    }

    public boolean save() {
        NSDictionary dict = new NSDictionary();
        dict.put("deckId", deckId);
        dict.put("name", name);
        dict.put("description", description);
        dict.put("textColour", textColour);
        dict.put("premium", isPremium);
        dict.put("cards", NSObject.fromJavaObject(cards));
        dict.put("dealt", NSObject.fromJavaObject(dealtCards));

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            PropertyListParser.saveAsBinary(dict, outputStream);
        } catch (Exception e) {
            return false;
        }
        // The images are written only if the deck file was. A failed image write returns false but
        // leaves the deck file in place.
        boolean success = FileSystem.saveFile(deckFileName(deckId), outputStream.toByteArray());
        if (success && frontImage != null) {
            success = FileSystem.saveFile(imageFileName(deckId, CardImageType.CARD_IMAGE_TYPE_FRONT), frontImage)
                    && FileSystem.saveFile(imageFileName(deckId, CardImageType.CARD_IMAGE_TYPE_BACK), backImage);
        }
        return success;
    }

    /**
     * Files that do not exist are skipped, since FileSystem.deleteFile ignores the result of
     * delete.
     */
    public void deleteResources() {
        FileSystem.deleteFile(deckFileName(deckId));
        FileSystem.deleteFile(imageFileName(deckId, CardImageType.CARD_IMAGE_TYPE_FRONT));
        FileSystem.deleteFile(imageFileName(deckId, CardImageType.CARD_IMAGE_TYPE_BACK));
    }

    private static String deckFileName(int deckId) {
        return "deck" + deckId + ".plist";
    }

    private static String imageFileName(int deckId, CardImageType type) {
        // For example, deckId 7 gives deck7_front.png and deck7_back.png, next to deck7.plist.
        return "deck" + deckId + (type == CardImageType.CARD_IMAGE_TYPE_FRONT ? "_front.png" : "_back.png");
    }
}
