/*
 * Ties a pass to one app's install. An event matches only when its package name equals the
 * configured appPackage exactly. The app name, install url and download pass are carried for
 * callers, and matching reads only appPackage.
 */
package com.opera.max.pass;

/**
 * Activation by installing an app: the pass starts when the app it names gets installed.
 */
public class AppInstallActivation extends PassEvent {

    public static class AppInstallConfig {
        public final String appPackage;
        public final String appName;
        public final String installUrl;
        public final String downloadPass;

        public AppInstallConfig(String appPackage, String appName, String installUrl, String downloadPass) {
            this.appPackage = appPackage;
            this.appName = appName;
            this.installUrl = installUrl;
            this.downloadPass = downloadPass;
        }
    }

    public final AppInstallConfig config;

    public AppInstallActivation(AppInstallConfig config) {
        super(Type.APP_INSTALL);
        this.config = config;
    }

    @Override
    protected boolean matches(PassEventInfo eventInfo) {
        // An event whose package name is null gives false, because equals is called on the
        // configured package.
        return config.appPackage.equals(eventInfo.packageName);
    }
}
