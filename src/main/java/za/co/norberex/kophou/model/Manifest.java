package za.co.norberex.kophou.model;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import za.co.norberex.kophou.KopHouApplication;
import za.co.norberex.kophou.R;
import za.co.norberex.kophou.util.FileSystem;

/**
 * Handles the manifest file, that lists decks available, associated version and premium status.
 */
public class Manifest {
    /**
     * The singleton and its entries map are created together in getInstance, so every other method
     * can assume entries is non-null.
     */
    private static final String TAG = "ManifestEntry";
    private static Manifest sInstance = null;
    private HashMap<Integer,ManifestEntry> entries;
    private ArrayList<Deck> standardDecks;
    private ArrayList<Deck> premiumDecks;
    public IManifestDelegate delegate;
    // shared singular entry point
    public static Manifest getInstance() {
        // Created lazily on first call. The entries map is allocated here rather than in a
        // constructor.
        if (sInstance == null) {
            sInstance = new Manifest();
            sInstance.entries = new HashMap<Integer, ManifestEntry>();
        }
        return sInstance;
    }

    /**
     * Returns the list of currently available standard decks.
     * @return
     */
    public ArrayList<Deck> standardDecks() {
        // The list is cached, but it is rebuilt when it is null or empty. A manifest with no
        // standard decks therefore rescans entries on every call. Decks that fail to load are
        // skipped rather than added as null.
        if ((standardDecks == null) || standardDecks.size() == 0) {
            standardDecks = new ArrayList<Deck>();
            // Iteration over the entries values holds the entries monitor.
            synchronized (entries) {
                for (ManifestEntry entry : entries.values()) {
                    if (!entry.isPremium) {
                        Deck deck = Deck.loadWithDeckId(entry.deckId);
                        if (deck != null) {
                            standardDecks.add(deck);
                        }
                    }
                }
            }
        }
        return standardDecks;
    }

    /**
     * Returns the list of currently available premium decks. This takes into account decks have
     * now changed to standard status (if purchases have been made and accepted).
     * @return
     */
    public ArrayList<Deck> premiumDecks() {
        // Same caching rule as standardDecks. mergePurchases nulls both lists so that decks whose
        // premium flag changed are re-sorted on the next call.
        if ((premiumDecks == null) || premiumDecks.size() == 0) {
            premiumDecks = new ArrayList<Deck>();
            synchronized (entries) {
                for (ManifestEntry entry : entries.values()) {
                    if (entry.isPremium) {
                        Deck deck = Deck.loadWithDeckId(entry.deckId);
                        if (deck != null) {
                            premiumDecks.add(deck);
                        }
                    }
                }
            }
        }
        return premiumDecks;
    }

    /**
     * Brings our copy of the manifest in-line with the currently available content at the server
     * end. @see WebService.requestDeckPackages.
     * @param packages
     */
    public void synchronizePackages(HashMap<Integer,DeckPackage> packages) {
        ArrayList<DeckPackage> packagesToDownload = new ArrayList<DeckPackage>();

        // entries that will get removed
        ArrayList<ManifestEntry> entriesToRemove = new ArrayList<ManifestEntry>();

        // check what needs downloading
        for (DeckPackage deckPackage : packages.values()) {
            Log.d("e",""+deckPackage.name);
            Log.d("e",""+deckPackage.packageId);
            ManifestEntry existingEntry = entryForDeckId(deckPackage.deckId);

            if (existingEntry == null) {
                Log.d(TAG, "New package " + deckPackage.name);
                packagesToDownload.add(deckPackage);
            } else if (deckPackage.version > existingEntry.version) {
                Log.d(TAG,"Updated package "+deckPackage.name);
                packagesToDownload.add(deckPackage);
                entriesToRemove.add(existingEntry);
            }
        }

        // local entries that are no longer offered by the server
        HashSet<Integer> localEntryIds = new HashSet<Integer>();
        // Local deckIds minus server keys gives the stale entries. For example, local {1,2,3} and
        // server {2,3,4} removes 1. This relies on the packages map being keyed by deckId. An
        // empty server map marks every local entry for removal.
        localEntryIds.addAll(entries.keySet());
        HashSet<Integer> remoteDeckIds = new HashSet<Integer>();
        remoteDeckIds.addAll(packages.keySet());
        localEntryIds.removeAll(remoteDeckIds);

        for (int deckId : localEntryIds) {
            ManifestEntry existingEntry = entries.get(deckId);
            entriesToRemove.add(existingEntry);
        }

        // delete outdated and stale entries
        for (ManifestEntry entry : entriesToRemove) {
            Log.d(TAG,"Removing entry "+entry.name);
            deleteEntry(entry);
        }

        // tell delegate we're done
        if (delegate != null) {
            delegate.manifestQueuePackageDownloads(packagesToDownload);
            delegate.manifestDidDeleteEntries(entriesToRemove);
        }
    }

    /**
     * Given a deck payload dictionary, store the resources in the filesystem
     * and start a new entry in the manifest file.
     * @param dictionary
     */
    public void ingestPackagePayload(NSDictionary dictionary) {
        // The entry is added only after the deck is parsed and saved. A null at any step drops the
        // payload silently and leaves the manifest unchanged.
        if (dictionary != null) {
            Deck deck = Deck.initWithDictionaryObject(dictionary, true);
            if (deck != null) {
                if (deck.save()) {
                    ManifestEntry manifestEntry = ManifestEntry.initWithDictionaryObject(dictionary);
                    if (manifestEntry != null) {
                        entries.put(manifestEntry.deckId,manifestEntry);
                        // the deck lists are rebuilt on their next call
                        standardDecks = null;
                        premiumDecks = null;
                        save();
                    }
                }
            }
        }
    }

    /**
     * General method for discarding local data for an entry. @see Manifest.synchronizePackages
     * @param entry
     */
    public void deleteEntry(ManifestEntry entry) {
        // Resources are deleted only if the deck still loads. The entry is removed and the
        // manifest saved either way.
        Deck existingDeck = Deck.loadWithDeckId(entry.deckId);
        if (existingDeck != null) {
            existingDeck.deleteResources();
        }
        entries.remove(entry.deckId);
        standardDecks = null;
        premiumDecks = null;
        save();
    }

    /**
     * Fetches the manifest entry for a particular deckId.
     * @return null if not available
     */
    public ManifestEntry entryForDeckId(int deckId) {
        return entries.get(deckId);
    }

    /**
     * Ingests every deck listed in the bundled manifest. An existing local entry is deleted first,
     * so bundled content always replaces it whatever its version. The raw resource name is "dk"
     * plus the resource name up to its first dot, e.g. "12.plist" gives "dk12". Returns true only
     * if the list is non-empty and no exception occurs. An exception stops the remaining items.
     */
    public boolean synchronizeBundledPackages() {
        boolean success = false;
        try {

            byte[] payloadBytes = FileSystem.loadAsset(R.raw.bundled_manifest);
            NSArray array = (NSArray)PropertyListParser.parse(payloadBytes);
            if ((array != null) && (array.count() > 0)) {
                for (int i=0; i<array.count(); i++) {

                    NSDictionary dict = (NSDictionary) array.objectAtIndex(i);
                    DeckPackage deckPackage = DeckPackage.initWithDictionaryObject(dict);
                    ManifestEntry existingEntry = entryForDeckId(deckPackage.deckId);

                    int resId = KopHouApplication.getAppContext().getResources()
                            .getIdentifier("dk"+deckPackage.resource.split("\\.")[0],"raw",
                                    KopHouApplication.getAppContext().getPackageName());

                    payloadBytes = FileSystem.loadAsset(resId);
                    if (payloadBytes != null) {
                        NSDictionary data = (NSDictionary)PropertyListParser.parse(payloadBytes);
                        if (existingEntry == null) {
                            ingestPackagePayload(data);
                        } else {
                            deleteEntry(existingEntry);
                            ingestPackagePayload(data);
                        }
                    }
                }
                success = true;
            }
        } catch (Exception e) {
            Log.d("TAG", e.toString());
        }

        return success;
    }

    /**
     * Serializes the in-memory of entries to the filesystem.
     * @return true if successful.
     */
    public boolean save() {
        // Written as a binary plist under the key "entries", in HashMap iteration order. Returns
        // false if serialization throws or the file write fails.
        NSDictionary dict = new NSDictionary();
        NSArray entriesArray = new NSArray(entries.size());
        Object[] entryArray = entries.values().toArray();
        for (int i=0; i<entryArray.length; i++) {
            ManifestEntry entry = (ManifestEntry) entryArray[i];
            entriesArray.setValue(i,entry.serialize());
        }
        dict.put("entries", entriesArray);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        boolean success = false;

        try {
            PropertyListParser.saveAsBinary(dict, outputStream);
        } catch (Exception e) {
            return success;
        }
        success = FileSystem.saveManifest(outputStream.toByteArray());

        return success;
    }

    /**
     * Returns true if this method impacted the manifest.
     * @param deckIds
     */
    public boolean mergePurchases(ArrayList<Integer> deckIds) {
        boolean changed = false;
        for (int deckId : deckIds) {
            ManifestEntry entry = entries.get(deckId);
            if (entry != null) {
                entry.isPremium = false;
                Deck deck = Deck.loadWithDeckId(deckId);
                deck.isPremium = false;
                deck.save();
                changed = true;
            }
        }

        if (changed) {
            // need to rebuild these since they've had their premium status updated
            if (standardDecks != null) {
                standardDecks.clear();
            }
            if (premiumDecks != null) {
                premiumDecks.clear();
            }
            standardDecks = null;
            premiumDecks = null;

            save();
        }
        return changed;
    }

    /**
     * Loads the entries from the filesystem.
     * @return true if successful.
     */
    public boolean restore() {
        // Returns false when there is no file or parsing fails. A failure before the clear keeps
        // the previous entries. A failure inside the loop leaves the entries partly loaded.
        boolean success = false;
        byte[] bytes = FileSystem.loadManifest();
        if (bytes != null) {
            try {
                NSDictionary rootDictionary = (NSDictionary) PropertyListParser.parse(bytes);
                NSArray entriesArray = (NSArray) rootDictionary.get("entries");

                entries.clear();
                for (NSObject object : entriesArray.getArray()) {
                    ManifestEntry entry = ManifestEntry.initWithDictionaryObject((NSDictionary)object);

                    entries.put(entry.deckId, entry);
                }
                success = true;
            } catch (Exception e) { }
        }

        return success;
    }

    /**
     * receives events triggered as part of manifest's lifecycle.
     */
    public interface IManifestDelegate {
        public void manifestDidDeleteEntries(ArrayList<ManifestEntry> entriesToRemove);
        public void manifestQueuePackageDownloads(ArrayList<DeckPackage> packagesToDownload);
    }


}
