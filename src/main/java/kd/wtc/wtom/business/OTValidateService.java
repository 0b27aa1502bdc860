/*
 * Runs the batch checks over every bill of one operation. For each bill it reads the rows of the
 * entry that getEntryInfo chooses. Each row whose period overlaps another timed row of the same
 * person anywhere in the batch fails, and each row whose start has passed is recorded as an
 * after-the-fact warning. verifyAll returns one BillCheckResult per bill id and fills warnResult
 * as it goes, so getWarningResultAfterVerify has content only after verifyAll.
 */
package kd.wtc.wtom.business;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sdk.wtc.wtom.business.validate.OtBillValidateErrorInfo;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;

/**
 * 加班校验服务
 */
public class OTValidateService {

    /**
     * The batch is kept whole because each row is compared with the rows of every bill in it, its
     * own bill included.
     */
    private final DynamicObject[] bills;

    /** 校验后的预警信息 */
    private final Map<Long, BillCheckResult> warnResult = new HashMap<>(16);

    public OTValidateService(DynamicObject[] bills, String appId, Map<String, String> variables) {
        this.bills = bills;
    }

    /**
     * 每张单据一个结果：同一加班人的加班时段与本单或本批其他单据的时段重叠则失败；
     * 同时记下开始时间已过（事后申请）的预警
     */
    public Map<Long, BillCheckResult> verifyAll() {
        Map<Long, BillCheckResult> result = new HashMap<>(16);
        // now is read once, so every row of the batch is compared with the same instant.
        Date now = new Date();
        for (DynamicObject billDy : bills) {
            BillCheckResult billResult = new BillCheckResult();
            OtBillValidateErrorInfo afterInfo = new OtBillValidateErrorInfo();
            Map<String, String> entryInfo = OTApplyBillAssemblyResultService.getEntryInfo(billDy);
            List<DynamicObject> rows = billDy.getDynamicObjectCollection(entryInfo.get("ENTRY_NAME"));
            // The person comes from the bill header, not the rows; bills without one give null,
            // and Objects.equals treats two nulls as the same person.
            Object personId = getPersonId(billDy);
            for (int i = 0; i < rows.size(); i++) {
                Date[] period = getPeriod(entryInfo, rows.get(i));
                // Only the start decides; a row with no start never warns.
                if (period[0] != null && period[0].before(now)) {
                    String tip = ResManager.loadKDString("分录{0}行：加班开始时间已过，属于事后申请。", "OTValidateService_1", "wtc-wtom-business");
                    afterInfo.getFailReasonList().add(MessageFormat.format(tip, i + 1));
                }
                // An overlapping row is merged in as a failure at its 0-based index while the text
                // shows it 1-based, so the second row gives index 1 and "分录2行".
                if (isOverlapped(personId, rows.get(i), period)) {
                    String tip = ResManager.loadKDString("分录{0}行：与同一加班人的其他加班时段重叠。", "OTValidateService_0", "wtc-wtom-business");
                    BillCheckResult fail = BillCheckResult.fail(i, MessageFormat.format(tip, i + 1), OTCheckTypeEnum.TIME_OVERLAP.getCheckType());
                    billResult = OTApplyBillAssemblyResultService.mergeBillCheckResult(billResult, fail);
                }
            }
            // A repeated bill id overwrites the earlier result here and in warnResult.
            result.put(billDy.getLong("id"), billResult);
            BillCheckResult warn = new BillCheckResult();
            // Every bill gets an AFTER_APPLY entry, even one with no late row.
            warn.getWarnEnumAndReasonMap().put(OTCheckTypeEnum.AFTER_APPLY.getCheckType(), Lists.newArrayList(afterInfo));
            warnResult.put(billDy.getLong("id"), warn);
        }
        return result;
    }

    public Map<Long, BillCheckResult> getWarningResultAfterVerify() {
        return warnResult;
    }

    /** 开始与结束时间都有的行才比较 */
    private boolean isOverlapped(Object personId, DynamicObject row, Date[] period) {
        if (period[0] == null || period[1] == null) {
            return false;
        }
        // Every bill of the same person is scanned, the row's own bill included, so two rows of
        // one bill can clash; the work grows with the square of the batch's row count.
        for (DynamicObject otherBill : bills) {
            if (!Objects.equals(personId, getPersonId(otherBill))) {
                continue;
            }
            Map<String, String> entryInfo = OTApplyBillAssemblyResultService.getEntryInfo(otherBill);
            for (DynamicObject otherRow : otherBill.getDynamicObjectCollection(entryInfo.get("ENTRY_NAME"))) {
                Date[] other = getPeriod(entryInfo, otherRow);
                // Rows are skipped by identity, not equality, so two identical rows still overlap.
                // The test is half-open: 08:00–10:00 and 10:00–11:00 touch but do not overlap,
                // since 10:00 is not before 10:00.
                if (otherRow != row && other[0] != null && other[1] != null
                        && period[0].before(other[1]) && other[0].before(period[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Object getPersonId(DynamicObject billDy) {
        DynamicObject person = billDy.getDynamicObject("personid");
        return person == null ? null : person.getPkValue();
    }

    private static Date[] getPeriod(Map<String, String> entryInfo, DynamicObject row) {
        return new Date[]{row.getDate(entryInfo.get("START_TIME_NAME")), row.getDate(entryInfo.get("END_TIME_NAME"))};
    }
}
