/*
 * Stand-in for the host platform's error level: Error and FatalError both stop the bill.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error,
    FatalError
}
