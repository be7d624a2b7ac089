/*
 * Maps fixed service names to constructors of the module's services and hands out instances by
 * name. The map is filled once in the static initialiser and only read afterwards. Each getService
 * call builds a new instance, so callers share no service state. Callers cast the returned Object
 * to the type they need.
 */
package kd.tmc.ifm.mservice;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.exception.KDBizException;
import kd.tmc.ifm.mservice.consistency.service.CurrentIntPushRecService;
import kd.tmc.ifm.mservice.consistency.service.InterestBillPushPayService;
import kd.tmc.ifm.mservice.consistency.service.LoanBillPushRecService;
import kd.tmc.ifm.mservice.consistency.service.RePaymenBillPushPayService;
import kd.tmc.ifm.mservice.ebservice.sync.BankBillSyncStatusService;
import kd.tmc.ifm.mservice.ebservice.sync.CasToPayTanBotpService;
import kd.tmc.ifm.mservice.ebservice.sync.TransBillSyncStatusService;
import kd.tmc.ifm.mservice.ebservice.sync.TransBillWriteBackCasService;
import kd.tmc.ifm.mservice.transhandlebill.DeductionReserveService;
import kd.tmc.ifm.mservice.transhandlebill.TranBillCdmWritebackService;

/**
 * 内部金融微服务工厂：按服务名称提供服务实例
 */
public class ServiceFactory {

    /**
     * Keys are exact, case-sensitive names; each value builds a new service when called.
     */
    private static final Map<String, Supplier<Object>> SERVICES = new HashMap<>(16);

    static {
        SERVICES.put("loanBillPushRecService", LoanBillPushRecService::new);
        SERVICES.put("currentIntPushRecService", CurrentIntPushRecService::new);
        SERVICES.put("interestBillPushPayService", InterestBillPushPayService::new);
        SERVICES.put("rePaymenBillPushPayService", RePaymenBillPushPayService::new);
        SERVICES.put("transBillWriteBackCasService", TransBillWriteBackCasService::new);
        SERVICES.put("transBillSyncStatusService", TransBillSyncStatusService::new);
        SERVICES.put("bankBillSyncStatusService", BankBillSyncStatusService::new);
        SERVICES.put("casToPayTanBotpService", CasToPayTanBotpService::new);
        SERVICES.put("tranBillCdmWritebackService", TranBillCdmWritebackService::new);
        SERVICES.put("deductionReserveService", DeductionReserveService::new);
    }

    public static Object getService(String name) {
        Supplier<Object> service = SERVICES.get(name);
        if (service == null) {
            // An unknown or null name raises a business error instead of returning null.
            throw new KDBizException("service not found: " + name);
        }
        return service.get();
    }
}
