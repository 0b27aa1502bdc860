/*
 * Runs the whole-batch overtime check for the bills in an operation and turns its outcome into
 * error and warning messages on each bill. validate works in a fixed order. First the selected
 * bills go through OTValidateService, whose errors go into allErrorInfo and warnings into
 * allWarnInfo. For imports, failures are then spread to the remaining rows of any failing bill.
 * Next all results are merged per bill id, and the messages of failed bills are written as errors.
 * Last, warnings are written for bills that have no errors. A bill whose flag in the shared
 * pkIdAndContinueProcess map is false is never sent to the service.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtom.business.validate.OtBillValidateErrorInfo;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtom.business.OTApplyBillAssemblyResultService;
import kd.wtc.wtom.business.OTValidateService;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 加班申请单-全局校验器
 */
public class OtApplyAllValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(BillUnifyService.class);

    /** pkId与是否应该继续处理 */
    private Map<Long, AtomicBoolean> pkIdAndContinueProcess;


    /** 全局错误信息，细化到分录行 */
    private final List<Map<Long, BillCheckResult>> allErrorInfo = new ArrayList<>(10);

    /** 全局预警信息 */
    private final Map<Long, BillCheckResult> allWarnInfo = new HashMap<>(16);

    /** 操作参数，传递给加班校验服务 */
    private Map<String, String> variables;

    /**
     * A null map falls back to an empty one, so every bill is checked. A non-null variables map is
     * kept as the same object, so the OP_KEY entry that validateProcess puts goes into that map.
     */
    public OtApplyAllValidator(Map<Long, AtomicBoolean> pkIdAndContinueProcess, Map<String, String> variables) {
        this.pkIdAndContinueProcess = pkIdAndContinueProcess;
        if (this.pkIdAndContinueProcess == null) {
            this.pkIdAndContinueProcess = new HashMap<>();
        }
        if (variables == null) {
            this.variables = new HashMap<>(16);
        } else {
            this.variables = variables;
        }
    }

    @Override
    public void validate() {
        // 步骤一： 核心校验逻辑
        validateProcess();

        // 步骤二： 导入进来的数据，需要补充逻辑。
        boolean isImport = isImport();
        // This must run before the merge step, because it only appends more results to
        // allErrorInfo.
        if (isImport) {
            // 对导入的数据，对失败的明细进行补偿
            supplementImportError();
        }

        // 步骤三： 将失败的信息按照单据进行聚合
        Map<Long, BillCheckResult> afterGroup = Maps.newHashMapWithExpectedSize(10);
        // allErrorInfo can hold several maps for one bill, the service result plus one map per
        // import-compensated row, and these are folded into one result per bill id.
        for (Map<Long, BillCheckResult> resultMap : allErrorInfo) {
            for (Map.Entry<Long, BillCheckResult> billIdAndInfo : resultMap.entrySet()) {
                Long billId = billIdAndInfo.getKey();
                BillCheckResult failInfo = billIdAndInfo.getValue();
                BillCheckResult result = afterGroup.get(billId);
                // The first non-null result for a bill is stored as is. Each later one is merged
                // with the stored one through mergeBillCheckResult.
                if (result == null && failInfo != null) {
                    // 放入第一个
                    afterGroup.put(billId, failInfo);
                    continue;
                }
                BillCheckResult afterMergeResult = OTApplyBillAssemblyResultService.mergeBillCheckResult(result, failInfo);
                afterGroup.put(billId, afterMergeResult);
            }
        }
        // 步骤四： 将错误的信息通过joinStr的形式输出就行
        outputResultByJoinStr(afterGroup);

        //步骤五：添加预警信息
        addWarningMsg();
    }

    // 添加预警信息
    private void addWarningMsg() {
        // Bills listed by getFalseDataEntities are skipped, so a bill never gets warnings on top
        // of its errors. Running this after outputResultByJoinStr puts the errors from this
        // validator in place first.
        List<ExtendedDataEntity> falseDataEntities = getFalseDataEntities();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            if (falseDataEntities != null && falseDataEntities.contains(dataEntity)) {
                continue;
            }
            BillCheckResult billCheckResult = allWarnInfo.get(dataEntity.getDataEntity().getLong("id"));
            if (billCheckResult == null || WTCCollections.isEmpty(billCheckResult.getWarnEnumAndReasonMap())) {
                continue;
            }
            // Being a TreeMap, the map is walked in ascending key order, so warnings are added in
            // that order.
            TreeMap<Integer, List<OtBillValidateErrorInfo>> warnEnumAndReasonMap = billCheckResult.getWarnEnumAndReasonMap();
            BillCommonService instance = BillCommonService.getInstance();
            for (Map.Entry<Integer, List<OtBillValidateErrorInfo>> integerListEntry : warnEnumAndReasonMap.entrySet()) {
                List<OtBillValidateErrorInfo> value = integerListEntry.getValue();
                if (WTCCollections.isEmpty(value)) {
                    continue;
                }
                for (OtBillValidateErrorInfo otBillValidateErrorInfo : value) {
                    List<String> failReasonList = otBillValidateErrorInfo.getFailReasonList();
                    if (WTCCollections.isEmpty(failReasonList)) {
                        continue;
                    }
                    // The needCheckWorkExp check is made for each warning entry with a non-empty
                    // reason list. When it returns false, that entry's reasons are not reported.
                    if (!instance.needCheckWorkExp(Lists.newArrayList(dataEntity.getDataEntity()), getOperateKey())) {
                        continue;
                    }
                    for (String fail : failReasonList) {
                        addWarningMessage(dataEntity, fail);
                    }
                }
            }
        }
    }

    /**
     * Only results with isVerifyResult false add their failed entry indexes. Passing bills end
     * with an empty set and are skipped below.
     */
    private void supplementImportError() {
        // 收集每张单据校验失败的分录行
        Map<Long, Set<Integer>> pkIdAndFailIndex = new HashMap<>(16);
        for (Map<Long, BillCheckResult> resultMap : allErrorInfo) {
            for (Map.Entry<Long, BillCheckResult> idAndResult : resultMap.entrySet()) {
                Long id = idAndResult.getKey();
                BillCheckResult billCheckResult = idAndResult.getValue();
                Set<Integer> errorIndex = pkIdAndFailIndex.computeIfAbsent(id, key -> new HashSet<>(16));
                if (!billCheckResult.isVerifyResult()) {
                    errorIndex.addAll(billCheckResult.getFailEntryIndexList());
                }
            }
        }

        // The extra results are added only after the loop over allErrorInfo ends, so that list is
        // never changed while it is being walked.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long pkId = dataEntity.getDataEntity().getLong("id");
            Set<Integer> failIndex = pkIdAndFailIndex.get(pkId);
            if (CollectionUtils.isEmpty(failIndex)) {
                continue;
            }
            // 补偿错误
            allErrorInfo.addAll(supplementImportErrorForOne(dataEntity, failIndex));
        }
    }

    // 导入时有分录失败，其余分录行也标记为失败
    private List<Map<Long, BillCheckResult>> supplementImportErrorForOne(ExtendedDataEntity dataEntity, Set<Integer> failIndex) {
        List<Map<Long, BillCheckResult>> result = new ArrayList<>(10);
        long pkId = dataEntity.getDataEntity().getLong("id");
        DynamicObject billDy = dataEntity.getDataEntity();
        // 班外
        int scSize = billDy.getDynamicObjectCollection(OtApplyTypeEnum.OT_SC.getCode()).size();
        // 班内
        int sdSize = billDy.getDynamicObjectCollection(OtApplyTypeEnum.OT_SD.getCode()).size();
        // Only one entry is normally kept after OtApplyOp clears the other, so the larger size is
        // the row count of the entry in use.
        int returnSize = Math.max(scSize, sdSize);
        // 补充错误信息
        for (int i = 0; i < returnSize; i++) {
            // Example: three rows with index 1 failed gives new failures for indexes 0 and 2,
            // reported as rows 1 and 3.
            if (failIndex.contains(i)) {
                continue;
            }
            Map<Long, BillCheckResult> resultMap = new HashMap<>(16);
            String tip = ResManager.loadKDString("分录{0}行：因其他分录导入失败。", "OtApplyAllValidator_3", "wtc-wtom-opplugin");
            // Each failure goes in its own map keyed by the bill id, so the merge step combines it
            // with the bill's other results.
            resultMap.put(pkId, BillCheckResult.fail(i, MessageFormat.format(tip, i + 1), OTCheckTypeEnum.FAIL_BY_OTHER_DATA.getCheckType()));
            result.add(resultMap);
        }
        return result;
    }

    /**
     * A bill with no merged result, or with a passing one, gets no message. Otherwise every merged
     * message becomes its own error line.
     */
    private void outputResultByJoinStr(Map<Long, BillCheckResult> afterGroup) {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            BillCheckResult billCheckResult = afterGroup.get(dataEntity.getDataEntity().getLong("id"));
            if (billCheckResult == null) {
                // 当前单据验证通过
                continue;
            }
            if (billCheckResult.isVerifyResult()) {
                continue;
            }
            List<String> msg = billCheckResult.getMsg();
            for (String errorInfo : msg) {
                addErrorMessage(dataEntity, errorInfo);
            }
        }
    }

    /**
     * Bills with no flag in the map are included along with those flagged true. The service is
     * called once for the whole filtered array, and its result map is the first entry in
     * allErrorInfo.
     */
    public void validateProcess() {
        List<DynamicObject> billDyList = Lists.newArrayListWithExpectedSize(10);
        for (int i = 0; i < getDataEntities().length; i++) {
            DynamicObject billDy = getDataEntities()[i].getDataEntity();
            Long billPkId = (Long) getDataEntities()[i].getBillPkId();
            AtomicBoolean atomicBoolean = this.pkIdAndContinueProcess.get(billPkId);
            if (atomicBoolean == null || atomicBoolean.get()) {
                billDyList.add(billDy);
            }
        }
        DynamicObject[] billArr = billDyList.toArray(new DynamicObject[0]);
        String appId = BillCommonService.getInstance().getAppIdFromOp(getOption());
        LOG.info("OtApplyAllValidator_validateProcess appId = {}", appId);
        // OP_KEY passes the current operation key on to OTValidateService through variables.
        variables.put("OP_KEY", getOperateKey());
        OTValidateService otValidateService = new OTValidateService(billArr, appId, variables);
        Map<Long, BillCheckResult> verifyResult = otValidateService.verifyAll();
        allErrorInfo.add(verifyResult);
        allWarnInfo.putAll(otValidateService.getWarningResultAfterVerify());
    }

    /**
     * Only an option variable whose value equals "true" marks the operation as an import. An
     * absent variable or any other value means false.
     */
    private boolean isImport() {
        boolean isImport = false;
        if (getOption().containsVariable("importtag_of_datasource")) {
            isImport = HRStringUtils.equals(Boolean.TRUE.toString(), getOption().getVariableValue("importtag_of_datasource"));
        }
        return isImport;
    }
}
