/*
 * Shows served queue numbers in a horizontally scrolling five-row grid, pages through them and
 * announces new ones by sound. RefreshServedStatusEvent arrives on the main thread. refreshList
 * compares the new served list with mData by number, removes and appends entries with adapter
 * notifications, and plays a sound for each added number, or replays the first number when neither
 * the served list nor the coming list changed. It then recomputes the page count at ten items per
 * page and restarts two self-repeating handler tasks: one turns the page every 10 seconds and one
 * rebinds all items every 2 seconds. mIsScrollIdle, set by the scroll listener, gates both the
 * rebinding and the pop animation each bound item plays.
 */
package com.elnolin.serveddesk.ui.served.fragment;

import android.animation.ValueAnimator;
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
import com.elnolin.serveddesk.utils.ServedSoundUtils;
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
 * 已收到Fragment
 */

public class ServedFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private GridLayoutManager mGridLayoutManager;
    private ServedAdapter mAdapter;
    private List<ServedNumber> mData;
    private Handler mHandler;

    public String mTag;//Fragment的tag

    /**
     * 1-based; set to 1 on view creation, set to mPageCount after additions, and advanced by
     * refreshPage.
     */
    private int mCurrentPage;//当前页
    private int mPageCount;//页数

    /**
     * The coming list from the previous event, compared in comingDataNotChanged; it is null until
     * the first event has been handled.
     */
    private List<ServedNumber> mComingLastData;//即将到达

    /**
     * True while the grid is neither dragged nor settling; it starts true so the first binds
     * animate.
     */
    private boolean mIsScrollIdle = true;

    private ServedSoundUtils mSoundUtils;

    public static ServedFragment getInstance() {
        ServedFragment f = new ServedFragment();
        f.mTag = "SERVED";
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_served, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCurrentPage = 1;//从第一页开始轮播
        mHandler = new Handler();
        mSoundUtils = new ServedSoundUtils(getActivity());
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rcv_served);
        initRecyclerView();
        EventBus.getDefault().register(this);
    }

    private void initRecyclerView() {
        mData = new ArrayList<>();
        // A horizontal orientation with span count 5 lays items out in columns of five, moving
        // left to right.
        mGridLayoutManager = new MyGridLayoutManager(getActivity(), 5, GridLayoutManager.HORIZONTAL, false);
        mAdapter = new ServedAdapter(mData);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new ScaleAnimator());
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any state other than idle blocks rebinding and the bind animation.
                mIsScrollIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
                Log.d("ServedDesk", "onScrollStateChanged -- mIsScrollIdle" + mIsScrollIdle);
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    /**
     * Receives mData, which refreshList edits before each notify call; every row is a ServedItem.
     */
    class ServedAdapter extends CommonRcvAdapter<ServedNumber> {
        ServedAdapter(@Nullable List<ServedNumber> data) {
            super(data);
        }

        @NonNull
        @Override
        public AdapterItem createItem(Object type) {
            return new ServedItem();
        }


    }

    class ServedItem implements AdapterItem<ServedNumber> {
        private TextView mNumber;
        private TextView mNickName;
        private View mRoot;

        @Override
        public int getLayoutResId() {
            return R.layout.item_served;
        }

        @Override
        public void bindViews(View root) {
            this.mRoot = root;
            mNumber = (TextView) root.findViewById(R.id.tv_number);
            mNickName = (TextView) root.findViewById(R.id.tv_nickname);
        }

        @Override
        public void setViews() {

        }

        @Override
        public void handleData(ServedNumber servedNumber, int position) {
            // A null entry leaves the text the reused view already showed.
            if (servedNumber != null) {
                mNumber.setText(servedNumber.getNumber());
                mNickName.setText(servedNumber.getNickname());
            }
            // Only while idle: the item grows from 1.0 to 1.5 in 200 ms, and once it reaches 1.5
            // the second animator shrinks it back to 1.0 in 200 ms; binds made during a scroll
            // skip this.
            if (mIsScrollIdle) {
                final ValueAnimator animatorEnd = ValueAnimator.ofFloat(1.5f, 1.0f);
                animatorEnd.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        Float value = (Float) valueAnimator.getAnimatedValue();
                        mRoot.setScaleX(value);
                        mRoot.setScaleY(value);
                    }
                });
                final ValueAnimator animatorStart = ValueAnimator.ofFloat(1.0F, 1.5f);
                animatorStart.setDuration(200).start();
                animatorStart.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        Float value = (Float) valueAnimator.getAnimatedValue();
                        mRoot.setScaleX(value);
                        mRoot.setScaleY(value);
                        if (value == 1.5) {
                            animatorEnd.setDuration(200).start();
                        }
                    }
                });
            }
        }
    }


    /**
     * 处理叫号属。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshServedListEvent(RefreshServedStatusEvent refreshServedStatusEvent) {
        // mComingLastData is saved only after refreshList, so the comparison inside refreshList
        // sees the previous event's coming list.
        synchronized (this) {
            List<ServedNumber> servedNewList = refreshServedStatusEvent.getServedList();
            List<ServedNumber> comingNewList = refreshServedStatusEvent.getComingList();
            refreshList(servedNewList, comingNewList, refreshServedStatusEvent.isNotify());
            mComingLastData = comingNewList;//保存即将到达数据以供下次对比
        }
    }

    /**
     * 刷新列表
     */
    private void refreshList(List<ServedNumber> newList, List<ServedNumber> comingNewList, boolean isNotify) {
        if (newList != null) {
            // Both tasks reschedule themselves, so they are removed here and posted again at the
            // end; this keeps one chain of each and restarts their delays.
            mHandler.removeCallbacks(changePageTask);//先把翻页的操作清空
            mHandler.removeCallbacks(changeItemsTask);
            ServedNumber playNumber = null;
            if (!newList.isEmpty()) {
                // The first served entry is the number replayed when the lists did not change.
                playNumber = newList.get(0);//受理到达数据中取第一条
            }
            List<ServedNumber> addList = getAddList(newList);
            List<ServedNumber> removeList = getRemoveList(newList);
            // Each removal triggers a full notifyDataSetChanged.
            for (ServedNumber removeBean : removeList) {//遍历移除操作
                if (mData.contains(removeBean)) {
                    mData.remove(removeBean);
                    mAdapter.notifyDataSetChanged();
                } else {
                    return;
                }
            }
            // New numbers go to the end one by one, so each insertion is notified separately and
            // can be animated.
            for (ServedNumber addBean : addList) {//遍历添加操作
                mData.add(addBean);
                mAdapter.notifyItemInserted(mData.size() - 1);
                if (isNotify) {
                    mSoundUtils.playNotify(addBean.getNumber());//每有一条就播一条
                }
            }
            //正常叫号，受理列表无变化不添加数据，只播放声音。
            if (playNumber != null && isNotify) {
                // Unchanged lists mean the head number is being called again; for example, served
                // [A] and coming [B] arriving twice in a row replays A once.
                if (addList.isEmpty() && removeList.isEmpty()) {//都无变化
                    if (comingDataNotChanged(comingNewList)) {
                        mSoundUtils.playNotify(playNumber.getNumber());//播放第一条数据
                    }
                }
            }
            refreshPageCount();//重新计算页数
            // After additions the grid jumps to the newest item and mCurrentPage becomes the last
            // page, so the next tick computes mPageCount % mPageCount + 1 = 1 and wraps to the
            // first page.
            if (addList.size() > 0) {//add的时候跳转到比较靠后的位置
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                mCurrentPage = mPageCount;//保证重新开始轮播时是从最后一条开始轮播
            }
            // Paging resumes 10 seconds after each refresh and rebinding after 2 seconds.
            mHandler.postDelayed(changePageTask, 10000);//重新开始翻页
            mHandler.postDelayed(changeItemsTask, 2000);//重新开始刷新条目
        }
    }

    /**
     * 判断即将到达数据与上次数据相比是否无变化
     */
    private boolean comingDataNotChanged(List<ServedNumber> comingNewList) {
        // Counts pairs with equal numbers and ignores order: old [A, B] and new [B, A] give 2
        // matches against sizes of 2, so they count as unchanged, while new [A, C] gives 1 match
        // and counts as changed. Two empty lists count as unchanged.
        List<ServedNumber> tempList = new ArrayList<>();
        for (ServedNumber comingNewBean : comingNewList) {
            for (ServedNumber comingOldBean : mComingLastData) {
                if (comingNewBean.getNumber().equals(comingOldBean.getNumber())) {//编号相同表示该条未变化
                    tempList.add(comingNewBean);
                }
            }
        }
        return tempList.size() == mComingLastData.size() && tempList.size() == comingNewList.size();
    }

    /**
     * Collects current items whose number matches any new item, then returns the rest of mData,
     * which are the numbers no longer served.
     */
    private List<ServedNumber> getRemoveList(List<ServedNumber> newList) {
        List<ServedNumber> removeList = new ArrayList<>();
        List<ServedNumber> tempList = new ArrayList<>();
        for (ServedNumber oldBean : mData) {
            for (ServedNumber newBean : newList) {
                if (newBean.getNumber().equals(oldBean.getNumber())) {//只要有一个元素相同，就是真，表示无需移除
                    tempList.add(oldBean);
                }
            }
        }
        removeList.addAll(mData);
        removeList.removeAll(tempList);
        return removeList;
    }

    /**
     * 获取添加元素
     */
    private List<ServedNumber> getAddList(List<ServedNumber> newList) {
        // Mirrors getRemoveList: new items whose number matches no current item are left, so
        // current [A, B] and new [B, C] give [C].
        List<ServedNumber> addList = new ArrayList<>();
        List<ServedNumber> tempList = new ArrayList<>();
        for (ServedNumber newBean : newList) {
            for (ServedNumber oldBean : mData) {
                if (newBean.getNumber().equals(oldBean.getNumber()) ) {//只要有一个元素相同，就是真，表示无需添加
                    tempList.add(newBean);
                }
            }
        }
        addList.addAll(newList);
        addList.removeAll(tempList);
        return addList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration from onViewCreated, stops both repeating tasks and releases the
        // sound helper.
        EventBus.getDefault().unregister(this);
        mHandler.removeCallbacks(changePageTask);
        mHandler.removeCallbacks(changeItemsTask);
        mSoundUtils.release();
    }
    /**
     * Repeats every 10 seconds until it is removed in refreshList or onDestroy.
     */
    private Runnable changePageTask = new Runnable() {
        @Override
        public void run() {
            refreshPage();
            mHandler.postDelayed(changePageTask, 10000);
        }
    };


    private Runnable changeItemsTask = new Runnable() {
        @Override
        public void run() {
            // While scrolling, the rebind is skipped but the task still reschedules itself; each
            // rebind reruns handleData and its pop animation on the bound items.
            if (mIsScrollIdle) {//处于闲置状态的时候再刷新
                mAdapter.notifyDataSetChanged();
            }
            mHandler.postDelayed(changeItemsTask, 2000);
        }
    };


    /**
     * 刷新页面
     */
    private void refreshPage() {
        // With 23 items there are 3 pages. From page 1 it goes to page 2 and scrolls to index 19,
        // the last item of that page, then to page 3 and the last item, 22, then 3 % 3 + 1 = 1
        // takes it back to index 0.
        if (mAdapter.getItemCount() > 0) {//加入列表为空不进行翻页操作
            if (mPageCount <= 0) {
                mCurrentPage = 0;//如果一页未出现则等待
            } else if (mCurrentPage > mPageCount) {
                mCurrentPage = mPageCount;//如果当前页大于总页数，则回到最后一页
            } else {
                mCurrentPage = mCurrentPage % mPageCount + 1;//超过页数返回首页，否则当前页+1
            }
            int scrollToPosition;
            if (mCurrentPage < mPageCount) {
                if (mCurrentPage == 1) {
                    scrollToPosition = 0;//显示第一页的时候前面无需多留一条
                } else {
                    scrollToPosition = mCurrentPage * 10 - 1;
                }
            } else {
                scrollToPosition = mAdapter.getItemCount() - 1;//最后一页时位置跳转到最后
            }
            Log.d("ServedDesk", "[served]scrollToPosition -- " + scrollToPosition);
            mRecyclerView.smoothScrollToPosition(scrollToPosition);
        }
    }

    /**
     * 刷新页数
     */
    private void refreshPageCount() {
        // Rounds up when dividing by 10: 23 items give 3 pages, 20 give 2, and an empty list gives
        // 0.
        int mItemCount = mAdapter.getItemCount();
        int remainder = mItemCount % 10;
        if (remainder > 0) {
            mPageCount = (mItemCount / 10) + 1;
        } else {
            mPageCount = mItemCount / 10;
        }
    }

}
