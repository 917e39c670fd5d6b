/*
 * Stand-in for the host platform's operation error: the bill it concerns, its level and message.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private final String errorCode;
    private final Object pkValue;
    private final ErrorLevel level;
    private final String title;
    private final String message;

    public OperateErrorInfo(String errorCode, Object pkValue, ErrorLevel level, String title, String message) {
        this.errorCode = errorCode;
        this.pkValue = pkValue;
        this.level = level;
        this.title = title;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
