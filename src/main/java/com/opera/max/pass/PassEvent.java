package com.opera.max.pass;

/**
 * How a pass gets activated: the event that starts it. A pass hands each event to its activation,
 * which tells whether the event activates the pass.
 */
public abstract class PassEvent {

    public enum Type {
        USER_CONFIRMED,
        APP_INSTALL;

        public boolean isAppInstall() {
            return this == APP_INSTALL;
        }
    }

    /** Something that happened: the user confirmed a pass, or an app got installed. */
    public static class PassEventInfo {
        public final Type type;
        public final String packageName;

        private PassEventInfo(Type type, String packageName) {
            this.type = type;
            this.packageName = packageName;
        }

        public static PassEventInfo userConfirmed() {
            return new PassEventInfo(Type.USER_CONFIRMED, null);
        }

        public static PassEventInfo appInstalled(String packageName) {
            return new PassEventInfo(Type.APP_INSTALL, packageName);
        }
    }

    public final Type type;

    protected PassEvent(Type type) {
        this.type = type;
    }

    /** True when the event activates the pass; a started pass is not activated again. */
    public boolean handleEvent(Pass pass, PassEventInfo eventInfo) {
        return !pass.hasStarted() && eventInfo.type == type && matches(eventInfo);
    }

    protected abstract boolean matches(PassEventInfo eventInfo);
}
