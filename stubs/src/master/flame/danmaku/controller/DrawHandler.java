/*
 * Stand-in for DanmakuFlameMaster's DrawHandler: only the Callback interface that a
 * DanmakuSurfaceView reports to. There is no drawing thread.
 */
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler {

    private DrawHandler() {
    }

    /**
     * Events of the barrage view, delivered on the main thread.
     */
    public interface Callback {
        void prepared();

        void updateTimer(DanmakuTimer timer);

        void danmakuShown(BaseDanmaku danmaku);

        void drawingFinished();
    }
}
