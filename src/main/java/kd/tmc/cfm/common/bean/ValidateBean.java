/*
 * Immutable result of one check: a message, plus a flag telling whether it is an error or a
 * warning. getErrorType maps the flag to the ERROR or WARNING string.
 */
package kd.tmc.cfm.common.bean;

/**
 * 校验结果：一条提示信息及其级别（错误 / 警告）
 */
public class ValidateBean {
    /** 错误级别 */
    public static final String ERROR = "error";
    /** 警告级别 */
    public static final String WARNING = "warning";

    private final boolean error;
    private final String errorInfo;

    public ValidateBean(boolean error, String errorInfo) {
        this.error = error;
        this.errorInfo = errorInfo;
    }

    /** 提示信息 */
    public String getErrorInfo() {
        return errorInfo;
    }

    /** true 为错误，false 为警告 */
    public boolean isError() {
        return error;
    }

    /** 级别："error" 或 "warning"，与 isError() 一致 */
    public String getErrorType() {
        return error ? ERROR : WARNING;
    }
}
