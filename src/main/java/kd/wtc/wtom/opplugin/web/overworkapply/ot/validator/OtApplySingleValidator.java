/*
 * Checks each bill on its own: every row of the entry its type selects must end after it starts,
 * and each row that does not gets its own error. Rows missing either time pass here. A bill with
 * an unknown type is checked against scentry because of getEntryInfo's fallback.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot.validator;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.wtc.wtom.business.OTApplyBillAssemblyResultService;

/**
 * 加班申请单-单实体局部校验器
 */
public class OtApplySingleValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject billDy = dataEntity.getDataEntity();
            Map<String, String> entryInfo = OTApplyBillAssemblyResultService.getEntryInfo(billDy);
            DynamicObjectCollection entrys = billDy.getDynamicObjectCollection(entryInfo.get("ENTRY_NAME"));
            for (int i = 0; i < entrys.size(); i++) {
                Date startTime = entrys.get(i).getDate(entryInfo.get("START_TIME_NAME"));
                Date endTime = entrys.get(i).getDate(entryInfo.get("END_TIME_NAME"));
                // Equal times fail too: a row from 10:00 to 10:00 gives "分录1行：加班结束时间必须晚于开始时间。",
                // with rows numbered from 1.
                if (startTime != null && endTime != null && !endTime.after(startTime)) {
                    String tip = ResManager.loadKDString("分录{0}行：加班结束时间必须晚于开始时间。", "OtApplySingleValidator_0", "wtc-wtom-opplugin");
                    addErrorMessage(dataEntity, MessageFormat.format(tip, i + 1));
                }
            }
        }
    }
}
