/*
 * Shows incoming barrage messages as right-to-left scrolling items on a surface view, and replays
 * recent ones when no new ones arrive. Events on the main thread build a danmaku and offer it to a
 * blocking queue. If the item has a picture, the circular bitmap is loaded first. One worker
 * thread takes items from that queue and adds them to the view at a paced rate. When the view
 * reports drawing finished, items queued since the last report move into a replay list capped at
 * 50. A second worker re-queues that list after ten quiet seconds. onDestroyView ends both workers
 * by nulling the queue and interrupting them, then recycles the bitmaps still held.
 */
package com.elnolin.serveddesk.ui.queue.fragment.barrage;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.event.InstanceBarrageMsgEvent;
import com.elnolin.serveddesk.event.ResetMarqueeViewEvent;
import com.elnolin.serveddesk.model.InstanceDanMuVo;
import com.elnolin.serveddesk.utils.ContextUtils;
import com.elnolin.serveddesk.widget.GlideCircleTransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallBarrageView extends Fragment {
    /**
     * Quiet time in ms (10 s). The replay thread waits this long after the last drawingFinished
     * before a round, and again after each round.
     */
    private static final long REPLAY_TIME_DELAY = 1000 * 10;
    private String mTag;
    /**
     * Set in onStop and cleared in onResume. While it is set, the replay thread starts no new
     * round, but the add thread keeps draining the queue.
     */
    private boolean isStop;
    /**
     * Created on the first barrage event, because it needs mDanmakuContext from initDanMuView. The
     * replay thread uses the same instance to rebuild items.
     */
    private InstanceDanMuCreator mInstanceDanMuCreator;
    private DanmakuSurfaceView mDanmakuView;
    private DanmakuContext mDanmakuContext;
    private Thread mAddDanMuThread;
    private BaseDanmakuParser mParser;
    /**
     * Hand-off between producers and one consumer. The producers are the main-thread event
     * handlers and the replay thread; the consumer is mAddDanMuThread. A null value means the view
     * is gone and both loops should end.
     */
    private BlockingQueue<BaseDanmaku> mDanMuQueue;
    /**
     * Up to 50 recent items, oldest first, that the replay thread re-queues. It is filled from
     * mTempDanMuList in drawingFinished.
     */
    private List<InstanceDanMuVo> mRePlayDanMuList = new ArrayList<>();
    /**
     * Items queued since the last drawingFinished; createDanMu keeps it to at most 51. While it is
     * non-empty, no replay round starts.
     */
    private List<InstanceDanMuVo> mTempDanMuList = new ArrayList<>();
    /**
     * Wall-clock ms of the last drawingFinished. It is zero until the first call, so before then
     * only the list checks gate a replay.
     */
    private long mDanMuFinishedTime;
    private Thread mRePlayDanMuThread;

    /**
     * Sets only mTag; no arguments bundle is attached.
     */
    public static CallBarrageView getInstance() {
        CallBarrageView fragment = new CallBarrageView();
        fragment.mTag = "CallBarrageView";
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_barrage, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDanmakuView = (DanmakuSurfaceView) view.findViewById(R.id.view_danmu);
        // Puts the surface above its window, so the scrolling items draw over the rest of the
        // layout.
        mDanmakuView.setZOrderOnTop(true);
        // The view is prepared before the threads start, since the add thread writes to
        // mDanmakuView. EventBus registration comes last, after startDanMuThread has created the
        // queue.
        initDanMuView();
        startDanMuThread();
        startRePlayDanMuThread();
        EventBus.getDefault().register(this);
    }

    // Replays the recent barrages once no new ones have arrived for a while
    private void startRePlayDanMuThread() {
        // A round queues each replay item with a random 500–2499 ms gap, then sleeps another 10 s.
        // For example, 50 items take roughly 25–125 s plus that pause. When no round is due, the
        // loop rechecks every 5 s.
        mRePlayDanMuThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int delayTime;
                    Random random = new Random();
                    // The loop ends once onDestroyView sets the queue to null and interrupts
                    // the thread's sleep.
                    while (mDanMuQueue != null) {
                        // A round needs all four conditions: not stopped, something to replay, no
                        // fresh items pending, and more than 10 s since the last drawingFinished.
                        // Example: drawingFinished at t and a check at t+12 s with an empty temp
                        // list starts a round.
                        if (!isStop && !mRePlayDanMuList.isEmpty() && mTempDanMuList.isEmpty() && (System.currentTimeMillis() - mDanMuFinishedTime) > REPLAY_TIME_DELAY) {
                            Log.d("danmuReplay", "弹幕论播开始");
                            // The count is taken once, at the start of the round.
                            final int replayCount = mRePlayDanMuList.size();
                            for (int i = 0; i < replayCount; i++) {
                                final InstanceDanMuVo instanceDanMuVo = mRePlayDanMuList.get(i);
                                // Items with a picture whose bitmap is missing or recycled
                                // (onDestroyView recycles them) reload it first. Glide's into()
                                // must be called on the main thread, so the load is posted there.
                                // That item is then queued from the callback, not from this thread.
                                if (!TextUtils.isEmpty(instanceDanMuVo.getPic()) && (instanceDanMuVo.getBitmap() == null || instanceDanMuVo.getBitmap().isRecycled())) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Glide.with(CallBarrageView.this)
                                                    .load("http://images.example/upload_files/" + instanceDanMuVo.getPic())
                                                    .asBitmap().transform(new GlideCircleTransform(ContextUtils.getContext()))
                                                    .into(new SimpleTarget<Bitmap>(150, 150) {
                                                        @Override
                                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                                            // Only a successful load reaches this callback, so
                                                            // an item whose reload fails is left out of this
                                                            // round.
                                                            if (resource != null) {
                                                                Log.d("onResourceReady", resource.toString());
                                                                instanceDanMuVo.setBitmap(resource);
                                                                BaseDanmaku danmaku = mInstanceDanMuCreator.createDanmaku(instanceDanMuVo);
                                                                if (danmaku != null) {
                                                                    mDanMuQueue.offer(danmaku);
                                                                }
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                                } else {
                                    final BaseDanmaku danmaku = mInstanceDanMuCreator.createDanmaku(instanceDanMuVo);
                                    if (danmaku != null) {
                                        mDanMuQueue.offer(danmaku);
                                    }
                                }
                                // The gap follows every item, including ones handed to the main
                                // thread for a picture load.
                                delayTime = random.nextInt(2000) + 500;
                                Thread.sleep(delayTime);
                            }
                            Log.d("danmuReplay", "弹幕论播结束");
                            // Keeps the list from being replayed back to back.
                            Thread.sleep(REPLAY_TIME_DELAY);
                        } else {
                            Thread.sleep(5 * 1000);
                        }
                    }

                } catch (Exception e) {
                    // The interrupt from onDestroyView reaches here through sleep() and ends the
                    // thread. Any other exception also ends it.
                    e.printStackTrace();
                }
            }
        });
        mRePlayDanMuThread.start();
    }

    // Feeds queued barrages to the view, pausing after a burst of more than six
    private void startDanMuThread() {
        if (mDanMuQueue == null) {
            mDanMuQueue = new LinkedBlockingQueue<>();
        }
        mAddDanMuThread = new Thread() {
            @Override
            public void run() {
                Random random = new Random();
                // Each item takes 1500–1999 ms. When more than six are waiting, six are shown and
                // then the thread pauses 5 s. That is about 9.0–12.0 s for the six plus the pause.
                // A thread started for a later view of this fragment takes over from this one.
                while (mDanMuQueue != null && mAddDanMuThread == this) {
                    try {
                        // Above six waiting, a burst of six is drained before the 5 s pause.
                        // Example: with ten waiting, six are shown, then the pause, then the other
                        // four one at a time unless more arrive.
                        if (mDanMuQueue.size() > 6) {
                            for (int i = 0; i < 6; i++) {
                                addDanMu(mDanMuQueue.take());
                                Thread.sleep(1500 + random.nextInt(500));
                            }
                            Thread.sleep(5000);
                        } else {
                            addDanMu(mDanMuQueue.take());
                            Thread.sleep(1500 + random.nextInt(500));
                        }

                    } catch (Exception e) {
                        // Interrupts and errors are only logged. The loop then rechecks the queue,
                        // and it exits once onDestroyView has set it to null.
                        e.printStackTrace();
                    }
                }
            }

            private void addDanMu(BaseDanmaku danmaku) {
                // Stamping the item with the view's current time makes it start scrolling now
                // rather than at an earlier point on the timeline.
                danmaku.setTime(mDanmakuView.getCurrentTime());
                mDanmakuView.addDanmaku(danmaku);
                Log.d("addDanmu", danmaku.tag.toString());
            }
        };
        mAddDanMuThread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only a prepared view; onResume resumes it only if it is paused.
        if (mDanmakuView != null && mDanmakuView.isPrepared()) {
            mDanmakuView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStop = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isStop = false;
        if (mDanmakuView != null && mDanmakuView.isPrepared() && mDanmakuView.isPaused()) {
            mDanmakuView.resume();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering first stops new events from queueing items while the view is torn down.
        EventBus.getDefault().unregister(this);
        if (mDanmakuView != null) {
            mDanmakuView.release();
            // Clearing the field also makes both event handlers ignore any later events.
            mDanmakuView = null;
        }
        if (mDanMuQueue != null) {
            // A null queue is the signal that ends both worker loops; the interrupts wake them
            // from take() and sleep().
            mDanMuQueue.clear();
            mDanMuQueue = null;
        }
        mAddDanMuThread.interrupt();
        mRePlayDanMuThread.interrupt();
        // Bitmaps held by pending and replay items are recycled and dropped. A replay item whose
        // bitmap is null or recycled gets its picture reloaded before it is queued again.
        if (mTempDanMuList != null && mTempDanMuList.size() > 0) {
            int size = mTempDanMuList.size();
            for (int i = 0; i < size; i++) {
                try {
                    if (mTempDanMuList.get(i).getBitmap() != null) {
                        mTempDanMuList.get(i).getBitmap().recycle();
                        mTempDanMuList.get(i).setBitmap(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mTempDanMuList.clear();
        }
        if (mRePlayDanMuList != null && mRePlayDanMuList.size() > 0) {
            int size = mRePlayDanMuList.size();
            for (int i = 0; i < size; i++) {
                try {
                    if (mRePlayDanMuList.get(i).getBitmap() != null) {
                        mRePlayDanMuList.get(i).getBitmap().recycle();
                        mRePlayDanMuList.get(i).setBitmap(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mRePlayDanMuList.clear();
        }
    }

    private void initDanMuView() {

        // 设置最大显示行数
        HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
        maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, null);
        //设置是否禁止重叠
        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>();
        // True for right-to-left items asks the library to keep them from overlapping.
        overlappingEnablePair.put(BaseDanmaku.TYPE_SCROLL_RL, true);
        mDanmakuContext = DanmakuContext.create();
        // Sets scroll speed factor 50, margin 30 and no duplicate merging. Items are drawn through
        // InstanceDanMuViewSuffer.
        mDanmakuContext.setDanmakuStyle(0, 0f)
                .setDuplicateMergingEnabled(false).setScrollSpeedFactor(50f).setMaximumLines(maxLinesPair)
                .preventOverlapping(overlappingEnablePair).setDanmakuMargin(30).setCacheStuffer(new InstanceDanMuViewSuffer()
                , null);

        if (mDanmakuView != null) {
            // The parser returns an empty set, so the timeline starts empty and every item arrives
            // through addDanmaku.
            mParser = createParser();
            mDanmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void updateTimer(DanmakuTimer timer) {
                }

                @Override
                public void drawingFinished() {
                    Log.d("drawingFinished", "drawingFinished");
                    try {
                        // Called when the view has nothing left to draw. It stamps the quiet start
                        // that the replay thread measures from, and moves the pending items into
                        // the replay list.
                        mDanMuFinishedTime = System.currentTimeMillis();
                        mRePlayDanMuList.addAll(mTempDanMuList);
                        // Trims from the front to keep the newest 50. Example: 40 held plus 20 new
                        // makes 60, so the 10 oldest are removed.
                        if (mRePlayDanMuList.size() > 50) {
                            int index = mRePlayDanMuList.size() - 50;
                            for (int i = 0; i < index; i++) {
                                mRePlayDanMuList.remove(0);
                            }
                        }
                        mTempDanMuList.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void danmakuShown(BaseDanmaku danmaku) {
                    Log.d("DFM", "danmakuShown(): text=" + danmaku.text);
                }

                @Override
                public void prepared() {
                    // prepare() below leads to this callback; playback starts only after
                    // preparation completes.
                    mDanmakuView.start();
                }
            });
            mDanmakuView.prepare(mParser, mDanmakuContext);
        }
    }

    private BaseDanmakuParser createParser() {
        return new BaseDanmakuParser() {
            @Override
            protected Danmakus parse() {
                return new Danmakus();
            }
        };
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstanceDanmuMsgEvent(InstanceBarrageMsgEvent event) {
        // Runs on the main thread and ignores events once the view has been released. The creator
        // and the queue are made here if they do not exist yet.
        if (event != null && event.getInstanceDanmuVo() != null && mDanmakuView != null) {
            try {
                if (mInstanceDanMuCreator == null) {
                    mInstanceDanMuCreator = InstanceDanMuCreator.create(mDanmakuContext);
                }
                if (mDanMuQueue == null) {
                    mDanMuQueue = new LinkedBlockingQueue<>();
                }
                final InstanceDanMuVo instanceDanMuVo = event.getInstanceDanmuVo();
                // An item with a picture is queued from the load callback, after its circular
                // 150×150 bitmap is set on it.
                if (!TextUtils.isEmpty(instanceDanMuVo.getPic())) {
                    Glide.with(this)
                            .load("http://images.example/upload_files/" + instanceDanMuVo.getPic()).asBitmap()
                            .error(R.drawable.rec_default).transform(new GlideCircleTransform(ContextUtils.getContext()))
                            .into(new SimpleTarget<Bitmap>(150, 150) {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    if (resource != null) {
                                        Log.d("onResourceReady", resource.toString());
                                        instanceDanMuVo.setBitmap(resource);
                                        createDanMu(instanceDanMuVo);
                                    }
                                }
                            });
                } else {
                    // An item without a picture is queued at once.
                    createDanMu(instanceDanMuVo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues the built item for the add thread and records it for the next drawingFinished; an
     * item the creator rejects is dropped. The list drops its oldest entry once it holds more than
     * 50, so it never exceeds 51.
     */
    private void createDanMu(InstanceDanMuVo instanceDanMuVo) {
        final BaseDanmaku danmaku = mInstanceDanMuCreator.createDanmaku(instanceDanMuVo);
        if (danmaku != null) {
            mDanMuQueue.offer(danmaku);
            if (mTempDanMuList.size() > 50) {
                mTempDanMuList.remove(0);
            }
            mTempDanMuList.add(instanceDanMuVo);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInitBarrageViewEvent(ResetMarqueeViewEvent event) {
        if (event != null && mDanmakuView != null) {
            // Any visibility other than INVISIBLE, GONE included, shows the view.
            if (event.getVisibility() == View.INVISIBLE) {
                mDanmakuView.hide();
            } else {
                mDanmakuView.show();
            }
        }
    }

}
