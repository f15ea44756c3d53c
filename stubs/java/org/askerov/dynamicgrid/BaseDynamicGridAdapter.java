// Stand-in for DynamicGrid: the adapter of a DynamicGridView. It shows the caller's own list, which
// the caller reorders and edits itself, so the two never differ.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {

    private final Context context;
    private final List<?> items;

    /**
     * Unlike DynamicGrid, this stub ignores columnCount and keeps the caller's list instead of
     * copying it.
     */
    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this.context = context;
        this.items = items;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /** An item keeps its id wherever it moves. */
    @Override
    public long getItemId(int position) {
        return System.identityHashCode(items.get(position));
    }
}
