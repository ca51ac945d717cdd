/*
 * Checks the About screen against contact settings committed through AboutConfig before each
 * launch. It covers which rows show, and how the contact row stands for a lone contact or opens
 * the contacts page for several. It also covers what the row-build setting hides, and that an
 * AboutItem passed in the intent picks the theme.
 */
package com.lenovo.lenovoabout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.ui.ListItemView;
import com.lenovo.lenovoabout.utils.AboutItem;
import com.lenovo.powercenter.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LenovoAboutActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume, so the views are ready when it returns.
     */
    private LenovoAboutActivity start() {
        return Robolectric.buildActivity(LenovoAboutActivity.class,
                new Intent(app, LenovoAboutActivity.class)).setup().get();
    }

    private static String text(LenovoAboutActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ListItemView row(LenovoAboutActivity a, int id) {
        return (ListItemView) a.findViewById(id);
    }

    @Test
    public void showsTheAppAndItsContactsAndSwitchesToTheContactsPage() {
        new AboutConfig(app).beginEdit().setEmail("help@example.com").setWeibo("power_weibo")
                .setQqGroup("").commit();
        LenovoAboutActivity a = start();

        assertEquals("Power Center", text(a, R.id.tvAppName));
        assertEquals("V1.0", text(a, R.id.tvAppVersion));
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(text(a, R.id.tvCopyrightEN).startsWith("Copyright © " + year + " "));
        assertEquals("About", text(a, R.id.title));

        assertEquals(View.VISIBLE, row(a, R.id.tivEmail).getVisibility());
        assertEquals("help@example.com", row(a, R.id.tivEmail).getSummaryView().getText().toString());
        assertEquals("power_weibo", row(a, R.id.tivSina).getSummaryView().getText().toString());
        assertEquals(View.GONE, row(a, R.id.tivQQGroup).getVisibility());
        assertEquals(View.GONE, row(a, R.id.tivWebsite).getVisibility());

        // Two contacts: the summary row opens the contacts page; back returns to the main page.
        ViewFlipper pages = (ViewFlipper) a.findViewById(R.id.vfList);
        row(a, R.id.tivContact).performClick();
        // Page 1 of the flipper is the contacts page; the title and the llCenter block change with
        // the page.
        assertEquals(1, pages.getDisplayedChild());
        assertEquals("Contact us", text(a, R.id.title));
        assertEquals(View.GONE, a.findViewById(R.id.llCenter).getVisibility());
        a.onBackPressed();
        assertEquals(0, pages.getDisplayedChild());
        assertEquals("About", text(a, R.id.title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.llCenter).getVisibility());
        assertFalse(a.isFinishing());
        // On the main page, back finishes the activity; on the contacts page it only flips back.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void contactRowMirrorsASingleContactAndHidesWithNone() {
        // Only the QQ group is set, so the contact row shows that contact's title and value, hides
        // its arrow, and a click stays on page 0.
        new AboutConfig(app).beginEdit().setEmail("").setWeibo("").setQqGroup("12345").commit();
        LenovoAboutActivity a = start();
        ListItemView contact = row(a, R.id.tivContact);
        assertEquals(View.VISIBLE, contact.getVisibility());
        assertEquals("QQ group", contact.getTitleView().getText().toString());
        assertEquals("12345", contact.getSummaryView().getText().toString());
        assertEquals(View.INVISIBLE, contact.getArrowView().getVisibility());
        contact.performClick();
        assertEquals(0, ((ViewFlipper) a.findViewById(R.id.vfList)).getDisplayedChild());

        // The screen is started again to show the cleared QQ group, since the check runs on a new
        // activity.
        new AboutConfig(app).beginEdit().setQqGroup("").commit();
        assertEquals(View.GONE, row(start(), R.id.tivContact).getVisibility());
    }

    @Test
    public void rowBuildHidesUpdateFeedbackAndLocalContacts() {
        // setRow(true) hides the update, feedback, tivSina and tivQQGroup rows and tvCopyrightCN
        // even though those contacts are set.
        new AboutConfig(app).beginEdit().setEmail("help@example.com").setWeibo("power_weibo")
                .setQqGroup("12345").setRow(true).commit();
        LenovoAboutActivity a = start();
        assertEquals(View.GONE, row(a, R.id.tivCheckUpdate).getVisibility());
        assertEquals(View.GONE, row(a, R.id.tivFeedback).getVisibility());
        assertEquals(View.GONE, row(a, R.id.tivSina).getVisibility());
        assertEquals(View.GONE, row(a, R.id.tivQQGroup).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvCopyrightCN).getVisibility());
        // Only the email is left, so the contact row stands for it.
        assertEquals("help@example.com", row(a, R.id.tivContact).getSummaryView().getText().toString());
    }

    @Test
    public void anAboutItemAskingForTheLightThemeGetsItOnThatLaunch() {
        // the app stores the dark theme at start; the caller's item asks for the light one
        Parcel parcel = Parcel.obtain();
        // Writes the fields in the order this test feeds AboutItem.CREATOR: six strings, the first
        // being the theme, then three ints.
        for (String value : new String[] {AboutConfig.THEME_LIGHT, "", "", "", "", ""}) {
            parcel.writeString(value);
        }
        parcel.writeInt(0);
        parcel.writeInt(0);
        parcel.writeInt(0);
        // Rewinds the parcel so createFromParcel starts at the first field.
        parcel.setDataPosition(0);
        ArrayList<AboutItem> items = new ArrayList<AboutItem>();
        items.add(AboutItem.CREATOR.createFromParcel(parcel));
        LenovoAboutActivity a = Robolectric.buildActivity(LenovoAboutActivity.class,
                new Intent(app, LenovoAboutActivity.class).putParcelableArrayListExtra("key_about_list", items))
                .setup().get();

        TypedValue tint = new TypedValue();
        a.getTheme().resolveAttribute(R.attr.statusBarTintColor, tint, true);
        // The expected status-bar tint of the light theme, resolved from the launched activity's
        // theme.
        assertEquals(0xFF1E88E5, tint.data);
    }
}
