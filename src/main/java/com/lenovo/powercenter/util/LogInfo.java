/*
 * One row of the log_infos table, as getLogInfos reads it.
 */
package com.lenovo.powercenter.util;

public class LogInfo {

    public int logId;

    public String severity;

    public String time;

    public String tag;

    public String describe;

}
