// Stand-in for the OEM update SDK's (SUS) listener interface: receives the SDK's events.
package com.lenovo.lps.sus;

public interface SUSListener {
    void onUpdateNotification(EventType eventType, String param, Object reserveParam);
}
