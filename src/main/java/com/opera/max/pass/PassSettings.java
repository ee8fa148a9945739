package com.opera.max.pass;

/**
 * Settings the server sends with the passes: the name of the operator that offers them.
 */
public class PassSettings {
    private final String operatorName;

    public PassSettings(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getOperatorName() {
        return operatorName;
    }
}
