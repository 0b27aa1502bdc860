/*
 * Formats a millisecond duration as localized hours-and-minutes text for overtime bills.
 */
package kd.wtc.wtom.business;

import java.math.BigDecimal;
import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

/**
 * 加班单据工具
 */
public class OTBillHelper {

    /**
     * 毫秒数的展示形式，如 9000000 为 2小时30分钟
     */
    public static String getTimeStr(BigDecimal ms) {
        // Integer division drops leftover seconds: 9,045,000 ms gives 150 minutes, so 2 hours 30
        // minutes.
        long minutes = ms.longValue() / 60000;
        String text = ResManager.loadKDString("{0}小时{1}分钟", "OTBillHelper_0", "wtc-wtom-business");
        return MessageFormat.format(text, String.valueOf(minutes / 60), String.valueOf(minutes % 60));
    }
}
