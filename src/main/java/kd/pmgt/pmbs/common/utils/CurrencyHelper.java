/*
 * Finds an org's base currency by loading its bos_org record and reading the currency reference on
 * it.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别工具
 */
public class CurrencyHelper {

    /**
     * 组织的本位币，组织不存在时返回 null
     */
    public static DynamicObject getCurrency(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org == null ? null : org.getDynamicObject("currency");
    }
}
