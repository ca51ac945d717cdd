/*
 * A Robolectric test for EventRecordActivity over the PowerLog store. An activity opened before
 * anything is logged shows the empty text. Two saved entries then show as two rows, tapping one
 * opens a detail dialog, and the dialog's remove button deletes that entry from both the list and
 * PowerLog.
 */
package com.lenovo.powercenter.ui.phone.newer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.util.PowerLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EventRecordActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsLoggedEventsShowsOneAndDeletesIt() {
        EventRecordActivity empty = Robolectric.buildActivity(EventRecordActivity.class,
                new Intent(app, EventRecordActivity.class)).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.log_empty_textview).getVisibility());

        PowerLog.saveInfo(app, "Mode", "switched to smart mode");
        PowerLog.saveInfo(app, "Clean", "closed 3 apps");
        PowerLog.trimLogs(app); // waits for the queued writes

        // A new activity reads the two entries; the first one was built while the log was still
        // empty.
        EventRecordActivity a = Robolectric.buildActivity(EventRecordActivity.class,
                new Intent(app, EventRecordActivity.class)).setup().get();
        ListView list = (ListView) a.findViewById(R.id.log_list);
        assertEquals(View.GONE, a.findViewById(R.id.log_empty_textview).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 holds the second saved entry, so the rows follow save order.
        View row = list.getAdapter().getView(1, null, new FrameLayout(a));
        assertEquals("closed 3 apps", ((TextView) row.findViewById(R.id.item_log_detail)).getText().toString());

        list.performItemClick(row, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Entries from saveInfo show the importance text "Information", and the date view shows
        // "Clean", the first text argument passed to saveInfo.
        assertEquals("Information",
                ((TextView) dialog.findViewById(R.id.log_dialog_importance)).getText().toString());
        assertEquals("Clean", ((TextView) dialog.findViewById(R.id.log_dialog_date)).getText().toString());

        dialog.findViewById(R.id.btn_remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) a.findViewById(R.id.log_list);
        assertEquals(1, list.getAdapter().getCount());
        // The remaining entry is the first one saved, read straight from PowerLog rather than from
        // the list.
        assertEquals("switched to smart mode", PowerLog.getLogInfos(app).get(0).describe);
    }
}
