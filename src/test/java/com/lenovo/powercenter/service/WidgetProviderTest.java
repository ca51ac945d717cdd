/*
 * Checks that each of three widget providers stops its own update service when its last widget is
 * removed, that is, when it receives ACTION_APPWIDGET_DISABLED.
 */
package com.lenovo.powercenter.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Hands the broadcast straight to onReceive and reports the class of the next stopped service.
     * Taking that entry consumes it, so each call sees only its own provider's stop.
     */
    private String stoppedWhenLastRemoved(AppWidgetProvider provider) {
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        return shadowOf(app).getNextStoppedService().getComponent().getClassName();
    }

    @Test
    public void removingTheLastWidgetStopsItsUpdateService() {
        assertEquals(WidgetUpdateService.class.getName(), stoppedWhenLastRemoved(new WidgetProvider()));
        assertEquals(WidgetUpdateService42.class.getName(), stoppedWhenLastRemoved(new WidgetProvider42()));
        assertEquals(WidgetEyeKeepingUpdateService.class.getName(),
                stoppedWhenLastRemoved(new EyeKeeperWidgetProvider()));
    }
}
