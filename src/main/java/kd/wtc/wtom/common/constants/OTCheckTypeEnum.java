/*
 * Codes for the kinds of overtime check; getCheckType's int tags overlap failures and keys the
 * after-the-fact warning map.
 */
package kd.wtc.wtom.common.constants;

/**
 * 加班校验类型
 */
public enum OTCheckTypeEnum {

    /** 因其他数据失败 */
    FAIL_BY_OTHER_DATA(1),
    /** 同一加班人的加班时段重叠 */
    TIME_OVERLAP(2),
    /** 事后申请（预警） */
    AFTER_APPLY(3);

    private final int checkType;

    OTCheckTypeEnum(int checkType) {
        this.checkType = checkType;
    }

    public int getCheckType() {
        return checkType;
    }
}
