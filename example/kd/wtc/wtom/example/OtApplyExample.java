/*
 * The start: does the host platform's part of an operation on the overtime application bills read
 * from the JSON file named on the command line, and prints what each step gives.
 */
package kd.wtc.wtom.example;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.wtc.wtom.opplugin.web.overworkapply.ot.OtApplyOp;

/**
 * Drives an OtApplyOp through the calls a host operation makes, in this order: init with the bill
 * type and option, onPreparePropertys, the registered validators, then
 * beforeExecuteOperationTransaction on the bills no validator rejected. The input JSON carries
 * "operation", "user", "variables" and "bills".
 */
public class OtApplyExample {

    /**
     * One mapper serves the input file, the schema resource and the leaf values of toValue.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws Exception {
        // args[0] must name a readable JSON file.
        JsonNode input = MAPPER.readTree(new File(args[0]));
        String operation = input.path("operation").asText();
        // The user is set before any plugin call, so steps that read the request context see it;
        // the tests expect this id as the submitter after a submit. A missing "user" gives 0.
        RequestContext.get().setCurrUserId(input.path("user").asLong());
        OperateOption option = new OperateOption();
        // Every variable value is stored in its asText form, so JSON true becomes "true", the form
        // the tests give the import flag.
        for (Map.Entry<String, JsonNode> variable : input.path("variables").properties()) {
            option.getVariables().put(variable.getKey(), variable.getValue().asText());
        }
        OtApplyOp op = new OtApplyOp();
        // init comes first because runValidators reads op.getOption(); the tests also call init
        // before any other method.
        op.init(loadBillType(), option);

        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        op.onPreparePropertys(prepareArgs);
        System.out.println("field keys: " + prepareArgs.getFieldKeys());

        List<DynamicObject> bills = new ArrayList<>();
        for (JsonNode bill : input.path("bills")) {
            // Each bill must be a JSON object or the cast fails; its top-level "id" becomes a Long
            // because toValue passes each key on as the name.
            bills.add((DynamicObject) toValue("", bill));
        }
        // A bill lands here when any validator reported an error for it; warnings alone never
        // exclude a bill.
        Set<DynamicObject> failed = new HashSet<>();
        for (AbstractValidator validator : runValidators(op, operation, bills.toArray(new DynamicObject[0]))) {
            validator.getErrors().forEach((entity, errors) -> {
                failed.add(entity.getDataEntity());
                errors.forEach(error -> System.out.println("bill " + entity.getBillPkId() + " error: " + error));
            });
            validator.getWarnings().forEach((entity, warnings) ->
                    warnings.forEach(warning -> System.out.println("bill " + entity.getBillPkId() + " warning: " + warning)));
        }

        // Passed bills keep their input order.
        DynamicObject[] passed = bills.stream().filter(bill -> !failed.contains(bill)).toArray(DynamicObject[]::new);
        // Only bills without errors reach the pre-transaction step, and the prints below read the
        // fields that step is expected to fill.
        op.beforeExecuteOperationTransaction(new BeforeOperationArgs(operation, passed));
        for (DynamicObject bill : passed) {
            List<Object> types = bill.getDynamicObjectCollection("overworktypes").stream()
                    .map(type -> type.get("fbasedataid_id")).collect(Collectors.toList());
            // Row persons come from both entries, under "derson" in scentry and "dperson" in
            // sdentry; a row with no person prints null.
            List<Object> persons = Stream.concat(
                    bill.getDynamicObjectCollection("scentry").stream().map(row -> row.getDynamicObject("derson")),
                    bill.getDynamicObjectCollection("sdentry").stream().map(row -> row.getDynamicObject("dperson")))
                    .map(person -> person == null ? null : person.getPkValue()).collect(Collectors.toList());
            System.out.println("bill " + bill.getPkValue() + ": submitter=" + bill.get("submitter") + ", submitdate="
                    + bill.get("submitdate") + ", vatime=" + bill.get("vatime") + ", vatimetext=" + bill.get("vatimetext")
                    + ", overworktypes=" + types + ", row persons=" + persons);
        }
    }

    /** 从资源 otapply.json 建单据类型 */
    public static MainEntityType loadBillType() throws Exception {
        // The schema is read from otapply.json at the classpath root.
        JsonNode schema = MAPPER.readTree(OtApplyExample.class.getResourceAsStream("/otapply.json"));
        MainEntityType billType = new MainEntityType();
        // Each name in "fields" becomes a property through field::asText, which implements
        // IMetadata's single method getName.
        schema.path("fields").forEach(field -> billType.getProperties().add(field::asText));
        // Each key of "entries" becomes an EntryProp whose row type is built from that entry's
        // field names; row types get plain fields only, so entries cannot nest.
        for (Map.Entry<String, JsonNode> entry : schema.path("entries").properties()) {
            MainEntityType rowType = new MainEntityType();
            entry.getValue().forEach(field -> rowType.getProperties().add(field::asText));
            billType.getProperties().add(new EntryProp(entry.getKey(), rowType));
        }
        return billType;
    }

    /** 按seq顺序对全部单据执行插件注册的校验器 */
    public static List<AbstractValidator> runValidators(OtApplyOp op, String operation, DynamicObject... bills) {
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        op.onAddValidators(args);
        // Every validator gets the same wrapper array, one wrapper per bill in argument order.
        ExtendedDataEntity[] entities = Stream.of(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        List<AbstractValidator> validators = new ArrayList<>(args.getValidators());
        // List.sort is stable, so validators with equal seq keep their registration order.
        validators.sort(Comparator.comparingInt(AbstractValidator::getSeq));
        for (AbstractValidator validator : validators) {
            // Each validator receives the operation name and the plugin's own option before
            // validate, so variables put into that option, as in main or a test, reach it.
            validator.init(operation, op.getOption(), entities);
            validator.validate();
        }
        return validators;
    }

    /** JSON 转为单据值：对象为DynamicObject，数组为分录，日期串为Date，id为Long，其他整数为Integer */
    public static Object toValue(String name, JsonNode node) throws Exception {
        // Nested objects recurse with each field's key as the name, so {'id':5} under personid
        // becomes a DynamicObject whose id is the Long 5.
        if (node.isObject()) {
            DynamicObject object = new DynamicObject();
            for (Map.Entry<String, JsonNode> field : node.properties()) {
                object.set(field.getKey(), toValue(field.getKey(), field.getValue()));
            }
            return object;
        }
        if (node.isArray()) {
            // Every array element is cast to DynamicObject, so arrays must hold objects; the name
            // passed down is not used for objects.
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (JsonNode row : node) {
                rows.add((DynamicObject) toValue(name, row));
            }
            return rows;
        }
        // Only text in exactly the "yyyy-MM-dd HH:mm:ss" form becomes a Date, parsed in the
        // default time zone with seconds kept; SimpleDateFormat is lenient by default, so an
        // out-of-range month rolls over instead of failing.
        if (node.isTextual() && node.asText().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(node.asText());
        }
        if (node.isIntegralNumber()) {
            // Only a field named exactly "id" gives a Long; any other integer, such as
            // 'otdtime':600, gives an Integer.
            return "id".equals(name) ? (Object) node.asLong() : (Object) node.asInt();
        }
        // Everything else uses Jackson's default mapping: other strings stay String, booleans
        // become Boolean, decimals become Double and JSON null becomes null.
        return MAPPER.treeToValue(node, Object.class);
    }
}
