/*
 * Stand-in for DanmakuFlameMaster's BaseDanmakuParser: yields the items a view starts with.
 */
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.android.Danmakus;

public abstract class BaseDanmakuParser {
    private Danmakus danmakus;

    protected abstract Danmakus parse();

    /** The parsed items; parse() runs once. */
    public Danmakus getDanmakus() {
        if (danmakus == null) {
            danmakus = parse();
            if (danmakus == null) {
                danmakus = new Danmakus();
            }
        }
        return danmakus;
    }
}
