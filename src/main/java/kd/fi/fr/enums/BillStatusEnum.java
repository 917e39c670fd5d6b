/*
 * Maps each bill status to the one-letter code stored on a bill; getType returns that code, for
 * example "D" for PASS_STATUS.
 */
package kd.fi.fr.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    DRAFT_STATUS("A"),
    COMITTED_STATUS("B"),
    INREVIEW_STATUS("C"),
    PASS_STATUS("D"),
    DISCARD_STATUS("F"),
    WAITPAY_STATUS("G"),
    PARTPAY_STATUS("H"),
    PAYED_STATUS("I"),
    NOPAY_STATUS("J"),
    CLOSED("K");

    private final String type;

    BillStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
