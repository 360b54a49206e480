/*
 * Keeps two static, process-wide stores keyed by a tag string: a set of message ids per tag, used
 * to check whether an id was already seen, and one timestamp per tag. Inputs that fail the
 * EmptyUtils.isNotEmpty checks are ignored, so calls with them neither add nor remove anything.
 */
package com.elnolin.serveddesk.receiver;

import com.elnolin.serveddesk.utils.EmptyUtils;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 消息缓存
 */
public class Cache {

    public static final String MESSAGE_DANMU_RECEIVE_TAG = "DANMU_RECEIVE";
    public static final String MESSAGE_QUEUE_LIST_TAG = "QUEUE_LIST";
    public static final String MESSAGE_LOGIN_TAG = "login";

    /**
     * Maps each tag to the ids cached under it; a tag's set appears on its first cached id and is
     * dropped whole by remove.
     */
    static ConcurrentHashMap<String, HashSet<Long>> msgIdMap = new ConcurrentHashMap<>();
    /**
     * Holds one timestamp per tag; the receivers keep the last login-push time here under
     * MESSAGE_LOGIN_TAG.
     */
    static ConcurrentHashMap<String, Long> timeMap = new ConcurrentHashMap<>();

    /**
     * False when the tag or id is empty or the tag has no non-empty set; otherwise true only if
     * that id was cached and not removed since.
     */
    public static synchronized boolean contain(String tag, Long msgId) {
        return EmptyUtils.isNotEmpty(tag) && EmptyUtils.isNotEmpty(msgId) && EmptyUtils.isNotEmpty(msgIdMap.get(tag))
                && msgIdMap.get(tag).contains(msgId);
    }

    /**
     * 设置登陆推送的时间戳
     * @param tag
     * @param time
     */
    public static synchronized void setValue(String tag, Long time) {
        // Each call replaces the tag's timestamp.
        if (EmptyUtils.isNotEmpty(tag) && EmptyUtils.isNotEmpty(time)) {
            timeMap.put(tag, time);
        }
    }

    /**
     * 获取登陆推送的时间戳
     * @param tag
     * @return
     */
    public static synchronized Long getValue(String tag) {
        if (EmptyUtils.isNotEmpty(tag) && EmptyUtils.isNotEmpty(timeMap.get(tag))) {
            return timeMap.get(tag);
        }
        return null;
    }


    /**
     * The tag's set is created before adding, so the first id for a tag does not hit a missing
     * entry; caching the same id twice keeps one copy.
     */
    public static synchronized void cache(String tag, Long msgId) {
        if (EmptyUtils.isNotEmpty(tag) && EmptyUtils.isNotEmpty(msgId)) {
            if (!msgIdMap.containsKey(tag)) {
                msgIdMap.put(tag, new HashSet<Long>());
            }
            msgIdMap.get(tag).add(msgId);
        }
    }

    public static void remove(String tag) {
        if (EmptyUtils.isNotEmpty(tag)) {
            msgIdMap.remove(tag);
        }
    }

    public static void removeContent(String tag, Long msgId) {
        if (EmptyUtils.isNotEmpty(tag) && EmptyUtils.isNotEmpty(msgId) && EmptyUtils.isNotEmpty(msgIdMap.get(tag))) {
            msgIdMap.get(tag).remove(msgId);
        }
    }
}
