/*
 * Tells whether an ifm_relateappset row exists whose relateapp equals the given app; for example,
 * a stored row with relateapp cfm makes isRelateAppSet("cfm") true.
 */
package kd.tmc.ifm.helper;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 内部金融单据通用帮助类
 */
public class IfmBillCommonHelper {

    /**
     * 是否设置了关联应用
     */
    public static boolean isRelateAppSet(String app) {
        return QueryServiceHelper.exists("ifm_relateappset", new QFilter[]{new QFilter("relateapp", QCP.equals, app)});
    }
}
