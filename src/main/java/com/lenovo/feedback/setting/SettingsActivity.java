/*
 * Shows a contact-details form (name, email, phone, QQ) filled from the shared UserModel and
 * writes the edited values back to it. onCreate applies the theme and inflates the layout, then
 * runs findViews, setListeners, setViews and customActionBar in that order, because the later
 * steps use the views the first one looks up. The confirm button checks and stores each field in
 * turn. On success it returns result code 20 with a "saved" extra and closes. customActionBar
 * restyles the header from an optional style and sets the status bar tint that onCreate applies
 * last.
 */
package com.lenovo.feedback.setting;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.feedback.BaseActivity;
import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.feedback.FeedbackUtil;
import com.lenovo.feedback.util.LogUtil;
import com.lenovo.feedback.util.RegexUtils;
import com.lenovo.feedback.util.ToastUtil;
import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.powercenter.R;

public class SettingsActivity extends BaseActivity {

    /**
     * Name length at which the one-time too-long toast appears; this class only warns at this
     * length and does not cut the text.
     */
    private static final int NAME_MAXCOUNT = 25;

    private ImageView        mBackBtn;
    private TextView         mTitleTv;
    private EditText         mNameEditor, mEmailEditor, mPhoneEditor, mQQEditor;
    private UserModel        mUserModel;
    private Button           mSureBtn;
    /**
     * Holds the "ADD_CONTACTS" intent extra; in setViews the value "1" changes the confirm button
     * label to the submit string.
     */
    private String           mSureBtnTextFlag;
    /**
     * Starts as opaque white, but customActionBar overwrites it from the theme before onCreate
     * passes it to the status bar tint, so that call must stay after customActionBar.
     */
    private int              mCustomStatusBarTintColor = 0xFFFFFFFF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The dark theme is set before super.onCreate and setContentView so the inflated views
        // pick up its attributes.
        if ("dark".equals(FeedbackConfig.mTheme))
            setTheme(R.style.FeedbackTheme_Dark);

        super.onCreate(savedInstanceState);

        // Resizes the window when the soft keyboard opens, so the lower fields and the confirm
        // button can still be reached.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.fb_contacts_settings);

        LogUtil.log(getClass(), "进入联系方式设置界面SettingsActivity");

        // Passes the application context because UserModel is a process-wide singleton that keeps
        // the first context it is given.
        mUserModel = UserModel.getInstance(getApplicationContext());

        mSureBtnTextFlag = getIntent().getStringExtra("ADD_CONTACTS");

        // findViews must run first because the three calls after it use the view fields it fills.
        findViews();
        setListeners();
        setViews();
        customActionBar();
        
        FeedbackUtil.setStatusBarTint(this, mCustomStatusBarTintColor);

    }

    @Override
    protected void findViews() {
        super.findViews();
        mBackBtn = (ImageView)findViewById(R.id.back);
        mTitleTv = (TextView)findViewById(R.id.title);

        mNameEditor = (EditText)findViewById(R.id.editText_name);
        mEmailEditor = (EditText)findViewById(R.id.editText_email);
        mPhoneEditor = (EditText)findViewById(R.id.editText_phone);
        mQQEditor = (EditText)findViewById(R.id.editText_qq);

        mSureBtn = (Button)findViewById(R.id.btn_ok);
    }

    @Override
    protected void setListeners() {
        super.setListeners();

        mBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });

        mNameEditor.addTextChangedListener(new TextWatcher() {

            // Per-watcher flag so the too-long toast shows once each time the limit is crossed,
            // not on every keystroke.
            boolean hasshow = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing the 25th character shows the toast and a 26th shows nothing
                // more. Deleting back to 24 clears the flag in afterTextChanged, so reaching 25
                // again warns again. setViews fills this field through setText, which fires this
                // watcher, so a stored name of 25 or more characters warns as soon as the screen
                // opens.
                if (mNameEditor.length() >= NAME_MAXCOUNT) {
                    if (hasshow == false) {
                        hasshow = true;
                        Toast.makeText(getApplicationContext(), R.string.setting_error_texttolong,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mNameEditor.length() < NAME_MAXCOUNT) {
                    hasshow = false;
                }
            }
        });

        mSureBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Fields are checked and saved one at a time in the order name, email, phone, QQ.
                // A failing check returns at once and the screen stays open: fields already saved
                // stay stored, and the later ones are left unchanged.
                String name = mNameEditor.getText().toString().trim();
                // A trimmed name that contains the fb_official string anywhere is refused before
                // anything is saved.
                if (name.indexOf(getString(R.string.fb_official)) >= 0) {
                    ToastUtil.show(SettingsActivity.this, R.string.fb_not_allow_official);
                    return;
                }
                mUserModel.saveUserName(name);
                
                String email = mEmailEditor.getText().toString().trim();
                // An empty email, phone or QQ is accepted and stored as an empty string; only a
                // non-empty value must match its RegexUtils check.
                if (!TextUtils.isEmpty(email) && !RegexUtils.isEmail(email)) {
                    ToastUtil.show(SettingsActivity.this, R.string.fb_error_email);
                    return;
                }
                mUserModel.saveUserEmail(email);
                
                String phone = mPhoneEditor.getText().toString().trim();
                if (!TextUtils.isEmpty(phone) && !RegexUtils.isPhone(phone)) {
                    ToastUtil.show(SettingsActivity.this, R.string.fb_error_phone);
                    return;
                }
                mUserModel.saveUserPhone(phone);
                
                String qq = mQQEditor.getText().toString().trim();
                if (!TextUtils.isEmpty(qq) && !RegexUtils.isQQ(qq)) {
                    ToastUtil.show(SettingsActivity.this, R.string.fb_error_qq);
                    return;
                }
                mUserModel.saveUserQQ(qq);
                
                // Reached only when all four fields passed; the caller receives result code 20
                // plus the "saved" extra.
                Intent intent = new Intent();
                intent.putExtra("saved", "saved");
                setResult(20, intent);
                finish();
            }
        });

    }

    @Override
    protected void setViews() {
        super.setViews();

        mTitleTv.setText(getString(R.string.fb_contact_information));

        mBackBtn.setVisibility(View.VISIBLE);
        mTitleTv.setVisibility(View.VISIBLE);

        // When no table row exists the getters return null, and setText shows that as an empty
        // field.
        mNameEditor.setText(mUserModel.getUserName());
        mNameEditor.setLongClickable(true);

        mEmailEditor.setText(mUserModel.getUserEmail());
        mEmailEditor.setLongClickable(true);

        mPhoneEditor.setText(mUserModel.getUserPhone());
        mPhoneEditor.setLongClickable(true);

        mQQEditor.setText(mUserModel.getUserQQ());
        mQQEditor.setLongClickable(true);
        // Only the exact string "1" changes the label; without the extra the button keeps the
        // layout's default text.
        if ("1".equals(mSureBtnTextFlag)) {
            mSureBtn.setText(getResources().getString(R.string.submit));
        }
    }
    
    /**
     * Resolves fbActionBarBackground from the activity theme as the default status bar tint. Then,
     * only when AboutConfig reports a style (theme >= 0), it reads eleven attributes from that
     * style and applies each one that is set.
     */
    private void customActionBar() {
        int theme = new AboutConfig(this).getActionbarTheme();
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.fbActionBarBackground, tv, true);
        mCustomStatusBarTintColor = tv.data;
        if (theme >= 0) {
            // The ta.getColor and ta.getDrawable indexes below are positions in this array, so
            // reordering it requires changing those indexes too.
            int[] attributes = {
                    R.attr.abStatusBarTintColor,
                    R.attr.abActionBarBackground,
                    R.attr.abActionBarTitleTextColor,
                    R.attr.abBackButton,
                    R.attr.abBackButtonBackground,
                    R.attr.fbMyFeedbackBtn,
                    R.attr.fbMyFeedbackBtnBackground,
                    R.attr.fbPersonalInfoBtn,
                    R.attr.fbPersonalInfoBtnBackground,
                    R.attr.fbAddFeedbackBtn,
                    R.attr.fbAddFeedbackBtnBackground
            };
            // Reads the attribute values from the style resource id returned by AboutConfig, not
            // from the activity theme.
            TypedArray ta = obtainStyledAttributes(theme, attributes);
            
            // StatusBarTintColor
            mCustomStatusBarTintColor = ta.getColor(0, tv.data);
            
            // ActionBarBackground
            Drawable actionbarBg = ta.getDrawable(1);
            // Each drawable is applied only if the style defines it; otherwise the layout's own
            // image or background stays.
            if (actionbarBg != null) {
                findViewById(R.id.fbActionBar).setBackground(actionbarBg);
            }
            
            // ActionBarTitleTextColor
            getTheme().resolveAttribute(R.attr.actionBarTitleTextColor, tv, true);
            // The fallback is actionBarTitleTextColor from the activity theme. tv is reused here,
            // but its earlier value was already copied into mCustomStatusBarTintColor.
            int abActionBarTitleTextColor = ta.getColor(2, tv.data);
            TextView title = (TextView)findViewById(R.id.title);
            title.setTextColor(abActionBarTitleTextColor);
            // Both title views get the same color.
            TextView title2 = (TextView)findViewById(R.id.title2);
            title2.setTextColor(abActionBarTitleTextColor);
            
            // BackButton
            Drawable abBackButton = ta.getDrawable(3);
            ImageView back = (ImageView)findViewById(R.id.back);
            if (abBackButton != null) {
                back.setImageDrawable(abBackButton);
            }
            
            // BackButtonBackground
            Drawable abBackButtonBackground = ta.getDrawable(4);
            if (abBackButtonBackground != null) {
                back.setBackground(abBackButtonBackground);
            }
            
            // MyFeedbackBtn
            Drawable myFeedbackDrawable = ta.getDrawable(5);
            ImageView myFeedbackBtn = (ImageView)findViewById(R.id.myFeedbackBtn);
            if (myFeedbackDrawable != null) {
                myFeedbackBtn.setImageDrawable(myFeedbackDrawable);
            }
            
            // MyFeedbackBtnBackground
            Drawable myFeedbackDrawableBackground = ta.getDrawable(6);
            if (myFeedbackDrawableBackground != null) {
                myFeedbackBtn.setBackground(myFeedbackDrawableBackground);
            }
                        
            // PersonalInfoBtn
            Drawable personalInfoDrawable = ta.getDrawable(7);
            ImageView personalInfoBtn = (ImageView)findViewById(R.id.personalInfoBtn);
            if (personalInfoDrawable != null) {
                personalInfoBtn.setImageDrawable(personalInfoDrawable);
            }
            
            // PersonalInfoBtnBackground
            Drawable personalInfoDrawableBackground = ta.getDrawable(8);
            if (personalInfoDrawableBackground != null) {
                personalInfoBtn.setBackground(personalInfoDrawableBackground);
            }
            
            // AddFeedbackBtn
            Drawable addFeedbackDrawable = ta.getDrawable(9);
            ImageView addFeedbackBtn = (ImageView)findViewById(R.id.addFeedbackBtn);
            if (addFeedbackDrawable != null) {
                addFeedbackBtn.setImageDrawable(addFeedbackDrawable);
            }
            
            // AddFeedbackBtnBackground
            Drawable addFeedbackDrawableBackground = ta.getDrawable(10);
            if (addFeedbackDrawableBackground != null) {
                addFeedbackBtn.setBackground(addFeedbackDrawableBackground);
            }
            
            // Returns the TypedArray to the framework, so no ta reads may follow this line.
            ta.recycle();
        }
    }

}
