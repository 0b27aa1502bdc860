/*
 * Stand-in for a sibling module's check message holder: the reasons of one warning or error.
 */
package kd.sdk.wtc.wtom.business.validate;

import java.util.ArrayList;
import java.util.List;

public class OtBillValidateErrorInfo {

    private final List<String> failReasonList = new ArrayList<>();

    public List<String> getFailReasonList() {
        return failReasonList;
    }
}
