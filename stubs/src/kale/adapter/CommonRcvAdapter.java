/*
 * Stand-in for kale CommonAdapter's CommonRcvAdapter: a RecyclerView adapter over a caller-owned
 * list that builds one AdapterItem per view holder and hands it the data on bind.
 */
package kale.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import kale.adapter.item.AdapterItem;

public abstract class CommonRcvAdapter<T> extends RecyclerView.Adapter<CommonRcvAdapter.RcvAdapterItem> {
    /** The caller's list itself, so changes to it show after a notify call. */
    private List<T> mDataList;
    /** Item types seen so far; the index is the RecyclerView view type. */
    private final List<Object> mTypes = new ArrayList<>();

    public CommonRcvAdapter(@Nullable List<T> data) {
        mDataList = data == null ? new ArrayList<T>() : data;
    }

    /** Creates the item for a type returned by getItemType. */
    @NonNull
    public abstract AdapterItem createItem(Object type);

    /** The type of a data item; all items share one type unless overridden. */
    public Object getItemType(T t) {
        return -1;
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object type = getItemType(mDataList.get(position));
        int index = mTypes.indexOf(type);
        if (index < 0) {
            mTypes.add(type);
            index = mTypes.size() - 1;
        }
        return index;
    }

    @Override
    public RcvAdapterItem onCreateViewHolder(ViewGroup parent, int viewType) {
        @SuppressWarnings("unchecked")
        AdapterItem<T> item = createItem(mTypes.get(viewType));
        View root = LayoutInflater.from(parent.getContext()).inflate(item.getLayoutResId(), parent, false);
        item.bindViews(root);
        item.setViews();
        return new RcvAdapterItem(root, item);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RcvAdapterItem holder, int position) {
        ((AdapterItem<T>) holder.item).handleData(mDataList.get(position), position);
    }

    /** View holder that carries the item built for it. */
    public static class RcvAdapterItem extends RecyclerView.ViewHolder {
        final AdapterItem item;

        RcvAdapterItem(View itemView, AdapterItem item) {
            super(itemView);
            this.item = item;
        }
    }
}
