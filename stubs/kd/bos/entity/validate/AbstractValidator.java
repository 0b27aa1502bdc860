/*
 * Stand-in for the host platform's validator base. The host hands in the operation and the bills
 * through init, calls validate, then reads getErrors and getWarnings.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private String operateKey;

    private OperateOption option = new OperateOption();

    private int seq;

    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    private final Map<ExtendedDataEntity, List<String>> warnings = new LinkedHashMap<>();

    public abstract void validate();

    public void init(String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, key -> new ArrayList<>()).add(message);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        warnings.computeIfAbsent(dataEntity, key -> new ArrayList<>()).add(message);
    }

    /** 本校验器报过错误的实体 */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        return new ArrayList<>(errors.keySet());
    }

    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }

    public Map<ExtendedDataEntity, List<String>> getWarnings() {
        return warnings;
    }
}
