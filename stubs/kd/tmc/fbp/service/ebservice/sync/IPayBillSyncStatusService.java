// Stand-in for the treasury foundation module: bank pay status sync service interface.
package kd.tmc.fbp.service.ebservice.sync;

import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;

public interface IPayBillSyncStatusService {

    SyncStatusResult syncStatus(SyncStatusInfo info);
}
