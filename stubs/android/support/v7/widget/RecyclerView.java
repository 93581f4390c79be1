// Stand-in for the Android support library's RecyclerView: a platform ListView inside, fed by the
// RecyclerView.Adapter through a ListAdapter that creates and binds the view holders.
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    final ListView list;
    private Adapter adapter;
    /** The row LinearLayoutManager.scrollToPosition asked for, shown at the next layout. */
    int pendingPosition = NO_POSITION;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context) {
            @Override
            protected void layoutChildren() {
                // Set here, as RecyclerView does, so an adapter change before the layout keeps it.
                if (pendingPosition != NO_POSITION) {
                    setSelection(pendingPosition);
                    pendingPosition = NO_POSITION;
                }
                super.layoutChildren();
            }
        };
        addView(list, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** The list sizes its rows itself; nothing to do. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recycler = this;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        list.setAdapter(adapter != null ? new RowAdapter(adapter) : null);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final DataSetObservable observable = new DataSetObservable();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            observable.notifyChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int viewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The position this row was last bound to. */
        public final int getAdapterPosition() {
            // Stays at the last bound row after notifyDataSetChanged, unlike the support library,
            // which gives NO_POSITION until the next layout.
            return position;
        }
    }

    /** Shows the adapter's rows in the ListView; the holder is kept in the row's tag. */
    private static class RowAdapter extends BaseAdapter {
        private final Adapter adapter;

        RowAdapter(Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = convertView != null ? (ViewHolder) convertView.getTag() : null;
            if (holder == null || holder.viewType != viewType) {
                holder = adapter.onCreateViewHolder(parent, viewType);
                holder.viewType = viewType;
                // Takes the row view's tag, which the support library leaves to the app; a
                // caller's setTag on itemView breaks reuse here.
                holder.itemView.setTag(holder);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.observable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.observable.unregisterObserver(observer);
        }
    }
}
