/*
 * Holds two public, mutable text fields, title and summery, each with a default value.
 */
package com.lenovo.powercenter.ui.gadget;

public final class ViewFlipperInfo {
    public CharSequence title = "";
    public CharSequence summery = "";
}
