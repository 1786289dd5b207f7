/*
 * Stand-in for the cwac-merge library (no registry serves it): a ListAdapter that shows, in
 * order, the views and adapters it was given. Only the members KopHou calls.
 */
package com.commonsware.cwac.merge;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class MergeAdapter extends BaseAdapter {

    /** One added piece: a single view, or an adapter. */
    private static class Piece {
        View view;
        boolean enabled;
        ListAdapter adapter;

        int count() {
            return adapter != null ? adapter.getCount() : 1;
        }
    }

    private final ArrayList<Piece> pieces = new ArrayList<Piece>();

    public void addView(View view, boolean enabled) {
        Piece piece = new Piece();
        piece.view = view;
        piece.enabled = enabled;
        pieces.add(piece);
    }

    public void addAdapter(ListAdapter adapter) {
        Piece piece = new Piece();
        piece.adapter = adapter;
        pieces.add(piece);
    }

    /** The piece holding position; position is made local to it in offset[0]. */
    private Piece pieceAt(int position, int[] offset) {
        for (Piece piece : pieces) {
            if (position < piece.count()) {
                offset[0] = position;
                return piece;
            }
            position -= piece.count();
        }
        // A position at or past the total count throws here, in getItem, getItemId, getView and
        // isEnabled alike, unlike cwac-merge, whose getItem returns null for such a position.
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Piece piece : pieces) {
            count += piece.count();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] local = new int[1];
        Piece piece = pieceAt(position, local);
        return piece.adapter != null ? piece.adapter.getItem(local[0]) : piece.view;
    }

    @Override
    public long getItemId(int position) {
        int[] local = new int[1];
        Piece piece = pieceAt(position, local);
        return piece.adapter != null ? piece.adapter.getItemId(local[0]) : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] local = new int[1];
        Piece piece = pieceAt(position, local);
        return piece.adapter != null ? piece.adapter.getView(local[0], convertView, parent) : piece.view;
    }

    @Override
    public int getViewTypeCount() {
        int count = 1;
        for (Piece piece : pieces) {
            if (piece.adapter != null) {
                count += piece.adapter.getViewTypeCount();
            }
        }
        return count;
    }

    /** Single views are never recycled; each adapter's types follow those of the ones before. */
    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (Piece piece : pieces) {
            if (position < piece.count()) {
                if (piece.adapter == null) {
                    return AdapterView.ITEM_VIEW_TYPE_IGNORE;
                }
                return typeOffset + piece.adapter.getItemViewType(position);
            }
            position -= piece.count();
            if (piece.adapter != null) {
                typeOffset += piece.adapter.getViewTypeCount();
            }
        }
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] local = new int[1];
        Piece piece = pieceAt(position, local);
        return piece.adapter != null ? piece.adapter.isEnabled(local[0]) : piece.enabled;
    }
}
