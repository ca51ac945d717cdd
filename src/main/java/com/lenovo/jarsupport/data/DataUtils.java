/*
 * Package-private CommonUtils subclass that adds one mutable static field.
 */
package com.lenovo.jarsupport.data;

import com.lenovo.jarsupport.CommonUtils;

class DataUtils extends CommonUtils
{
	
	public static int currentDataConnType = 1;

}
