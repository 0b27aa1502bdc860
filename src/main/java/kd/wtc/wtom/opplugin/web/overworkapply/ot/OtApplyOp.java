/*
 * Prepares overtime application bills for an operation: it widens the loaded fields, registers the
 * validators and rewrites derived values just before the transaction runs. The same
 * pkIdAndContinue map object is handed to both the integrity validator and OtApplyAllValidator,
 * and OtApplyAllValidator reads it to decide which bills to check. In
 * beforeExecuteOperationTransaction each bill first gets its submitter stamp. Bills not flagged as
 * changes then have the unused entry cleared, their overtime-type list rebuilt, their total time
 * recomputed and their person copied onto every entry row.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtom.business.OTApplyBillAssemblyResultService;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;
import kd.wtc.wtom.opplugin.web.overworkapply.ot.validator.OtApplyAllValidator;
import kd.wtc.wtom.opplugin.web.overworkapply.ot.validator.OtApplyIntegrityValidator;
import kd.wtc.wtom.opplugin.web.overworkapply.ot.validator.OtApplySingleValidator;

/**
 * 加班申请单-操作插件
 */
public class OtApplyOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(OtApplyOp.class);

    /** 待校验的pkId与是否应该继续处理 */
    private Map<Long, AtomicBoolean> pkIdAndContinue = new HashMap<>(16);

    /**
     * 补充服务端字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        DataEntityPropertyCollection properties = this.billEntityType.getProperties();
        // 主表
        List<String> fieldList = properties.stream().map(IMetadata::getName).collect(Collectors.toList());
        // 班内
        EntryProp sdProperty = (EntryProp) properties.get(OtApplyTypeEnum.OT_SD.getCode());
        // Both entry collections are added whatever the bill's apply type, so code that reads
        // either kind of row finds all its columns loaded.
        fieldList.addAll(getEntryEntityProp(sdProperty));
        // 班外
        EntryProp scProperty = (EntryProp) properties.get(OtApplyTypeEnum.OT_SC.getCode());
        fieldList.addAll(getEntryEntityProp(scProperty));
        args.getFieldKeys().addAll(fieldList);
    }

    /**
     * Returns the name of every property on the entry's row type. A null property gives an empty
     * list, so a bill type that lacks one of the two entries still loads.
     */
    private List<String> getEntryEntityProp(EntryProp property) {
        if (property == null) {
            return new ArrayList<>(0);
        }
        IDataEntityType itemType = property.getItemType();
        return itemType.getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Both validators below receive the same pkIdAndContinue map object, so whatever the
        // integrity validator stores in it is what OtApplyAllValidator reads when it filters
        // bills.
        Map<String, String> variables = getOption().getVariables();
        // 加班申请单-完整性校验器
        OtApplyIntegrityValidator otApplyIntegrityValidator = new OtApplyIntegrityValidator(pkIdAndContinue);
        // Seq 1 and 2 set the order between the integrity and global validators. The single-entity
        // validator is added without a seq.
        otApplyIntegrityValidator.setSeq(1);
        args.addValidator(otApplyIntegrityValidator);
        // 加班申请单-全局校验器
        OtApplyAllValidator otApplyAllValidator = new OtApplyAllValidator(pkIdAndContinue, variables);
        otApplyAllValidator.setSeq(2);
        args.addValidator(otApplyAllValidator);

        // 加班申请单-单实体局部校验器
        args.addValidator(new OtApplySingleValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject formEntity : dataEntities) {
            // The submitter stamp runs before the ischange check, so change bills are stamped too.
            resetCommitMessage(args.getOperationKey(), formEntity, now, userId);
            boolean isChange = formEntity.getBoolean("ischange");
            // Change bills keep their entries, type list and totals exactly as they came in.
            if (isChange) {
                continue;
            }
            // 按照 ot申请类型清除另一类分录的数据
            cleanDataByOtApplyType(formEntity);
            // 从分录上出数据补充 owtypes字段
            updateOwTypes(formEntity);
            // 重新计算加班总时
            BigDecimal vaTime = getVaTime(formEntity);
            // vatime holds the raw sum from getVaTime, and vatimetext is its display form from
            // OTBillHelper.getTimeStr.
            formEntity.set("vatime", vaTime);
            // 合计加班总时string 类型
            formEntity.set("vatimetext", OTBillHelper.getTimeStr(vaTime));
            // 拷贝加班对象到班外和班内加班明细上
            Object personDy = formEntity.getDynamicObject("personid");
            // The out-of-shift rows receive the person in field "derson", while the in-shift rows
            // use "dperson".
            DynamicObjectCollection scEntry = formEntity.getDynamicObjectCollection(OtApplyTypeEnum.OT_SC.getCode());
            for (DynamicObject scDy : scEntry) {
                scDy.set("derson", personDy);
            }
            DynamicObjectCollection sdEntry = formEntity.getDynamicObjectCollection(OtApplyTypeEnum.OT_SD.getCode());
            for (DynamicObject sdDy : sdEntry) {
                sdDy.set("dperson", personDy);
            }
        }
    }

    /**
     * A null bill or a blank otapplytype leaves both entries untouched. Any other type value that
     * matches neither enum num also clears nothing.
     */
    private void cleanDataByOtApplyType(DynamicObject formEntity) {
        if (formEntity == null) {
            return;
        }
        String otApplyType = formEntity.getString("otapplytype");
        if (HRStringUtils.isBlank(otApplyType)) {
            return;
        }
        // 班外加班申请，清除班内数据内容
        if (HRStringUtils.equals(otApplyType, OtApplyTypeEnum.OT_SC.getNum())) {
            formEntity.set(OtApplyTypeEnum.OT_SD.getCode(), null);
        } else if (HRStringUtils.equals(otApplyType, OtApplyTypeEnum.OT_SD.getNum())) {
            // 班内加班申请，清除班外数据内容
            formEntity.set(OtApplyTypeEnum.OT_SC.getCode(), null);
        }
    }

    /**
     * 更新提交人与提交时间
     *
     * @param operateKey 操作key
     * @param formEntity 行数据
     * @param now        当前时间
     * @param userId     用户id
     */
    private void resetCommitMessage(String operateKey, DynamicObject formEntity, Date now, long userId) {
        // Only the submit and submiteffect operations overwrite submitter and submitdate. Every
        // bill in one batch shares the same timestamp.
        if (StringUtils.equalsAny(operateKey, "submit", "submiteffect")) {
            formEntity.set("submitter", userId);
            formEntity.set("submitdate", now);
        }
    }

    // 根据otApplyType 确定是班内还是班外
    private BigDecimal getVaTime(DynamicObject billDy) {
        // The entry collection and its field names come from getEntryInfo, so only the entry
        // chosen for this bill is summed. Each row adds milliseconds or a count scaled by 1000,
        // and the result is the plain total of these.
        BigDecimal vaTime = BigDecimal.ZERO;
        Map<String, String> entryInfo = OTApplyBillAssemblyResultService.getEntryInfo(billDy);
        DynamicObjectCollection entrys = billDy.getDynamicObjectCollection(entryInfo.get("ENTRY_NAME"));
        String applyType = billDy.getString("otapplytype");
        for (DynamicObject entryDy : entrys) {
            Date startTime = entryDy.getDate(entryInfo.get("START_TIME_NAME"));
            Date endTime = entryDy.getDate(entryInfo.get("END_TIME_NAME"));
            // && binds tighter than ||, so the first branch is taken when both times are set or
            // when the type is not out-of-shift. An in-shift bill therefore never reaches the else
            // branch, and a type that is neither adds nothing.
            if (startTime != null && endTime != null || !HRStringUtils.equals(OtApplyTypeEnum.OT_SC.getNum(), applyType)) {
                // 忽略秒
                if (HRStringUtils.equals(OtApplyTypeEnum.OT_SC.getNum(), applyType)) {
                    // Example: 08:00:45 to 10:30:10 becomes 08:00 to 10:30 once seconds are
                    // cleared, which adds 9,000,000 ms.
                    Date startDate = filterSec(startTime);
                    Date endDate = filterSec(endTime);
                    long startTimeNum = startDate.getTime();
                    long endTimeNum = endDate.getTime();
                    vaTime = vaTime.add(BigDecimal.valueOf(endTimeNum).subtract(BigDecimal.valueOf(startTimeNum)));
                } else if (HRStringUtils.equals(OtApplyTypeEnum.OT_SD.getNum(), applyType)) {
                    // Example: intottime 3600 adds 3,600,000. getInt reads the field, so a row
                    // with no value falls back to the platform default.
                    vaTime = vaTime.add(new BigDecimal(entryDy.getInt("intottime")).multiply(new BigDecimal("1000")));
                }
            } else {
                // Reached only for out-of-shift rows with a missing start or end time. These use
                // the stored otdtime, with null counted as zero.
                Object intTime = entryDy.get("otdtime");
                BigDecimal offVaTime = null == intTime ? BigDecimal.ZERO : BigDecimal.valueOf((Integer) intTime);
                offVaTime = offVaTime.multiply(BigDecimal.valueOf(1000));
                vaTime = vaTime.add(offVaTime);
            }
        }
        LOG.info("OtApplyOp.getVaTime intTime = {}", vaTime.intValue());
        return vaTime;
    }

    /**
     * 过滤秒
     */
    private Date filterSec(Date startDate) {
        // Only the seconds field is cleared, in the default time zone. Milliseconds are left as
        // they were.
        Calendar instance = Calendar.getInstance();
        instance.setTime(startDate);
        instance.set(Calendar.SECOND, 0);
        return instance.getTime();
    }

    // 更新选取的加班类型
    private void updateOwTypes(DynamicObject billDy) {
        // The list is rebuilt from the entry that getEntryInfo selects, which is the same entry
        // getVaTime sums.
        Map<String, String> entryInfo = OTApplyBillAssemblyResultService.getEntryInfo(billDy);
        DynamicObjectCollection types = billDy.getDynamicObjectCollection("overworktypes");
        // Clearing first means types from removed rows, or from the other entry, do not survive.
        // An empty entry leaves the list empty.
        types.clear();
        DynamicObjectCollection entrys = billDy.getDynamicObjectCollection(entryInfo.get("ENTRY_NAME"));
        if (CollectionUtils.isEmpty(entrys)) {
            return;
        }
        for (DynamicObject entry : entrys) {
            DynamicObject type = entry.getDynamicObject(entryInfo.get("OT_TYPE_NAME"));
            if (type != null) {
                // One row is added per entry that has a type, so a type used on two entries
                // appears twice.
                DynamicObject newType = types.addNew();
                newType.set("fbasedataid_id", type.getPkValue());
            }
        }
    }
}
