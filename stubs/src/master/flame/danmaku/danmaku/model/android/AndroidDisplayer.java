/*
 * Stand-in for DanmakuFlameMaster's AndroidDisplayer: only the DisplayerConfig type that cache
 * stuffers receive. Nothing is displayed.
 */
package master.flame.danmaku.danmaku.model.android;

public class AndroidDisplayer {

    private AndroidDisplayer() {
    }

    /** Drawing settings handed to view holders; the stand-in has none. */
    public static class DisplayerConfig {
    }
}
