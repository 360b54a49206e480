/*
 * Stand-in for DanmakuFlameMaster's DanmakuTimer: the time handed to DrawHandler.Callback.updateTimer.
 */
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
}
