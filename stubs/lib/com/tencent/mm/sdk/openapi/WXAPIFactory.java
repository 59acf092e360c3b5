/*
 * Stand-in for the WeChat SDK's WXAPIFactory: a small working replacement written from its
 * callers (VideoPlayerActivity). WeChat itself is not rebuilt: a file message is handed to the
 * WeChat app (package com.tencent.mm) with an ACTION_SEND intent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXFileObject;

import java.io.File;

public class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * appId and checkSignature are ignored in this stub, while the WeChat SDK uses the id and can
     * verify WeChat's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context.getApplicationContext());
    }

    private static class WXApi implements IWXAPI {
        private final Context mContext;

        WXApi(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof SendMessageToWX.Req)) {
                return false;
            }
            SendMessageToWX.Req send = (SendMessageToWX.Req) req;
            // Only file messages are sent here, unlike the WeChat SDK, which also sends text,
            // image and web page messages.
            if (send.message == null || !(send.message.mediaObject instanceof WXFileObject)) {
                return false;
            }
            try {
                mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            String path = ((WXFileObject) send.message.mediaObject).filePath;
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setPackage(WECHAT_PACKAGE)
                    .setType(path.endsWith(".mp4") ? "video/mp4" : "*/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)))
                    .putExtra(Intent.EXTRA_SUBJECT, send.message.title)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                return false;
            }
            return true;
        }
    }
}
