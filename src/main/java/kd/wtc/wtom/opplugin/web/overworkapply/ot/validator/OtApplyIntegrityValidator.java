/*
 * Checks each bill for a person, a known application type and at least one row in the entry that
 * type selects. Every failure is added as an error on the bill, and a pass flag per bill id is
 * written into the map given to the constructor. The caller keeps that map, so a validator that
 * runs later can read the flags; the tests expect the batch check, which runs after this one, to
 * skip bills flagged false.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtom.business.OTApplyBillAssemblyResultService;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 加班申请单-完整性校验器
 */
public class OtApplyIntegrityValidator extends AbstractValidator {

    /** pkId与是否应该继续处理，通过者为true */
    private final Map<Long, AtomicBoolean> pkIdAndContinue;

    public OtApplyIntegrityValidator(Map<Long, AtomicBoolean> pkIdAndContinue) {
        this.pkIdAndContinue = pkIdAndContinue;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject billDy = dataEntity.getDataEntity();
            // Errors are gathered first so the pass flag can be set from their count once all
            // checks are done.
            List<String> errors = new ArrayList<>(3);
            if (billDy.getDynamicObject("personid") == null) {
                errors.add(ResManager.loadKDString("加班人不能为空。", "OtApplyIntegrityValidator_0", "wtc-wtom-opplugin"));
            }
            // The type is checked before the rows because getEntryInfo maps any unknown type to
            // scentry. The rows are checked only for a valid type, so a bill with no type gets a
            // single error, as bill 2 in the tests does.
            if (!HRStringUtils.equalsAny(billDy.getString("otapplytype"), OtApplyTypeEnum.OT_SC.getNum(), OtApplyTypeEnum.OT_SD.getNum())) {
                errors.add(ResManager.loadKDString("加班申请类型不正确。", "OtApplyIntegrityValidator_1", "wtc-wtom-opplugin"));
            } else if (CollectionUtils.isEmpty(billDy.getDynamicObjectCollection(OTApplyBillAssemblyResultService.getEntryInfo(billDy).get("ENTRY_NAME")))) {
                errors.add(ResManager.loadKDString("加班明细不能为空。", "OtApplyIntegrityValidator_2", "wtc-wtom-opplugin"));
            }
            for (String error : errors) {
                addErrorMessage(dataEntity, error);
            }
            // The bill pk must be a Long or the cast fails; a repeated id keeps the last bill's
            // flag.
            pkIdAndContinue.put((Long) dataEntity.getBillPkId(), new AtomicBoolean(errors.isEmpty()));
        }
    }
}
