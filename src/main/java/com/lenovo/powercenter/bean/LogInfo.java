/*
 * Mutable holder for one log entry, with every field public.
 */
package com.lenovo.powercenter.bean;

public class LogInfo {

    public int _id;

    public String tag;

    public String time;

    public String description;

    public String severity;
}
