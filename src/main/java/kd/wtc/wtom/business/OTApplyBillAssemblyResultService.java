/*
 * Two helpers that the validation code shares. getEntryInfo names the entry that holds an overtime
 * bill's rows, along with the start, end and type fields in it; OTValidateService and both
 * validators call it before reading rows. mergeBillCheckResult folds several check results into
 * one.
 */
package kd.wtc.wtom.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 加班申请单-分录信息与校验结果组装
 */
public class OTApplyBillAssemblyResultService {

    /**
     * 单据 otapplytype 选中的分录及其字段名：班内为 sdentry，其余为 scentry
     */
    public static Map<String, String> getEntryInfo(DynamicObject billDy) {
        Map<String, String> entryInfo = new HashMap<>(4);
        // Only an otapplytype equal to OT_SD's num selects sdentry; any other value, including an
        // invalid one such as "9", falls to scentry, which is why the integrity validator checks
        // the type itself.
        if (HRStringUtils.equals(OtApplyTypeEnum.OT_SD.getNum(), billDy.getString("otapplytype"))) {
            entryInfo.put("ENTRY_NAME", OtApplyTypeEnum.OT_SD.getCode());
            entryInfo.put("START_TIME_NAME", "intstarttime");
            entryInfo.put("END_TIME_NAME", "intendtime");
            entryInfo.put("OT_TYPE_NAME", "intottype");
        } else {
            entryInfo.put("ENTRY_NAME", OtApplyTypeEnum.OT_SC.getCode());
            entryInfo.put("START_TIME_NAME", "otstarttime");
            entryInfo.put("END_TIME_NAME", "otendtime");
            entryInfo.put("OT_TYPE_NAME", "ottype");
        }
        return entryInfo;
    }

    /**
     * 合并校验结果：跳过null，任一失败即失败；全为null时返回null
     */
    public static BillCheckResult mergeBillCheckResult(BillCheckResult... results) {
        BillCheckResult merged = new BillCheckResult();
        boolean allNull = true;
        for (BillCheckResult result : results) {
            if (result == null) {
                continue;
            }
            allNull = false;
            // The flag is ANDed with each non-null input, so one failing input fails the merge.
            merged.setVerifyResult(merged.isVerifyResult() && result.isVerifyResult());
            // Indexes, messages and warning lists are appended in argument order, and duplicates
            // are kept.
            merged.getFailEntryIndexList().addAll(result.getFailEntryIndexList());
            merged.getMsg().addAll(result.getMsg());
            result.getWarnEnumAndReasonMap().forEach((type, infos) ->
                    merged.getWarnEnumAndReasonMap().computeIfAbsent(type, key -> new ArrayList<>()).addAll(infos));
        }
        // The result is null only when no input is non-null, e.g. merge(null, null) or merge().
        return allNull ? null : merged;
    }
}
