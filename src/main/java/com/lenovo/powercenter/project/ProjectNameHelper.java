/*
 * Maps the device's Build.PRODUCT value to an internal project name by exact, case-sensitive
 * comparison against four known values, and returns "unknown" for any other value or for null.
 */
package com.lenovo.powercenter.project;

import android.os.Build;
import android.util.Log;

/**
 * To help get the proper project name.
 * 获取项目名称.
 * 依赖Build.PRODUCT进行判断
 */
public final class ProjectNameHelper {

    public static String getProjectName() {
        String projectStr = "unknown";

        final String project = Build.PRODUCT;
        Log.d("common", "ProjectParamWrapper,getProjectNameStr,Build.PRODUCT:" + project);
        // Each branch checks for null first, so a missing product value falls through to the
        // default.
        if (project != null && project.equals("A630e")) {
            projectStr = "adana";
        } else if (project != null && project.equals("A820")) {
            projectStr = "altai";
        } else if (project != null && project.equals("redhookbay")) {
            projectStr = "k5";
        } else if (project != null && project.equals("S920")) {
            projectStr = "seine";
        }
        return projectStr;
    }
}
