/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.lenovo.powercenter.ui.gadget;

public class PowerSharedPreference {
}
