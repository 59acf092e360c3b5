/*
 * Replacement for the device client library's StateInfo (com.jieli.lib.stream), written from its
 * callers: one message from the device (type, command number, parameters).
 */
package com.jieli.lib.stream.beans;

import java.io.Serializable;

public class StateInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String type;
    private String cmdNumber;
    private String[] param = new String[0];

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCmdNumber() {
        return cmdNumber;
    }

    public void setCmdNumber(String cmdNumber) {
        this.cmdNumber = cmdNumber;
    }

    public String[] getParam() {
        return param;
    }

    public void setParam(String[] param) {
        this.param = param;
    }
}
