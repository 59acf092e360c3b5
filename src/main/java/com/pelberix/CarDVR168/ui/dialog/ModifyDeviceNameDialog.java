package com.pelberix.CarDVR168.ui.dialog;

import com.jieli.lib.stream.tools.CommandHub;
import com.pelberix.CarDVR168.R;

/**
 * Renames the device's network: OK sends the new name (0005), then 0035 "1" (the device applies
 * the change and drops the link), and tells the listener OnEnd(true). The device's 0005 reply is
 * handled by CommunicationService.
 */
public class ModifyDeviceNameDialog extends ModifyDeviceDialog {

    public interface OnEndListener {
        void OnEnd(boolean is_reset);
    }

    private OnEndListener mEndListener;

    public static ModifyDeviceNameDialog newInstance() {
        return new ModifyDeviceNameDialog();
    }

    public void setOnEndListener(OnEndListener listener) {
        mEndListener = listener;
    }

    @Override
    protected int getTitleRes() {
        return R.string.modify_name_title;
    }

    @Override
    protected int getHiddenField() {
        return R.id.dialog_modify_et_pwd;
    }

    @Override
    protected void onChange(boolean isSsid, boolean isPwd) {
        CommandHub.getInstance().sendCommand("1", "0035", "1");
        if (mEndListener != null) {
            mEndListener.OnEnd(true);
        }
    }
}
