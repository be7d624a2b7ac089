// Stand-in for the host platform's distributed transaction handle: on close without rollback it runs each
// registered branch, then the callbacks; a failure is logged and stops the rest (the platform retries later).
package kd.bos.kdtx.sdk.session;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class DTXHandle implements AutoCloseable {

    private static final Log logger = LogFactory.getLog(DTXHandle.class);
    private final List<Object[]> branches = new ArrayList<>();
    private final List<DTXCallback> callbacks = new ArrayList<>();
    private String businessType;
    private Object businessInfo;
    private boolean rollback;

    DTXHandle(String businessType) {
        this.businessType = businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public void setBusinessInfo(String businessInfo) {
        this.businessInfo = businessInfo;
    }

    public void setBusinessInfo(List<String> businessInfo) {
        this.businessInfo = businessInfo;
    }

    public void register(String cloud, String app, String serviceName, CommonParam param) {
        branches.add(new Object[] {cloud, app, serviceName, param});
    }

    public void register(String cloud, String app, String serviceName, CommonParam param, Object extra, List<String> ids) {
        register(cloud, app, serviceName, param);
    }

    public void setCallback(String app, DTXCallback callback) {
        callbacks.add(callback);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            return;
        }
        try {
            List<DtxBranch> results = new ArrayList<>();
            for (Object[] branch : branches) {
                EventualConsistencyService service = (EventualConsistencyService) DispatchServiceHelper.getService(
                        (String) branch[0], (String) branch[1], (String) branch[2]);
                results.add(new DtxBranch(service.execute(branch[3], null)));
            }
            for (DTXCallback callback : callbacks) {
                callback.callback(new DtxResult(results));
            }
        } catch (Exception e) {
            logger.error("dtx {} {} failed, retried later: {}", businessType, businessInfo, e.getMessage(), e);
        }
    }
}
