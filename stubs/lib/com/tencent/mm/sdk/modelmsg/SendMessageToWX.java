/*
 * Stand-in for the WeChat SDK's SendMessageToWX: a small working replacement written from its
 * callers (VideoPlayerActivity.shareWX).
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

    /** Sends message to the chat, moments or favourites scene. */
    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;
    }
}
