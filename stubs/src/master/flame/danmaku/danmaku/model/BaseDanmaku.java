/*
 * Stand-in for DanmakuFlameMaster's BaseDanmaku: one barrage item with its text, tag, priority,
 * start time and duration. It holds data only; nothing is drawn.
 */
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    /** Right-to-left scrolling barrage. */
    public static final int TYPE_SCROLL_RL = 1;

    public CharSequence text;
    public Object tag;
    public int priority;
    public boolean isLive;

    private long time;
    private Duration duration;

    /** Start of the item on the view's timeline, in milliseconds. */
    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    /** Milliseconds the item stays on screen; 0 when no duration was set. */
    public long getDuration() {
        return duration == null ? 0 : duration.value;
    }
}
