/*
 * Stand-in for DanmakuFlameMaster's Duration: how long a barrage stays on screen.
 */
package master.flame.danmaku.danmaku.model;

public class Duration {
    /** Milliseconds. */
    public final long value;

    public Duration(long value) {
        this.value = value;
    }
}
