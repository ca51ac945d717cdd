// Stand-in for the OEM analytics SDK's crash reporter (com.lenovo.lps.reaper.sdk), which is not
// available: the SDK's CrashReportHandler hands it uncaught exceptions, and it sends nothing.
package com.lenovo.lps.reaper.sdk;

public class CrashReporter {
    /** The SDK's entry through which CrashReportHandler records a crash (type 0 = uncaught). */
    static void access$3300(CrashReporter reporter, Throwable throwable, int type) {
    }
}
