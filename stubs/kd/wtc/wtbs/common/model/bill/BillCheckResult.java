/*
 * Stand-in for a sibling module's check result of one bill: pass or fail, the failed entry
 * indexes with their messages, and the warnings by warning type.
 */
package kd.wtc.wtbs.common.model.bill;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import kd.sdk.wtc.wtom.business.validate.OtBillValidateErrorInfo;

public class BillCheckResult {

    private boolean verifyResult = true;

    private final List<Integer> failEntryIndexList = new ArrayList<>();

    private final List<String> msg = new ArrayList<>();

    private final TreeMap<Integer, List<OtBillValidateErrorInfo>> warnEnumAndReasonMap = new TreeMap<>();

    public static BillCheckResult fail(int entryIndex, String msg, int checkType) {
        BillCheckResult result = new BillCheckResult();
        result.setVerifyResult(false);
        result.failEntryIndexList.add(entryIndex);
        result.msg.add(msg);
        return result;
    }

    public boolean isVerifyResult() {
        return verifyResult;
    }

    public void setVerifyResult(boolean verifyResult) {
        this.verifyResult = verifyResult;
    }

    public List<Integer> getFailEntryIndexList() {
        return failEntryIndexList;
    }

    public List<String> getMsg() {
        return msg;
    }

    public TreeMap<Integer, List<OtBillValidateErrorInfo>> getWarnEnumAndReasonMap() {
        return warnEnumAndReasonMap;
    }
}
