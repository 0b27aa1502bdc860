/*
 * Pairs each overtime application type with its entry; getEntryInfo compares a bill's otapplytype
 * with num and returns code as the entry name.
 */
package kd.wtc.wtom.common.constants;

/**
 * 加班申请类型：code 为单据上的分录名，num 为单据 otapplytype 的值
 */
public enum OtApplyTypeEnum {

    /** 班外加班 */
    OT_SC("scentry", "1"),
    /** 班内加班 */
    OT_SD("sdentry", "2");

    private final String code;

    private final String num;

    OtApplyTypeEnum(String code, String num) {
        this.code = code;
        this.num = num;
    }

    public String getCode() {
        return code;
    }

    public String getNum() {
        return num;
    }
}
