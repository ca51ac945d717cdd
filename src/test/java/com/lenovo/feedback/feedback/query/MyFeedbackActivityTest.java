/*
 * Seeds FeedbackTestServer with one topic owned by the current user and opens the feedback list.
 * It then taps the row to open the conversation and checks the topic text and its reply. Each
 * screen shows a dialog on start, which the test accepts before waiting on the lists that fill
 * from the server.
 */
package com.lenovo.feedback.feedback.query;

import static com.lenovo.feedback.FeedbackTestSupport.clickDialog;
import static com.lenovo.feedback.FeedbackTestSupport.idle;
import static com.lenovo.feedback.FeedbackTestSupport.pointAtTestServer;
import static com.lenovo.feedback.FeedbackTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.feedback.FeedbackTestServer;
import com.lenovo.feedback.db.DbHelper;
import com.lenovo.feedback.feedback.im.FeedbackIMActivity;
import com.lenovo.feedback.setting.UserModel;
import com.lenovo.powercenter.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyFeedbackActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh row through the adapter with no convertView, so the text can be read without
     * a layout pass.
     */
    private static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheUsersFeedbackFromTheServerAndShowsItsReplies() throws Exception {
        FeedbackTestServer server = pointAtTestServer(app);
        // Initialised before the user id is read. The topic's loginID must equal this id, because
        // the server's topic query returns only the asker's topics.
        DbHelper.init(app);
        String me = UserModel.getInstance(app).getUserId();
        FeedbackTestServer.Topic topic = new FeedbackTestServer.Topic();
        topic.id = "topic-1";
        topic.body = "Phone gets warm while charging";
        // The label carries the package in the same pkg(...) form that the upload test finds in
        // submitted labels.
        topic.label = "pkg(" + app.getPackageName() + ")/ /appName(Power Center)/ /versionCode(1)/ /versionName(1.0)";
        topic.loginID = me;
        topic.time = 1420000000000L;
        topic.replies.add(new String[] {"reply-1", "Thanks, fixed in the next update", "staff-7", "Support"});
        // The PIC attachment with one picture address on the test server puts a picture row ahead
        // of the replies.
        topic.filter = new JSONObject().put("attachmentTypes", new JSONArray().put("PIC"))
                .put("keywords", new JSONArray().put(server.baseUrl() + "/files/topic-1_1.jpg"));
        server.topics.add(topic);

        Intent intent = new Intent(app, MyFeedbackActivity.class)
                .putExtra("pkgname", app.getPackageName()).putExtra("entry", "about");
        MyFeedbackActivity a = Robolectric.buildActivity(MyFeedbackActivity.class, intent).setup().get();
        // data-usage warning: tick "don't ask again", then OK
        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.warn_check)).setChecked(true);
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        final ListView list = (ListView) a.findViewById(R.id.myFeedbackListView);
        // Polls until the adapter holds the first topic returned by the server.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItem(0) != null));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Phone gets warm while charging", rowText(list, 0, R.id.feedback_text));

        // tap the row: the conversation opens and loads the replies
        shadowOf(list).performItemClick(0);
        // performItemClick only records the started intent; the conversation is built from it by
        // hand.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(FeedbackIMActivity.class.getName(), started.getComponent().getClassName());
        FeedbackIMActivity im = Robolectric.buildActivity(FeedbackIMActivity.class, started).setup().get();
        // Clicks the positive button of the latest dialog, the one the conversation screen shows
        // on start.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals("Phone gets warm while charging",
                ((TextView) im.findViewById(R.id.feedback_content)).getText().toString());
        final ListView replies = (ListView) im.findViewById(R.id.reply_list);
        // the topic's picture, then the reply
        assertTrue(waitFor(() -> replies.getAdapter() != null && replies.getAdapter().getCount() == 2));
        assertEquals("Thanks, fixed in the next update", rowText(replies, 1, R.id.incoming));
    }
}
