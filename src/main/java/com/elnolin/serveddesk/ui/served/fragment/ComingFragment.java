/*
 * Shows the "coming" (preparing) numbers in a two-row horizontal grid and pages through them every
 * ten seconds. Updates arrive on the main thread as RefreshServedStatusEvent through EventBus.
 * refreshList compares the new list with mData by number string, removes and appends entries,
 * recounts the pages, jumps to the last item and restarts the page timer. changePageTask reposts
 * itself every ten seconds and calls refreshPage to move one page on. The fragment registers in
 * onViewCreated, and onDestroy unregisters and cancels the timer.
 */
package com.elnolin.serveddesk.ui.served.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.event.RefreshServedStatusEvent;
import com.elnolin.serveddesk.model.ServedNumber;
import com.elnolin.serveddesk.widget.MyGridLayoutManager;
import com.elnolin.serveddesk.widget.ScaleAnimator;

import java.util.ArrayList;
import java.util.List;

import kale.adapter.CommonRcvAdapter;
import kale.adapter.item.AdapterItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 准备号
 */

public class ComingFragment extends Fragment {
    /**
     * The same list object is passed to the adapter, so changing it and then calling notify*
     * updates the grid.
     */
    private List<ServedNumber> mData;
    private ComingAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mGridLayoutManager;

    /**
     * Pages hold eight items; mCurrentPage counts from 1 and mPageCount is recomputed after each
     * list update.
     */
    private int mPageCount;
    private int mCurrentPage;
    private Handler mHandler;
    /**
     * Set only in getInstance and used as the log tag.
     */
    public String mTag;

    public static ComingFragment getInstance() {
        ComingFragment comingFragment = new ComingFragment();
        comingFragment.mTag = "COMMING";
        return comingFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_coming, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Paging starts at page 1 before any data arrives.
        mCurrentPage = 1;
        mHandler = new Handler();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.rcv_coming);

        initRecyclerView();

        // Registered after the grid is set up, because events go straight to refreshList, which
        // uses mAdapter and mHandler.
        EventBus.getDefault().register(this);

    }

    private void initRecyclerView() {
        mData = new ArrayList<>();

        // Two rows scrolling sideways; the paging code counts eight items, four two-item columns,
        // as one page.
        mGridLayoutManager = new MyGridLayoutManager(getActivity(), 2, GridLayoutManager.HORIZONTAL, false);

        mAdapter = new ComingAdapter(mData);

        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setItemAnimator(new ScaleAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }

    private void refreshPageCount() {

        int count = mAdapter.getItemCount();
        // Ceiling division: 17 items give 2 with remainder 1, so 3 pages; 16 give 2; 0 give 0.
        int remainder = count % 8;
        if(remainder > 0) {
            mPageCount = count/8 + 1;
        }else {
            mPageCount = count/8;
        }
    }

    private void refreshPage() {
        // With no items nothing scrolls.
        if (mAdapter.getItemCount() > 0) {
            // Moves the page on cyclically, so with 3 pages 1 goes to 2, 2 to 3 and 3 to 1; a page
            // above the count is clamped to the last page.
            if (mPageCount <= 0) {
                mCurrentPage = 0;
            } else if (mCurrentPage > mPageCount) {
                mCurrentPage = mPageCount;
            } else {
                mCurrentPage = mCurrentPage % mPageCount + 1;
            }

            int scrollToPosition;

            // Page 1 scrolls to position 0, a middle page p to 8p−1 (page 2 to 15, its last item),
            // and the last page to the final item (20 items, page 3: 19).
            if (mCurrentPage < mPageCount) {
                if (mCurrentPage == 1) {
                    scrollToPosition = 0;
                } else {
                    scrollToPosition = (8 * mCurrentPage) - 1;
                }

            } else {
                scrollToPosition = mAdapter.getItemCount() - 1;
            }

            Log.d(mTag, "[coming]scrollToPosition -- " + scrollToPosition);
            mRecyclerView.smoothScrollToPosition(scrollToPosition);
        }
    }


    /**
     * Binds number and nickname; a null entry leaves the views with their previous text.
     */
    class ComingItem implements AdapterItem<ServedNumber> {

        private TextView mNumber, mNickName;
        public int getLayoutResId() {
            return R.layout.item_coming;
        }

        public void bindViews(View root) {
            mNumber = (TextView)root.findViewById(R.id.tv_number);
            mNickName = (TextView)root.findViewById(R.id.tv_nickname);
        }

        public void setViews() {
        }

        public void handleData(ServedNumber servedNumber, int position) {
            if(servedNumber != null) {
                mNumber.setText(servedNumber.getNumber());
                mNickName.setText(servedNumber.getNickname());
            }
        }
    }

    class ComingAdapter extends CommonRcvAdapter<ServedNumber> {

        ComingAdapter(@Nullable List<ServedNumber> data) {
            super(data);
        }

        @Override
        @NonNull
        public AdapterItem createItem(Object type) {
            // Every row uses the same item type.
            return new ComingItem();
        }
    }

    /**
     * Reposts itself after each run so it repeats every ten seconds until refreshList or onDestroy
     * removes it.
     */
    private Runnable changePageTask = new Runnable() {
        @Override
        public void run() {
            refreshPage();

            mHandler.postDelayed(changePageTask, 10000L);
        }
    };

    /**
     * Delivered on the main thread, so the adapter and RecyclerView are touched from the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshComingListEvent(RefreshServedStatusEvent refreshServedStatusEvent) {
        List<ServedNumber> comingList = refreshServedStatusEvent.getComingList();

        refreshList(comingList);
    }

    private void testAddNumber() {
        List<ServedNumber> list = new ArrayList<>();
        ServedNumber servedNumber = new ServedNumber();
        servedNumber.setNickname("准备中新单子哦asdssdsddsdsdssd");
        servedNumber.setNumber("2345");
        list.add(servedNumber);
        list.add(servedNumber);
        list.add(servedNumber);
        list.add(servedNumber);
        list.add(servedNumber);
        list.add(servedNumber);
        list.add(servedNumber);
        list.add(servedNumber);
        list.add(servedNumber);
        list.add(servedNumber);
        list.add(servedNumber);

        refreshList(list);
    }

    private void refreshList(List<ServedNumber> newList){
        if (newList != null) {
            // The timer stops so no page change runs during the update; it is posted again at the
            // end.
            mHandler.removeCallbacks(changePageTask);

            // Both differences are computed before mData changes. For example, mData [A, B] with
            // new list [B, C] removes A and adds C, giving [B, C].
            List<ServedNumber> addList = getAddList(newList);
            List<ServedNumber> removeList = getRemoveList(newList);
            //移除
            for (ServedNumber servedNumber : removeList) {
                if(mData.contains(servedNumber)) {
                    mData.remove(servedNumber);
                    // Each removal refreshes the whole grid.
                    mAdapter.notifyDataSetChanged();
                }else {
                    return;
                }
            }
            //添加
            for (ServedNumber servedNumber : addList) {
                mData.add(servedNumber);
                // New numbers are appended at the end in the order of the new list.
                mAdapter.notifyItemInserted(mData.size() - 1);
            }

            refreshPageCount();

            // The grid jumps to the last item and that page counts as current, so the next tick
            // wraps to page 1 (mPageCount % mPageCount + 1).
            mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
            mCurrentPage = mPageCount;

            mHandler.postDelayed(changePageTask, 10000L);
        }
    }

    private List<ServedNumber> getRemoveList(List<ServedNumber> newList) {
        List<ServedNumber> removeList = new ArrayList<>();
        List<ServedNumber> tempList = new ArrayList<>();
        for (ServedNumber oldNumber : mData) {
            for (ServedNumber newNumber : newList) {
                // Entries match by number string only, so a changed nickname with the same number
                // is neither removed nor added.
                if(newNumber.getNumber().equals(oldNumber.getNumber())) {
                    tempList.add(oldNumber);
                }
            }
        }
        // tempList holds entries of mData itself, so what remains are the old entries whose number
        // is absent from the new list.
        removeList.addAll(mData);
        removeList.removeAll(tempList);

        return removeList;
    }

    private List<ServedNumber> getAddList(List<ServedNumber> newList) {
        List<ServedNumber> addList = new ArrayList<>();
        List<ServedNumber> tempList = new ArrayList<>();
        for (ServedNumber newNumber : newList) {
            for (ServedNumber oldNumber : mData) {
                if(newNumber.getNumber().equals(oldNumber.getNumber())) {
                    tempList.add(newNumber);
                }
            }
        }
        // What remains are new entries whose number is not yet in mData.
        addList.addAll(newList);
        addList.removeAll(tempList);

        return addList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering and removing the task stop events and ticks from touching the views after
        // the fragment is gone.
        EventBus.getDefault().unregister(this);
        mHandler.removeCallbacks(changePageTask);
    }
}
