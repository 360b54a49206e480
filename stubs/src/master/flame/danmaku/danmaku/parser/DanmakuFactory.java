/*
 * Stand-in for DanmakuFlameMaster's DanmakuFactory: creates empty barrage items (of any type:
 * the stand-in keeps none).
 */
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {

    /**
     * Ignores the type and sets no duration, unlike the library, which builds a type-specific item
     * with a default duration.
     */
    public BaseDanmaku createDanmaku(int type) {
        return new BaseDanmaku();
    }
}
