/*
 * Process-wide bounded log of HTTP exchanges, held as a singly linked list of NetInfoVo nodes
 * running from startNetInfoVo to endNetInfoVo. writeInCache appends at the tail and drops nodes
 * from the head once the count passes cacheMaxSize, so the newest entries survive. The readers
 * walk the list from the head under the same lock. Request ids come from an atomic counter and are
 * handed out without that lock.
 */
package com.ralsalor.mobile.network.log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NetInAppLogUtils {
    /**
     * Double-checked lazy creation; volatile makes a fully built instance visible to threads that
     * skip the synchronized block.
     */
    private static volatile NetInAppLogUtils mInstance = null;

    public static NetInAppLogUtils getInstance() {
        if (mInstance == null) {
            synchronized (NetInAppLogUtils.class) {
                if (mInstance == null) {
                    mInstance = new NetInAppLogUtils();
                }
            }
        }
        return mInstance;
    }

    private final AtomicInteger mNextRequestId = new AtomicInteger(0);

    String getNextRequestId() {
        // Yields "0", "1", "2" and so on; getAndIncrement wraps to negative values after
        // Integer.MAX_VALUE.
        return String.valueOf(NetInAppLogUtils.getInstance().mNextRequestId.getAndIncrement());
    }

    /**
     * 缓存信息，数量可配置
     */

    private NetInfoVo startNetInfoVo;
    private NetInfoVo endNetInfoVo;
    private int cacheMaxSize = 40;//默认最大支持40条
    private int currentSize = 0;

    /**
     * The first write into an empty list makes the node both head and tail with size 1. Example
     * with the default cap of 40: the 41st write raises the size to 41, subCache drops the head,
     * and the size is back to 40. A cap lowered through setCacheSize takes effect only on the next
     * write.
     */
    synchronized void writeInCache(NetInfoVo netInfoVo) {
        if (NetInAppLogUtils.getInstance().startNetInfoVo == null) {
            NetInAppLogUtils.getInstance().startNetInfoVo = netInfoVo;
            NetInAppLogUtils.getInstance().endNetInfoVo = netInfoVo;
            NetInAppLogUtils.getInstance().currentSize = 1;
            return;
        }
        NetInAppLogUtils.getInstance().endNetInfoVo.next = netInfoVo;
        NetInAppLogUtils.getInstance().endNetInfoVo = netInfoVo;
        NetInAppLogUtils.getInstance().currentSize++;
        while (NetInAppLogUtils.getInstance().currentSize > NetInAppLogUtils.getInstance().cacheMaxSize) {
            subCache();
        }
    }

    private void subCache() {
        while (NetInAppLogUtils.getInstance().currentSize > NetInAppLogUtils.getInstance().cacheMaxSize) {
            // Evicted nodes are just unlinked from the head; the tail is untouched.
            NetInAppLogUtils.getInstance().startNetInfoVo = NetInAppLogUtils.getInstance().startNetInfoVo.next;
            NetInAppLogUtils.getInstance().currentSize--;
        }
    }

    public synchronized List<NetInfoVo> getCacheInfoList() {
        List<NetInfoVo> infoList = new ArrayList<>();
        NetInfoVo nextNetInfoVo = NetInAppLogUtils.getInstance().startNetInfoVo;
        while (nextNetInfoVo != null) {
            infoList.add(nextNetInfoVo);
            nextNetInfoVo = nextNetInfoVo.next;
        }
        return infoList;
    }

    /**
     * Linear search from the oldest entry; returns null if the id was never logged or has been
     * evicted. requestId must not be null, because equals is called on it.
     */
    public synchronized NetInfoVo getCurrentCacheInfo(String requestId) {
        NetInfoVo nextNetInfoVo = NetInAppLogUtils.getInstance().startNetInfoVo;
        while (nextNetInfoVo != null && !requestId.equals(nextNetInfoVo.requestId)) {
            nextNetInfoVo = nextNetInfoVo.next;
        }
        return nextNetInfoVo;
    }

    /**
     * Blanks every node's fields and then drops the head. The next writeInCache sees an empty list
     * and restarts it with size 1.
     */
    public synchronized void clearCacheInfo() {
        NetInfoVo nextNetInfoVo = NetInAppLogUtils.getInstance().startNetInfoVo;
        while (nextNetInfoVo != null) {
            nextNetInfoVo.requestBodyDetail = null;
            nextNetInfoVo.responseDetail = null;
            nextNetInfoVo.method = null;
            nextNetInfoVo.headers = null;
            nextNetInfoVo.fullUrl = null;
            nextNetInfoVo.requestId = null;
            nextNetInfoVo = nextNetInfoVo.next;
        }
        NetInAppLogUtils.getInstance().startNetInfoVo = null;
    }

    public int getCacheSize() {
        return NetInAppLogUtils.getInstance().cacheMaxSize;
    }

    public void setCacheSize(int cacheSize) {
        NetInAppLogUtils.getInstance().cacheMaxSize = cacheSize;
    }
}
