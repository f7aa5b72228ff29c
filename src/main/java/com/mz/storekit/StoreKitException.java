/*
 * Checked exception holding an IabResult that pairs a response code with a message. Every
 * constructor ends in the form that takes an IabResult and a cause, which uses the result's
 * message as the exception message.
 */
package com.mz.storekit;

public class StoreKitException extends Exception {

    IabResult mResult;

    public StoreKitException(IabResult r) {
        this(r, null);
    }

    public StoreKitException(int response, String message) {
        this(new IabResult(response, message));
    }
    public StoreKitException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public StoreKitException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IabResult (and status code) that caused this exception. */
    public IabResult getResult() { return mResult; }

}
