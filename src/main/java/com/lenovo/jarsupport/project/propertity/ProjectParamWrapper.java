/*
 * Maps the build's product value to a short project name by exact string match, returning
 * "unknown" when none matches.
 */
package com.lenovo.jarsupport.project.propertity;

import android.os.Build;
import android.util.Log;

public class ProjectParamWrapper {
	
	public static String getProjectNameStr()
	{
		String nproject = "unknown";
		
		// The compared values all differ, so at most one of the separate checks can match; a null
		// product keeps "unknown".
		String dProject = Build.PRODUCT;
		Log.d("common","ProjectParamWrapper,getProjectNameStr,Build.PRODUCT:" + dProject);
		if((dProject != null) && (dProject.equals("A630e")))
		{
			nproject = "adana";
			
		}
				
		if((dProject != null) && (dProject.equals("A820")))
		{
			nproject = "altai";
			
		}
		
		if((dProject != null) && (dProject.equals("redhookbay")))
		{
			nproject = "k5";
			
		}
		
		if((dProject != null) && (dProject.equals("S920")))
		{
			nproject = "seine";
			
		}
		return nproject;
	}
}
