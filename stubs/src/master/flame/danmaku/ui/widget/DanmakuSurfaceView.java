/*
 * Stand-in for DanmakuFlameMaster's DanmakuSurfaceView (a barrage renderer, not rebuilt): keeps
 * the items added to it on a millisecond timeline and reports them to its callback (prepared,
 * danmakuShown when added, drawingFinished once the last one's duration is over); draws nothing.
 */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuSurfaceView extends SurfaceView {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Items on screen: added and not yet past time + duration. */
    private final List<BaseDanmaku> mDanmakus = new ArrayList<>();
    private DrawHandler.Callback mCallback;
    private volatile boolean mPrepared;
    private boolean mStarted;
    private boolean mPaused;
    /** Timeline time gathered before the last start/resume, and the uptime of that start. */
    private long mElapsed;
    private long mRunningSince = -1;

    private final Runnable mExpireTask = new Runnable() {
        @Override
        public void run() {
            expireItems();
        }
    };

    public DanmakuSurfaceView(Context context) {
        super(context);
    }

    public DanmakuSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(DrawHandler.Callback callback) {
        mCallback = callback;
    }

    /**
     * Takes the parser's items and reports prepared() on the main thread.
     */
    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        final List<BaseDanmaku> initial = parser == null ? new ArrayList<BaseDanmaku>() : parser.getDanmakus().items();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BaseDanmaku danmaku : initial) {
                    addDanmaku(danmaku);
                }
                mPrepared = true;
                if (mCallback != null) {
                    mCallback.prepared();
                }
            }
        });
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    public void start() {
        synchronized (mDanmakus) {
            mStarted = true;
            mPaused = false;
            mElapsed = 0;
            mRunningSince = SystemClock.uptimeMillis();
        }
        scheduleExpiry();
    }

    public void pause() {
        synchronized (mDanmakus) {
            if (!mStarted || mPaused) {
                return;
            }
            mElapsed = getCurrentTime();
            mRunningSince = -1;
            mPaused = true;
        }
        mMainHandler.removeCallbacks(mExpireTask);
    }

    public void resume() {
        synchronized (mDanmakus) {
            if (!mPaused) {
                return;
            }
            mPaused = false;
            mRunningSince = SystemClock.uptimeMillis();
        }
        scheduleExpiry();
    }

    public boolean isPaused() {
        return mPaused;
    }

    /** Position on the timeline in milliseconds; it stands still while paused. Any thread. */
    public long getCurrentTime() {
        synchronized (mDanmakus) {
            if (mRunningSince < 0) {
                return mElapsed;
            }
            return mElapsed + SystemClock.uptimeMillis() - mRunningSince;
        }
    }

    /** Adds an item at its own time; callable from any thread. */
    public void addDanmaku(final BaseDanmaku danmaku) {
        synchronized (mDanmakus) {
            mDanmakus.add(danmaku);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null && mPrepared) {
                    mCallback.danmakuShown(danmaku);
                }
                scheduleExpiry();
            }
        });
    }

    /** Copy of the items now on screen. */
    public List<BaseDanmaku> getDanmakus() {
        synchronized (mDanmakus) {
            return new ArrayList<>(mDanmakus);
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    /** Drops all items and stops the timeline; the view must be prepared again. */
    public void release() {
        mMainHandler.removeCallbacksAndMessages(null);
        synchronized (mDanmakus) {
            mDanmakus.clear();
            mPrepared = false;
            mStarted = false;
            mPaused = false;
            mElapsed = 0;
            mRunningSince = -1;
        }
    }

    private void scheduleExpiry() {
        mMainHandler.removeCallbacks(mExpireTask);
        long next = Long.MAX_VALUE;
        synchronized (mDanmakus) {
            if (!mStarted || mPaused || mDanmakus.isEmpty()) {
                return;
            }
            long now = getCurrentTime();
            for (BaseDanmaku danmaku : mDanmakus) {
                next = Math.min(next, danmaku.getTime() + danmaku.getDuration() - now);
            }
        }
        mMainHandler.postDelayed(mExpireTask, Math.max(0, next));
    }

    private void expireItems() {
        boolean finished;
        synchronized (mDanmakus) {
            long now = getCurrentTime();
            boolean removed = false;
            Iterator<BaseDanmaku> it = mDanmakus.iterator();
            while (it.hasNext()) {
                BaseDanmaku danmaku = it.next();
                if (danmaku.getTime() + danmaku.getDuration() <= now) {
                    it.remove();
                    removed = true;
                }
            }
            finished = removed && mDanmakus.isEmpty();
        }
        if (finished && mCallback != null) {
            mCallback.drawingFinished();
        }
        scheduleExpiry();
    }
}
