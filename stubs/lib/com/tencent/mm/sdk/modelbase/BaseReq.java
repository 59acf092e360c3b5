/*
 * Stand-in for the WeChat SDK's request base: a small working replacement written from its
 * callers (VideoPlayerActivity.shareWX).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    /** The caller's id for this request. */
    public String transaction;
}
