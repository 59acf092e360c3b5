/*
 * Stand-in for the WeChat SDK's WXMediaMessage: a small working replacement written from its
 * callers (VideoPlayerActivity.shareWX).
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public IMediaObject mediaObject;
    public String title;

    /** What a message carries (a file, ...). */
    public interface IMediaObject {
    }
}
