/*
 * Stand-in for DanmakuFlameMaster's Danmakus: a plain list of barrage items, as returned by a
 * parser.
 */
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class Danmakus {
    private final List<BaseDanmaku> items = new ArrayList<>();

    public List<BaseDanmaku> items() {
        return Collections.unmodifiableList(items);
    }
}
