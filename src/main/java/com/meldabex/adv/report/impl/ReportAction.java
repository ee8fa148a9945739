package com.meldabex.adv.report.impl;

/**
 * What a report row records; code is stored in the type column of the report database, with the
 * app box's own codes (2 shown, 3 clicked).
 */
public enum ReportAction {
    Show(2), Click(3), Launch(4), Installed(5), RequestError(6), InvalidUrl(7);

    public final int code;

    ReportAction(int code) {
        this.code = code;
    }
}
