/*
 * Opens the contact page the way the feedback form does. It checks that bad input only raises an
 * error toast, then saves valid details and checks both the activity result and the stored
 * UserModel values.
 */
package com.lenovo.feedback.setting;

import static com.lenovo.feedback.FeedbackTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.lenovo.feedback.feedback.FeedbackActivity;
import com.lenovo.powercenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fills all four fields, presses OK and idles the main looper so toasts and finishing take
     * effect before the asserts.
     */
    private static void fill(Activity a, String name, String email, String phone, String qq) {
        ((EditText) a.findViewById(R.id.editText_name)).setText(name);
        ((EditText) a.findViewById(R.id.editText_email)).setText(email);
        ((EditText) a.findViewById(R.id.editText_phone)).setText(phone);
        ((EditText) a.findViewById(R.id.editText_qq)).setText(qq);
        a.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    @Test
    public void savesTheContactDetailsOpenedFromTheFeedbackForm() {
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(app, FeedbackActivity.class).putExtra("entry", "about")).setup().get();
        form.findViewById(R.id.personalInfoBtn).performClick();
        // Robolectric only records the started intent; the test builds the contact page from it.
        Intent started = shadowOf(form).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        assertEquals("Contact information", ((android.widget.TextView) a.findViewById(R.id.title)).getText().toString());

        // rejected input: the official name, a malformed email
        fill(a, "Official helper", "", "", "");
        assertEquals(app.getString(R.string.fb_not_allow_official), ShadowToast.getTextOfLatestToast());
        fill(a, "Li Lei", "li.example.com", "", "");
        assertEquals(app.getString(R.string.fb_error_email), ShadowToast.getTextOfLatestToast());
        // Both rejected saves leave the page open.
        assertFalse(a.isFinishing());

        fill(a, "Li Lei", "li@example.com", "13800138000", "123456");
        // A valid save finishes the page and reports back to the form through the result code and
        // extra.
        assertTrue(a.isFinishing());
        ShadowActivity sa = shadowOf(a);
        assertEquals(FeedbackActivity.REQ_CODE_CONTACTS_SAVED, sa.getResultCode());
        assertEquals("saved", sa.getResultIntent().getStringExtra("saved"));

        // The values are read back through the shared UserModel, not from the page's fields.
        UserModel user = UserModel.getInstance(app);
        assertEquals("Li Lei", user.getUserName());
        assertEquals("li@example.com", user.getUserEmail());
        assertEquals("13800138000", user.getUserPhone());
        assertEquals("123456", user.getUserQQ());
    }
}
