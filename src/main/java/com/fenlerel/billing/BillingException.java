/*
 * Checked exception that carries a BillingResult; every constructor funnels into the last one,
 * which uses the result's message as the exception message and keeps the result for getResponse.
 */
package com.fenlerel.billing;

public class BillingException extends Exception {
    BillingResult response;
    public BillingException(int code, String msg) {
        this(new BillingResult(code, msg));
    }

    public BillingException(int code, String msg, Exception e) {
        this(new BillingResult(code, msg), e);
    }

    public BillingException(BillingResult r) {
        this(r, null);
    }

    public BillingException(BillingResult r, Exception e) {
        super(r.getMessage(), e);
        response = r;
    }

    public BillingResult getResponse() { return response; }
}
