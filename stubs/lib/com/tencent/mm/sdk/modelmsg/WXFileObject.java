/*
 * Stand-in for the WeChat SDK's WXFileObject: a small working replacement written from its
 * callers (VideoPlayerActivity.shareWX).
 */
package com.tencent.mm.sdk.modelmsg;

/** A message carrying a local file. */
public class WXFileObject implements WXMediaMessage.IMediaObject {
    public String filePath;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
