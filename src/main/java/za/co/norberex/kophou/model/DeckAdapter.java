/*
 * Binds each deck in the given list to a grid cell, reuses recycled cells, and gives each item its
 * deckId as its id.
 */
package za.co.norberex.kophou.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import za.co.norberex.kophou.R;

/**
 * The grid cells of a list of decks. A filler deck (deckId 0) shows an empty cell.
 */
public class DeckAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Deck> decks;

    public DeckAdapter(Context context, ArrayList<Deck> decks) {
        this.context = context;
        // The caller's list itself is kept, so later changes to it show once the grid is
        // refreshed.
        this.decks = decks;
    }

    @Override
    public int getCount() {
        return decks.size();
    }

    @Override
    public Object getItem(int position) {
        return decks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return decks.get(position).deckId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            cell = LayoutInflater.from(context).inflate(R.layout.deck_grid_cell, parent, false);
        }
        Deck deck = decks.get(position);
        ImageView image = (ImageView) cell.findViewById(R.id.deck_image);
        TextView name = (TextView) cell.findViewById(R.id.deck_name);
        // INVISIBLE keeps the space the name takes, so a filler cell is the same size as the
        // others.
        if (deck.deckId == 0) {
            image.setImageBitmap(null);
            name.setVisibility(View.INVISIBLE);
        } else {
            // The thumbnail is read and decoded from disk on every bind; a missing file leaves the
            // image empty.
            image.setImageBitmap(Deck.loadDeckImage(deck.deckId, Deck.CardImageType.CARD_IMAGE_TYPE_FRONT, true));
            name.setText(deck.name);
            name.setVisibility(View.VISIBLE);
        }
        return cell;
    }
}
