/*
 * Lists this product's own and global package names, and tells whether a package name matches an
 * entry of globalPackages via StringUtils.matches; ownPackages is not consulted by that check.
 */
package com.opera.max.web;

import com.opera.max.util.StringUtils;

public class PackageFilters {
    public static final String[] ownPackages = new String[] {
            "com.opera.max",
            "com.opera.max.africa",
    };

    public static final String[] globalPackages = new String[] {
            "com.opera.max.global",
    };

    public static boolean isGlobalPackage(String packageName) {
        for (String p: globalPackages) {
            if (StringUtils.matches(packageName, p))
                return true;
        }

        return false;
    }
}
