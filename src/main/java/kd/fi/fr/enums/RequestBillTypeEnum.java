/*
 * Pairs each request bill type with its entity key (getValue) and its Chinese display name
 * (getName). No method here looks up a constant by key, so callers compare getValue with an entity
 * name themselves.
 */
package kd.fi.fr.enums;

/**
 * 申请单类型
 */
public enum RequestBillTypeEnum {
    SALARYREQUEST("salaryrequest", "薪酬付款申请单"),
    INSURANCEREQUEST("insurancerequest", "社保付款申请单"),
    SALARYSUBSTITUTERECEIPTBILL("salarysubstitutereceiptbill", "薪酬代垫收款单"),
    FUNDSUBSTITUTERECEIPTBILL("fundsubstitutereceiptbill", "资金代垫收款单"),
    SALARYPROVISION("salaryprovision", "薪酬计提报账单"),
    INSURANCEPROVISION("insuranceprovision", "社保计提报账单"),
    TAXPROVISION("taxprovision", "税金计提报账单");

    private final String value;
    private final String name;

    RequestBillTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
