/*
 * Exercises the overtime application plugin through OtApplyExample. Bills are built from compact
 * JSON with toValue, the registered validators run through runValidators, and the pre-transaction
 * step runs through prepare. The tests then compare the collected messages or the fields that step
 * filled. Before each test a fresh plugin is initialized with the schema and an empty option, and
 * the current user is set to 1001, the value the submitter assertions expect.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.wtc.wtom.example.OtApplyExample;
import kd.wtc.wtom.opplugin.web.overworkapply.ot.validator.OtApplyAllValidator;
import kd.wtc.wtom.opplugin.web.overworkapply.ot.validator.OtApplyIntegrityValidator;
import kd.wtc.wtom.opplugin.web.overworkapply.ot.validator.OtApplySingleValidator;

class OtApplyOpTest {

    /**
     * Tests fill {0} by string replace with the 1-based row number, which gives the same text
     * MessageFormat produces for these small numbers.
     */
    private static final String OVERLAP = "分录{0}行：与同一加班人的其他加班时段重叠。";

    /**
     * JUnit makes a new instance for each test method by default, so variables put into this
     * plugin's option stay within one test.
     */
    private final OtApplyOp op = new OtApplyOp();

    @BeforeEach
    void setUp() throws Exception {
        op.init(OtApplyExample.loadBillType(), new OperateOption());
        RequestContext.get().setCurrUserId(1001L);
    }

    /** 单据：{@code 'id':1,...} 的内容，单引号作双引号 */
    private static DynamicObject bill(String fields) throws Exception {
        // Wraps the fields in braces and turns every single quote into a double quote, so values
        // cannot contain an apostrophe; "'id':1" becomes {"id":1} and then a bill with the Long id
        // 1.
        return (DynamicObject) OtApplyExample.toValue("", new ObjectMapper().readTree(("{" + fields + "}").replace('\'', '"')));
    }

    /** 班外单据，每行为 开始,结束 的时间对 */
    private static DynamicObject scBill(long id, long person, String... periods) throws Exception {
        List<String> rows = new ArrayList<>();
        for (String period : periods) {
            // Each period is written as "start,end", and splitting on the comma gives the two
            // times.
            String[] times = period.split(",");
            rows.add("{'otstarttime':'" + times[0] + "','otendtime':'" + times[1] + "'}");
        }
        // otapplytype '1' selects scentry, and the List's toString, "[{...}, {...}]", is already a
        // valid JSON array.
        return bill("'id':" + id + ",'personid':{'id':" + person + "},'otapplytype':'1','scentry':" + rows);
    }

    private Map<Object, List<String>> messages(String operation, boolean errors, DynamicObject... bills) {
        Map<Object, List<String>> result = new HashMap<>();
        // Errors or warnings of all validators are merged per bill pk. Bills without messages are
        // absent, so comparing with Map.of also asserts that no other bill got one.
        for (AbstractValidator validator : OtApplyExample.runValidators(op, operation, bills)) {
            (errors ? validator.getErrors() : validator.getWarnings()).forEach((entity, texts) ->
                    result.computeIfAbsent(entity.getBillPkId(), key -> new ArrayList<>()).addAll(texts));
        }
        return result;
    }

    private DynamicObject prepare(String operation, DynamicObject bill) {
        // The bill is changed in place and returned, so assertions read the fields the step set.
        op.beforeExecuteOperationTransaction(new BeforeOperationArgs(operation, new DynamicObject[]{bill}));
        return bill;
    }

    @Test
    void loadsBillAndBothEntriesFields() {
        PreparePropertysEventArgs args = new PreparePropertysEventArgs();
        op.onPreparePropertys(args);
        // Fields of both entries must be requested: derson and otdtime belong to scentry rows,
        // intottime and intottype to sdentry rows.
        assertTrue(args.getFieldKeys().containsAll(List.of("personid", "scentry", "derson", "otdtime", "intottime", "intottype")));
    }

    @Test
    void registersValidatorsInSeqAndSkipsIntegrityFailuresInBatchCheck() throws Exception {
        // With no bills, runValidators only returns the validators sorted by seq.
        List<AbstractValidator> validators = OtApplyExample.runValidators(op, "submit");
        assertEquals(List.of(OtApplySingleValidator.class, OtApplyIntegrityValidator.class, OtApplyAllValidator.class),
                validators.stream().map(Object::getClass).toList());
        DynamicObject wrongType = scBill(2, 5, "2099-01-01 08:00:00,2099-01-01 10:00:00");
        wrongType.set("otapplytype", "9");
        // Bill 1 (09:00–11:00) and bill 2 (08:00–10:00) overlap for person 5, yet only bill 2's
        // type error is expected. The batch check skips the bill that failed integrity, which
        // leaves bill 1 without a partner.
        Map<Object, List<String>> errors = messages("submit", true, scBill(1, 5, "2099-01-01 09:00:00,2099-01-01 11:00:00"), wrongType);
        assertEquals(Map.of(2L, List.of("加班申请类型不正确。")), errors);
    }

    @Test
    void integrityNeedsPersonTypeAndRows() throws Exception {
        // Bill 1 has type '2', so its empty sdentry counts even though scentry has a row, and it
        // has no person. Bill 2 has no type and gets only the type error, and bill 3 is valid and
        // gets nothing.
        Map<Object, List<String>> errors = messages("save", true, bill("'id':1,'otapplytype':'2','scentry':[{}]"),
                bill("'id':2,'personid':{'id':5}"), scBill(3, 5, "2099-01-01 08:00:00,2099-01-01 09:00:00"));
        assertEquals(Map.of(1L, List.of("加班人不能为空。", "加班明细不能为空。"), 2L, List.of("加班申请类型不正确。")), errors);
    }

    @Test
    void batchCheckFindsOverlapAcrossBillsOfOnePerson() throws Exception {
        DynamicObject inShift = bill("'id':2,'personid':{'id':5},'otapplytype':'2','sdentry':[{'intstarttime':'2099-01-01 09:00:00','intendtime':'2099-01-01 11:00:00'}]");
        DynamicObject otherPerson = scBill(3, 6, "2099-01-01 08:00:00,2099-01-01 10:00:00");
        DynamicObject noTimes = bill("'id':4,'personid':{'id':5},'otapplytype':'1','scentry':[{'otdtime':600}]");
        // Bill 1's scentry row and bill 2's sdentry row both cover 09:00–10:00 for person 5, so
        // they clash across entry kinds. Bill 3 has the same times but person 6, and bill 4's row
        // has no times.
        Map<Object, List<String>> errors = messages("save", true, scBill(1, 5, "2099-01-01 08:00:00,2099-01-01 10:00:00"), inShift, otherPerson, noTimes);
        assertEquals(Map.of(1L, List.of(OVERLAP.replace("{0}", "1")), 2L, List.of(OVERLAP.replace("{0}", "1"))), errors);
    }

    @Test
    void importMarksTheOtherRowsOfAFailedBill() throws Exception {
        String free = "2099-01-01 06:00:00,2099-01-01 07:00:00";
        String taken = "2099-01-01 08:00:00,2099-01-01 10:00:00";
        // Row 2 of bill 1 clashes with bill 2, while rows 1 and 3 are free.
        DynamicObject[] bills = {scBill(1, 5, free, taken, "2099-01-02 06:00:00,2099-01-02 07:00:00"), scBill(2, 5, taken)};
        assertEquals(List.of(OVERLAP.replace("{0}", "2")), messages("save", true, bills).get(1L));
        // The flag goes into the plugin's own option, which runValidators passes to every
        // validator. Only the second run sees it, and it adds a message for each other row of the
        // failing bill.
        op.getOption().getVariables().put("importtag_of_datasource", "true");
        assertEquals(List.of(OVERLAP.replace("{0}", "2"), "分录1行：因其他分录导入失败。", "分录3行：因其他分录导入失败。"),
                messages("save", true, bills).get(1L));
    }

    @Test
    void warnsAfterTheFactOnSubmitButNotForFailedBillsOrOnSave() throws Exception {
        String past = "2020-01-01 08:00:00,2020-01-01 10:00:00";
        // Bill 1 has one past and one future row; bill 2's two identical past rows overlap each
        // other, so bill 2 fails.
        DynamicObject[] bills = {scBill(1, 5, past, "2099-01-01 08:00:00,2099-01-01 10:00:00"), scBill(2, 6, past, past)};
        // Only bill 1 warns, for its past row 1; failed bill 2 gets no warning, and save gives
        // none at all.
        assertEquals(Map.of(1L, List.of("分录1行：加班开始时间已过，属于事后申请。")), messages("submit", false, bills));
        assertEquals(Map.of(), messages("save", false, bills));
    }

    @Test
    void singleCheckNeedsEndAfterStart() throws Exception {
        // Equal start and end count as not later.
        Map<Object, List<String>> errors = messages("save", true, scBill(1, 5, "2099-01-01 10:00:00,2099-01-01 10:00:00"));
        assertEquals(Map.of(1L, List.of("分录1行：加班结束时间必须晚于开始时间。")), errors);
    }

    @Test
    void preparesOutOfShiftBillIgnoringSeconds() throws Exception {
        // Type '1' with a stray sdentry row: the step is expected to empty sdentry, copy person 5
        // into the scentry row and list ottype 10 in overworktypes.
        DynamicObject bill = prepare("submit", bill("'id':1,'personid':{'id':5},'otapplytype':'1','sdentry':[{}],"
                + "'scentry':[{'otstarttime':'2099-01-01 08:00:45','otendtime':'2099-01-01 10:30:10','ottype':{'id':10}}]"));
        // Seconds are dropped before subtracting, so 08:00 to 10:30 is 150 minutes, or 9,000,000
        // ms; the raw times would give 8,965,000.
        assertEquals(new BigDecimal(9000000), bill.get("vatime"));
        assertEquals("2小时30分钟", bill.get("vatimetext"));
        assertEquals(1001L, bill.get("submitter"));
        assertEquals(10L, bill.getDynamicObjectCollection("overworktypes").get(0).get("fbasedataid_id"));
        assertEquals(5L, bill.getDynamicObjectCollection("scentry").get(0).getDynamicObject("derson").getPkValue());
        assertTrue(bill.getDynamicObjectCollection("sdentry").isEmpty());
    }

    @Test
    void sumsInShiftSecondsAndOutOfShiftStoredTime() throws Exception {
        // intottime values are seconds: 3600 + 1800 = 5400 s, or 5,400,000 ms. dperson is expected
        // on every row, the second one included.
        DynamicObject inShift = prepare("save", bill("'id':1,'personid':{'id':5},'otapplytype':'2','sdentry':[{'intottime':3600},{'intottime':1800}]"));
        assertEquals(new BigDecimal(5400000), inShift.get("vatime"));
        assertEquals(5L, inShift.getDynamicObjectCollection("sdentry").get(1).getDynamicObject("dperson").getPkValue());
        // The stored otdtime 600 reads as 600 seconds, or 10 minutes; the row with only a start
        // adds nothing.
        DynamicObject outOfShift = prepare("save", bill("'id':2,'otapplytype':'1','scentry':[{'otdtime':600},{'otstarttime':'2099-01-01 08:00:00'}]"));
        assertEquals("0小时10分钟", outOfShift.get("vatimetext"));
    }

    @Test
    void keepsChangeBillAndStampsSubmitterOnlyOnSubmit() throws Exception {
        // A change bill keeps its entries and gets no computed time, but a submit still stamps the
        // submitter.
        DynamicObject change = prepare("submit", bill("'id':1,'ischange':true,'otapplytype':'1','sdentry':[{}]"));
        assertEquals(1001L, change.get("submitter"));
        assertEquals(1, change.getDynamicObjectCollection("sdentry").size());
        assertNull(change.get("vatime"));
        // A save stamps no submitter.
        assertNull(prepare("save", bill("'id':2,'otapplytype':'1'")).get("submitter"));
    }
}
