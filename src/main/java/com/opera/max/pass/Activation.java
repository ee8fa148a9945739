package com.opera.max.pass;

/**
 * The plain activation: the user confirms the pass.
 */
public class Activation extends PassEvent {

    public Activation() {
        super(Type.USER_CONFIRMED);
    }

    @Override
    protected boolean matches(PassEventInfo eventInfo) {
        return true;
    }
}
