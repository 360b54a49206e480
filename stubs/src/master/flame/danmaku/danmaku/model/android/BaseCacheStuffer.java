/*
 * Stand-in for DanmakuFlameMaster's BaseCacheStuffer: the type a DanmakuContext takes to render
 * items, with its Proxy type. The stand-in view does not draw, so nothing calls into it.
 */
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public abstract class BaseCacheStuffer {

    /** Frees what the item holds for drawing. */
    public void releaseResource(BaseDanmaku danmaku) {
    }

    /** Hooks around drawing; the stand-in has none. */
    public abstract static class Proxy {
    }
}
