/*
 * Drives the feedback form end to end against FeedbackTestServer. Each test points the app at a
 * freshly reset server, starts the form as the About page does, submits, and waits for the result
 * toast. It then checks what the server stored, or that nothing was stored. The contact test also
 * passes through the contact page so the saved details travel with the upload.
 */
package com.lenovo.feedback.feedback;

import static com.lenovo.feedback.FeedbackTestSupport.clickDialog;
import static com.lenovo.feedback.FeedbackTestSupport.pointAtTestServer;
import static com.lenovo.feedback.FeedbackTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.feedback.FeedbackTestServer;
import com.lenovo.feedback.setting.SettingsActivity;
import com.lenovo.feedback.setting.UserModel;
import com.lenovo.powercenter.R;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Started as the About page starts it (FeedbackItemPresenter). */
    private FeedbackActivity startFromAbout() {
        Intent intent = new Intent(app, FeedbackActivity.class)
                .putExtra("pkgname", app.getPackageName())
                .putExtra("entry", "about")
                .putExtra("theme", "light");
        // setup() runs the activity through create, start and resume, so the form's views are
        // ready when it returns.
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    private static String text(FeedbackActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sending needs two dialogs in this order: the data-usage warning, then the prompt about
     * missing contact details. The negative button answers that prompt, so the feedback is sent
     * without them.
     */
    private void typeAndSubmitAnonymously(FeedbackActivity a, String feedback) {
        ((EditText) a.findViewById(R.id.lenovo_suggest_edit)).setText(feedback);
        a.findViewById(R.id.lenovo_suggest_btn).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE); // data-usage warning: OK
        clickDialog(DialogInterface.BUTTON_NEGATIVE); // no contact details: send anonymously
    }

    @Test
    public void showsTheFormAndSubmitsTheFeedbackToTheServer() throws Exception {
        FeedbackTestServer server = pointAtTestServer(app);
        final FeedbackActivity a = startFromAbout();

        assertEquals("Feedback", text(a, R.id.title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.myFeedbackBtn).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.appinfo).getVisibility());
        assertFalse(((Button) a.findViewById(R.id.lenovo_suggest_btn)).isEnabled());

        ((EditText) a.findViewById(R.id.lenovo_suggest_edit)).setText("Battery drains overnight");
        assertTrue(((Button) a.findViewById(R.id.lenovo_suggest_btn)).isEnabled());
        // After the 24-character text the counter reads 116.
        assertEquals("116", text(a, R.id.text_count));

        typeAndSubmitAnonymously(a, "Battery drains overnight");
        final String ok = app.getString(R.string.submit_ok);
        // waitFor idles the main looper and sleeps in turns until the success toast appears or its
        // time limit runs out.
        assertTrue(waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(a.isFinishing());

        // pointAtTestServer reset the server, so only this submission is stored.
        assertEquals(1, server.topics.size());
        FeedbackTestServer.Topic topic = server.topics.get(0);
        assertEquals("Battery drains overnight", topic.body);
        // The label is the assertion message, so a failure prints the whole label.
        assertTrue(topic.label, topic.label.contains("pkg(" + app.getPackageName() + ")"));
        assertTrue(topic.label, topic.label.contains("versionName(1.0)"));
    }

    @Test
    public void contactDetailsFromTheContactPageGoWithTheFeedback() throws Exception {
        FeedbackTestServer server = pointAtTestServer(app);
        // the user model as a fresh start of the app builds it
        Field model = UserModel.class.getDeclaredField("sModel");
        model.setAccessible(true);
        model.set(null, null);
        FeedbackActivity a = startFromAbout();
        a.findViewById(R.id.personalInfoBtn).performClick();
        // The click only records the started intent; the test builds the contact page from it.
        SettingsActivity contact = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        ((EditText) contact.findViewById(R.id.editText_name)).setText("Han Meimei");
        ((EditText) contact.findViewById(R.id.editText_email)).setText("han@example.com");
        ((EditText) contact.findViewById(R.id.editText_phone)).setText("13900139000");
        contact.findViewById(R.id.btn_ok).performClick();

        ((EditText) a.findViewById(R.id.lenovo_suggest_edit)).setText("Wi-Fi drops at night");
        a.findViewById(R.id.lenovo_suggest_btn).performClick();
        // With contact details saved, only the data-usage warning appears and no anonymous-send
        // prompt follows.
        clickDialog(DialogInterface.BUTTON_POSITIVE); // data-usage warning: OK
        final String ok = app.getString(R.string.submit_ok);
        assertTrue(waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast())));
        JSONObject user = server.topics.get(0).user;
        assertEquals("Han Meimei", user.optString("name"));
        assertEquals("han@example.com", user.optString("email"));
        assertEquals("13900139000", user.optString("phone"));
    }

    @Test
    public void showsTheFailureMessageWhenTheServerRefusesTheFeedback() throws Exception {
        FeedbackTestServer server = pointAtTestServer(app);
        // The server answers 503 before parsing, so the upload is refused and nothing is stored.
        server.failWithStatus = 503;
        FeedbackActivity a = startFromAbout();

        typeAndSubmitAnonymously(a, "Screen flickers");
        final String fail = app.getString(R.string.submit_fail);
        assertTrue(waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(a.isFinishing());
        assertTrue(server.topics.isEmpty());
    }
}
