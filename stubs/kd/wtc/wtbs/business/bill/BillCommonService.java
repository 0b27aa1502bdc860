/*
 * Stand-in for a sibling module's common bill service.
 */
package kd.wtc.wtbs.business.bill;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class BillCommonService {

    private static final BillCommonService INSTANCE = new BillCommonService();

    public static BillCommonService getInstance() {
        return INSTANCE;
    }

    public String getAppIdFromOp(OperateOption option) {
        return option.getVariableValue("appid");
    }

    /** 提交类操作才做工作经历类检查 */
    public boolean needCheckWorkExp(List<DynamicObject> bills, String operateKey) {
        return StringUtils.equalsAny(operateKey, "submit", "submiteffect");
    }
}
