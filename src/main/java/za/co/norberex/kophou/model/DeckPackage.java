package za.co.norberex.kophou.model;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import org.json.JSONObject;

/**
 * One downloadable version of a deck, as listed by the bundled manifest or the game server.
 */
public class DeckPackage {
    public int deckId;
    public int packageId;
    public String name;
    public int version;
    public String resource;

    /**
     * Reads an entry of raw/bundled_manifest. resource names the bundled payload, e.g. "1.plist".
     */
    public static DeckPackage initWithDictionaryObject(NSDictionary dictionary) {
        DeckPackage deckPackage = new DeckPackage();
        deckPackage.deckId = ((NSNumber) dictionary.get("deckId")).intValue();
        deckPackage.packageId = ((NSNumber) dictionary.get("packageId")).intValue();
        deckPackage.name = dictionary.get("name").toString();
        deckPackage.version = ((NSNumber) dictionary.get("version")).intValue();
        deckPackage.resource = dictionary.get("resource").toString();
        return deckPackage;
    }

    /**
     * Reads an entry of the server's package list.
     * @return null if the entry is malformed
     */
    public static DeckPackage initWithJSONObject(JSONObject object) {
        try {
            DeckPackage deckPackage = new DeckPackage();
            deckPackage.deckId = object.getInt("deckId");
            deckPackage.packageId = object.getInt("packageId");
            deckPackage.name = object.getString("name");
            deckPackage.version = object.getInt("version");
            deckPackage.resource = object.optString("resource", "");
            return deckPackage;
        } catch (Exception e) {
            return null;
        }
    }
}
