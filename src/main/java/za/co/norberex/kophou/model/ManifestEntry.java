/*
 * Holds one deck's id, name, version and premium flag, read from a plist dictionary and written
 * back under the same four keys ("deckId", "name", "version", "premium"), so the output of
 * serialize can be read again by initWithDictionaryObject.
 */
package za.co.norberex.kophou.model;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

/**
 * Represents the entry for one particular deck.
 */
public class ManifestEntry {
    public int deckId;
    public String name;
    public int version;
    public boolean isPremium;

    public static ManifestEntry initWithDictionaryObject(NSDictionary dictionary) {
        ManifestEntry manifestEntry = new ManifestEntry();
        // Each key must be present with the expected type: a missing key gives a
        // NullPointerException and a wrong type a ClassCastException, never a default value.
        manifestEntry.deckId = ((NSNumber) dictionary.get("deckId")).intValue();
        manifestEntry.name = ((NSString) dictionary.get("name")).toString();
        manifestEntry.version = ((NSNumber) dictionary.get("version")).intValue();
        manifestEntry.isPremium = ((NSNumber) dictionary.get("premium")).boolValue();
        return manifestEntry;
    }

    public NSDictionary serialize() {
        NSDictionary dict = new NSDictionary();
        dict.put("deckId",deckId);
        dict.put("name",name);
        dict.put("version",version);
        dict.put("premium",isPremium);
        return dict;
    }


}
