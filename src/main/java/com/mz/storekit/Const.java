/*
 * Turns numeric billing response codes and activity result codes into "code:text" strings for logs
 * and error messages. A code with no text still comes back, as "code:Unknown" or "code:Unknown
 * result".
 */
package com.mz.storekit;

/**
 * Descriptions of the billing response codes, the codes StoreKit raises itself, and activity result codes.
 */
public class Const {

    static final String[] RESPONSE_DESCS = {
            "0:OK",
            "1:User Canceled",
            "2:Service Unavailable",
            "3:Billing Unavailable",
            "4:Item unavailable",
            "5:Developer Error",
            "6:Error",
            "7:Item Already Owned",
            "8:Item not owned"
    };

    public static String getResponseDesc(int code) {
        // Codes 0 to 8 index the array directly, so its order must match the code numbers. Code 9
        // falls through to the switch and gives "9:Unknown".
        if (code >= 0 && code < RESPONSE_DESCS.length) return RESPONSE_DESCS[code];
        switch (code) {
            case -1001: return "-1001:Remote exception during initialization";
            case -1007: return "-1007:Missing token";
            case -1010: return "-1010:Invalid consumption attempt";
            default: return code + ":Unknown";
        }
    }

    public static String getResultDesc(int resultCode) {
        switch (resultCode) {
            case -1: return "-1:RESULT_OK";
            case 0: return "0:RESULT_CANCELED";
            case 1: return "1:RESULT_FIRST_USER";
            default: return resultCode + ":Unknown result";
        }
    }
}
