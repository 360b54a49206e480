/*
 * Empty marker type with no fields, so its class alone carries meaning.
 */
package com.elnolin.serveddesk.event;

/**
 * 视频下载成功事件
 *
 */
public class VideoDownloadSuccessEvent {

    public VideoDownloadSuccessEvent() {}
}
