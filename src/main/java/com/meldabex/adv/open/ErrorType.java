package com.meldabex.adv.open;

/**
 * Why an ad url failed; code goes into the code column of an invalid-url report row.
 */
public enum ErrorType {
    RealTime_Show_Callback(1);

    public final int code;

    ErrorType(int code) {
        this.code = code;
    }
}
