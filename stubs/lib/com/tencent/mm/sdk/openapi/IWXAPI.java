/*
 * Stand-in for the WeChat SDK's IWXAPI: a small working replacement written from its callers
 * (VideoPlayerActivity).
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    /** Hands the request to the WeChat app; false when it can't (e.g. WeChat isn't installed). */
    boolean sendReq(BaseReq req);
}
