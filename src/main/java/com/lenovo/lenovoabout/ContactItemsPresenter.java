/*
 * Fills the contact section from AboutConfig when onAccept runs. Each channel row (email, QQ
 * group, Weibo, website) is hidden if its value is empty, or shown with the value as its summary.
 * The combined contact row then depends on how many channels are set: it is hidden when none are,
 * copies the single set row when exactly one is, and opens page 1 of the activity when two or more
 * are.
 */
package com.lenovo.lenovoabout;

import android.text.TextUtils;
import android.view.View;

import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.ui.ActionCallback;
import com.lenovo.lenovoabout.ui.ListItemView;

public class ContactItemsPresenter implements ActionCallback {
    // 父activity
    LenovoAboutActivity activity;
    ListItemView qqGroupItem;
    ListItemView weiboItem;
    ListItemView emailItem;
    ListItemView contactItem;
    ListItemView websiteItem;
    AboutConfig updateManager;
    /**
     * Records which channels are set, computed in onAccept: 0 none, 1 only email, 2 only Weibo, 3
     * only QQ group, 4 only website, 5 two or more. The click listener reads it at click time.
     */
    int state = 0;

    public ContactItemsPresenter( LenovoAboutActivity poActivity) {
        activity = poActivity;
        updateManager = activity.aboutConfig;
        qqGroupItem = activity.qqGroupItem;
        weiboItem = activity.sinaItem;
        emailItem = activity.emailItem;
        contactItem = activity.contactItem;
        websiteItem = activity.websiteItem;
    }

    /**
     * 根据内容显示或隐藏条目
     * @param plvItem
     * @param text
     */
    void bindItem( ListItemView plvItem,  String text) {
        // 如果传递进来的值为空，不显示
        if (TextUtils.isEmpty(text)) {
            plvItem.setVisibility(View.GONE);
        } else {
            // 否则显示，并且显示其文字
            plvItem.setVisibility(View.VISIBLE);
            plvItem.setSummary(text);
            plvItem.setSummaryVisibility(View.VISIBLE);
        }
    }

    /**
     * 这里注意：
     * 1.先显示各个联系方式条目
     * 2.根据各个条目是否为空，决定联系方式总条目的显示和点击行为
     * */
    @Override
    public void onAccept() {
        String email = updateManager.getEmail();
        String weibo = updateManager.getWeibo();
        String qqGroup = updateManager.getQqGroup();
        String website = updateManager.getWebsite();
          bindItem(emailItem, email);
        bindItem(qqGroupItem, qqGroup);
         bindItem(weiboItem, weibo);
        bindItem(websiteItem, website);
        // The order of tests matters: the all-empty case comes first, then each single-channel
        // case. For example, with an email and a website both set, every single-channel test fails
        // and state becomes 5.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(weibo) && TextUtils.isEmpty(qqGroup) && TextUtils.isEmpty(website))
            state = 0;
        else if (TextUtils.isEmpty(email) && TextUtils.isEmpty(weibo) && TextUtils.isEmpty(website))
        	 state = 3;
        else if (TextUtils.isEmpty(qqGroup) && TextUtils.isEmpty(weibo) && TextUtils.isEmpty(website))
        	state = 1;
        else if (TextUtils.isEmpty(email) && TextUtils.isEmpty(qqGroup) && TextUtils.isEmpty(website))
        	state = 2;
        else if (TextUtils.isEmpty(email) && TextUtils.isEmpty(qqGroup) && TextUtils.isEmpty(weibo))
        	state = 4;
        else
        	state = 5;
        switch (state) {
        case 0:
        	contactItem.setVisibility(View.GONE);
        	break;
        case 1:
        	contactItem.copyFrom(emailItem);
        	break;
        case 2:
        	contactItem.copyFrom(weiboItem);
        	break;
        case 3:
        	contactItem.copyFrom(qqGroupItem);
        	// Only the QQ group case hides the arrow after copying; INVISIBLE still keeps the
        	// arrow's space in the layout.
        	contactItem.setArrowVisibility(View.INVISIBLE);
        	break;
        case 4:
        	contactItem.copyFrom(websiteItem);
        	break;
        case 5:
        	;
        }
        // The listener is set in every state; in state 0 the row is hidden and the switch below
        // has no matching case, so a click does nothing.
        contactItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( View v) {
                switch (state) {
                case 1:
                	emailItem.performClick();
                	break;
                case 2:
                	weiboItem.performClick();
                	break;
                case 3:
                	qqGroupItem.performClick();
                	break;
                case 4:
                	websiteItem.performClick();
                	break;
                case 5:
                	activity.showPage(1);
                	break;
                }
            }

        });
    }

    @Override
    public void onReject() {
    }

}
