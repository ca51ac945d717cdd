/*
 * Robolectric tests for EyeKeeperActivity's toggle button and reminder checkbox. Each toggle sends
 * an ACTION_EYES_KEEPER_CHANGE broadcast that carries a status, and stores that status in shared
 * preferences. lastEyeBroadcast picks the newest such broadcast from the application's recorded
 * ones. The second test shows that the reminder choice is written to preferences and is shown
 * again when the screen resumes.
 */
package com.lenovo.powercenter.ui.phone.newer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.lenovo.powercenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EyeKeeperActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String ACTION = "com.lenovo.powercenter.action.ACTION_EYES_KEEPER_CHANGE";

    /**
     * Keeps the last match, so earlier broadcasts from the same screen cannot hide the newest one;
     * returns null when none was sent, which makes the caller's getIntExtra throw.
     */
    private Intent lastEyeBroadcast() {
        Intent last = null;
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent i : sent) {
            if (ACTION.equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    @Test
    public void theButtonTurnsEyeProtectionOnAndOffAndTellsTheApp() {
        EyeKeeperActivity activity = Robolectric.buildActivity(EyeKeeperActivity.class,
                new Intent(app, EyeKeeperActivity.class)).setup().get();
        Button toggle = (Button) activity.findViewById(R.id.btnOpenOrClose);
        assertEquals("Turn on", toggle.getText().toString());
        // The screen already sends status 0 while it opens, before any click.
        assertEquals(0, lastEyeBroadcast().getIntExtra("intent_eyekeeper_status", -1));

        toggle.performClick();
        assertEquals("Turn off", toggle.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cLayout).getVisibility());
        Intent on = lastEyeBroadcast();
        assertEquals(1, on.getIntExtra("intent_eyekeeper_status", -1));
        // Turning on also sends the value 50.
        assertEquals(50, on.getIntExtra("intent_eyekeeper_value", -1));
        assertEquals(1, app.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE)
                .getInt("other_eyelight", -1));

        toggle.performClick();
        assertEquals("Turn on", toggle.getText().toString());
        assertEquals(0, lastEyeBroadcast().getIntExtra("intent_eyekeeper_status", -1));
        assertEquals(0, app.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE)
                .getInt("other_eyelight", -1));
    }

    @Test
    public void unTickingTheReminderIsKeptAcrossAReturnToTheScreen() {
        ActivityController<EyeKeeperActivity> page = Robolectric.buildActivity(EyeKeeperActivity.class,
                new Intent(app, EyeKeeperActivity.class)).setup();
        CheckBox remind = (CheckBox) page.get().findViewById(R.id.eyePop);
        // Ticked by default.
        assertTrue(remind.isChecked());
        remind.performClick();
        // Pause and resume act on the same activity; the same checkbox must come back unticked,
        // and the stored flag must be 0.
        page.pause().resume();
        assertFalse(remind.isChecked());
        assertEquals(0, app.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE)
                .getInt("other_eyelight_pop", -1));
    }
}
