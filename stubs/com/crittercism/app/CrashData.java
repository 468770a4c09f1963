/*
 * Stand-in for Crittercism's record of the last session's crash.
 */
package com.crittercism.app;

public class CrashData {
    private final String name;
    private final String reason;

    CrashData(String name, String reason) {
        this.name = name;
        this.reason = reason;
    }

    public String getName() {
        return name;
    }

    public String getReason() {
        return reason;
    }
}
