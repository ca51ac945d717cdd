/*
 * Sets up the update section. It wires one row that opens page 2 of the activity, plus two
 * UpdateItemPresenter rows on that page: one for this app and one for the package passed in, both
 * showing status in the summary. refreshStatus and onReject forward to the child presenters, which
 * exist only after onAccept has run.
 */
package com.lenovo.lenovoabout;

import android.view.View;

import com.lenovo.lenovoabout.ui.ListItemView;
import com.lenovo.powercenter.R;

/**
 * 更新页面的Presenter
 * */
public class UpdatePagePresenter implements UpdateCheckable {
    // 父Activity
    LenovoAboutActivity activity;
    ListItemView checkItem;
    ListItemView firstCheckItem;
    ListItemView secondCheckItem;
    // 对于进行检查更新的类的实现类
    UpdateItemPresenter firstChecker;
    UpdateItemPresenter secondChecker;
    String secondPackageName;

    public UpdatePagePresenter( LenovoAboutActivity poActivity,  String psSecondPackage) {
        activity = poActivity;
        secondPackageName = psSecondPackage;
    }

    /**
     * 执行初始化操作
     * */
    @Override
    public void onAccept() {
        // 以下的控件是在xml布局中的
        checkItem = (ListItemView) activity.findViewById(R.id.tivCheckUpdate);
        firstCheckItem = (ListItemView) activity.findViewById(R.id.tivFirstCheckUpdate);
        secondCheckItem = (ListItemView) activity.findViewById(R.id.tivSecondCheckUpdate);
        // Item右侧带箭头显示
        checkItem.setArrowVisibility(View.VISIBLE);
        // 设置点击触发的事件，跳转到检查更新页面
        checkItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showPage(2);
            }
        });

        // 填充firstCheckItem，Item自身的点击事件已经在UpdateItemPresenter中实现
        firstChecker = new UpdateItemPresenter(activity, firstCheckItem, activity.getPackageName(), false);
        // The second presenter's isUpdateAllowed is false unless secondPackageName equals this
        // app's package, so it does not auto-check on accept.
        secondChecker = new UpdateItemPresenter(activity, secondCheckItem, secondPackageName, false);
        firstChecker.onAccept();
        secondChecker.onAccept();
    }

    @Override
    public void onReject() {
        // Only the second package's local info is reloaded and its row redrawn; the first row is
        // left as it is.
        secondChecker.recheckUpdate();
    }

    /**
     * 刷新检查更新UI，主要是刷新UpdateItemPresenter的UI
     * */
    @Override
    public void refreshStatus() {
        firstChecker.refreshStatus();
        secondChecker.refreshStatus();
    }
}
