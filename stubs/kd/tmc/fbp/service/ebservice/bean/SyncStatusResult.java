// Stand-in for the treasury foundation module: bank sync result bean.
package kd.tmc.fbp.service.ebservice.bean;

import java.io.Serializable;

import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

public class SyncStatusResult implements Serializable {

    private EBResultStatusCode statusCode;
    private String errMsg;

    public SyncStatusResult() {
    }

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
