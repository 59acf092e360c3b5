package com.pelberix.CarDVR168.ui.dialog;

import com.jieli.lib.stream.tools.CommandHub;
import com.pelberix.CarDVR168.R;

/**
 * Changes the device's Wi-Fi password: OK sends the new password (0006), then 0035 "1" (the device
 * applies the change and drops the link), and tells the listener OnEnd(true). The device's 0006
 * reply is handled by CommunicationService.
 */
public class ModifyDevicePasswordDialog extends ModifyDeviceDialog {

    public interface OnEndPwdListener {
        void OnEnd(boolean is_reset);
    }

    private OnEndPwdListener mEndListener;

    public static ModifyDevicePasswordDialog newInstance() {
        return new ModifyDevicePasswordDialog();
    }

    public void setOnEndListener(OnEndPwdListener listener) {
        mEndListener = listener;
    }

    @Override
    protected int getTitleRes() {
        return R.string.modify_pwd_title;
    }

    @Override
    protected int getHiddenField() {
        return R.id.dialog_modify_et_name;
    }

    @Override
    protected void onChange(boolean isSsid, boolean isPwd) {
        CommandHub.getInstance().sendCommand("1", "0035", "1");
        if (mEndListener != null) {
            mEndListener.OnEnd(true);
        }
    }
}
