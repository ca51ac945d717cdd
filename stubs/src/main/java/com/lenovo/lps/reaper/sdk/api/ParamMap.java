// Stand-in for the OEM analytics SDK's event parameter map (com.lenovo.lps.reaper.sdk.api): it
// takes the calls and sends nothing.
package com.lenovo.lps.reaper.sdk.api;

public class ParamMap {
    public void put(int index, String key, String value) {
    }
}
