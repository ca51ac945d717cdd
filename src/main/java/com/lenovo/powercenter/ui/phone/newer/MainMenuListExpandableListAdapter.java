/*
 * Builds the main menu as an expandable list whose groups and children are lists of string-keyed
 * maps. Each child map supplies "child_name" (a string resource id), "child_icon" (a drawable id)
 * and "title" (the on/off text). Group and child rows are inflated once and reused through holder
 * objects kept as view tags. The child's name id is matched against the two lists built in
 * initListValue to decide whether the row shows a "more" layout, a checkbox or neither. Drawing
 * group 0, or clicking the common or smart labels, calls MainHelper.initExpandableList and points
 * groupData and childData at MainActivity's static groups and childs, so the data can be replaced
 * while the list is being drawn.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ClassName: Description: Reason: ExpandableListAdapter for MainActivity's
 * menu List
 */

public class MainMenuListExpandableListAdapter extends BaseExpandableListAdapter
        implements Constants {

    private Context context;
    private LayoutInflater mChildInflater;
    private LayoutInflater mGroupInflater;
    private ModeSettingsHelper mSettingsHelper;

    /**
     * Each group map is read for "title", a string resource id; this reference is reassigned to
     * MainActivity.groups whenever group 0 is drawn.
     */
    private List<Map<String, Object>> groupData;
    /**
     * Outer index is the group position and inner index the child position; getChild,
     * getChildrenCount and getChildView all index it this way.
     */
    private List<List<Map<String, Object>>> childData;
    /**
     * String resource ids of children that show the "more" layout and hide the checkbox.
     */
    private List<Integer> listStatus;
    /**
     * String resource ids of children that show a checkbox instead of the "more" layout.
     */
    private List<Integer> listIcon;

    /**
     * initiate the values need to use in this class
     * 
     * @param context Activity Context
     * @param groupData group data
     * @param childData child data
     */
    public MainMenuListExpandableListAdapter(Context context,
            List<Map<String, Object>> groupData,
            List<List<Map<String, Object>>> childData) {
        this.groupData = groupData;
        this.childData = childData;
        this.context = context;
        // Used only by getGroupView, to pick group 0's title from the current mode id.
        mSettingsHelper = new ModeSettingsHelper(context);
        mChildInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mGroupInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must run before any child row is drawn, because changeShowView reads both lists.
        initListValue();

    }

    /**
     * Initialize List value to display in UI
     */
    public void initListValue() {
        // Lookups use List.contains on Integer values, so an autoboxed int resource id matches by
        // value.
        listStatus = new ArrayList<Integer>();
        listStatus.add(R.string.power_engine);
        listStatus.add(R.string.setttings_app);
        listStatus.add(R.string.settings_timeout_disconn);
        listStatus.add(R.string.settings_eye_keeper);
        listStatus.add(R.string.setttings_study);
        listStatus.add(R.string.settings_consume_alert);

        // Only the notification child shows a checkbox; getChildView also sets its checked state
        // from its title text.
        listIcon = new ArrayList<Integer>();
        listIcon.add(R.string.settings_noti);
    }

    /**
     * getChild for listview
     */
    @Override
    public Object getChild(int arg0, int arg1) {
        // Null is returned when there is no child data or the group entry is null; an out-of-range
        // index still throws from List.get.
        if (childData == null || childData.size() <= 0 || childData.get(arg0) == null) {
            return null;
        } else {
            return childData.get(arg0).get(arg1);
        }
    }


    @Override
    public long getChildId(int arg0, int arg1) {
        // Every child of a group gets the group position as its id, so sibling ids collide;
        // hasStableIds returns false, so these ids are not declared stable.
        return arg0;
    }

    /**
     * getChildView of List
     * 
     * @param groupPosition group position
     * @param childPosition child position
     * @param isLastChild true or false
     * @param convertView convert View
     * @param parent parent ViewGroup
     * @return convertView child View
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

        ChildViewHolder chlidHolder = null;

        if (convertView == null) {
            convertView = mChildInflater.inflate(R.layout.menu_tree_child, null);
            chlidHolder = initChildHolder(convertView, chlidHolder);
            convertView.setTag(chlidHolder);
        } else {
            // A recycled view whose tag is not a ChildViewHolder is inflated again instead of
            // being cast.
            if (convertView.getTag() instanceof ChildViewHolder) {
                chlidHolder = (ChildViewHolder) convertView.getTag();
            } else {
                convertView = mChildInflater.inflate(R.layout.menu_tree_child, null);
                chlidHolder = initChildHolder(convertView, chlidHolder);
                convertView.setTag(chlidHolder);
            }
        }
        // Unboxing throws a NullPointerException if the child map has no "child_name" entry, so
        // every child map must carry one.
        int childName = (Integer) childData.get(groupPosition).get(childPosition)
                .get("child_name");
        // Both visibilities are set on every bind, so a reused row never keeps the previous row's
        // checkbox or "more" layout.
        changeShowView(childName, chlidHolder, childPosition);

        Map<String, Object> unitData = childData.get(groupPosition).get(childPosition);

        // The stored Integer is compared with the boxed resource id; only the notification row has
        // its checkbox state set, while the other rows keep theirs hidden.
        if (unitData.get("child_name").equals(R.string.settings_noti)) {
            // The box is checked exactly when the title text equals the localized settings_on
            // string; any other title leaves it unchecked.
            chlidHolder.checkBox.setChecked(unitData.get("title").equals(
                    context.getResources().getString(R.string.settings_on))
                    ? true : false);
        }
        Integer name = (Integer) unitData.get("child_name");
        chlidHolder.nameView.setText(context.getResources().getString(name));
        chlidHolder.iconView.setImageResource((Integer) unitData
                .get("child_icon"));
        // "title" must hold a String, or this cast throws.
        chlidHolder.onOffView.setText((String) unitData.get("title"));

        return convertView;
    }

    /**
     * init childHolder
     * 
     * @param convertView convertView
     * @param chlidHolder chlidHolder
     * @return ChildViewHolder
     */
    private ChildViewHolder initChildHolder(View convertView, ChildViewHolder chlidHolder) {
        chlidHolder = new ChildViewHolder();
        chlidHolder.nameView = (TextView) convertView
                .findViewById(R.id.txtMenuTreeChildName);
        chlidHolder.iconView = (ImageView) convertView
                .findViewById(R.id.imgMenuTreeChildIcon);
        chlidHolder.moreLayout = (LinearLayout) convertView
                .findViewById(R.id.menuChildMoreLy);
        chlidHolder.checkBox = (CheckBox) convertView
                .findViewById(R.id.cbox_brightness);
        chlidHolder.onOffView = (TextView) convertView
                .findViewById(R.id.txtMenuTreeChildOnOrOff);
        return chlidHolder;
    }

    /**
     * Decide whether the more layout or the checkbox of a child is shown
     * 
     * @param childName string resource id of the child's name
     * @param chlidHolder holder of the child views
     * @param index child position
     */
    private void changeShowView(int childName, ChildViewHolder chlidHolder, int index) {
        // listStatus is tested first, so an id present in both lists shows the "more" layout; for
        // example, R.string.power_engine gives the "more" layout, R.string.settings_noti gives a
        // checkbox, and an id in neither list hides both.
        if (listStatus.contains(childName)) {
            chlidHolder.moreLayout.setVisibility(LinearLayout.VISIBLE);
            chlidHolder.checkBox.setVisibility(CheckBox.GONE);
        } else if (listIcon.contains(childName)) {
            chlidHolder.moreLayout.setVisibility(LinearLayout.GONE);
            chlidHolder.checkBox.setVisibility(CheckBox.VISIBLE);
        } else {
            chlidHolder.moreLayout.setVisibility(LinearLayout.GONE);
            chlidHolder.checkBox.setVisibility(CheckBox.GONE);
        }
    }

    @Override
    public int getChildrenCount(int arg0) {
        // Missing data reports zero children, which keeps the group collapsed with no rows.
        if (childData == null || childData.size() <= 0
                || childData.get(arg0) == null) {
            return 0;
        } else {
            return childData.get(arg0).size();
        }
    }

    @Override
    public Object getGroup(int arg0) {
        if (groupData == null || groupData.size() <= 0) {
            return null;
        } else {
            return groupData.get(arg0);
        }
    }

    @Override
    public int getGroupCount() {
        if (groupData == null || groupData.size() <= 0) {
            return 0;
        } else {
            return groupData.size();
        }
    }

    @Override
    public long getGroupId(int arg0) {
        return arg0;
    }

    /**
     * getGroupView
     * 
     * @param groupPosition groupPosition
     * @param isExpanded isExpanded
     * @param convertView convertView
     * @param arg3 arg3
     * @return convertView
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup arg3) {
        GroupViewHolder groupHolder;
        if (convertView == null) {
            convertView = mGroupInflater.inflate(R.layout.menu_tree_group,
                    null);
            groupHolder = new GroupViewHolder();
            groupHolder.titleView = (TextView) convertView
                    .findViewById(R.id.txtMenuTreeGroupTitle);
            groupHolder.arrowView = (ImageView) convertView
                    .findViewById(R.id.imgMenuTreeGroupArrow);

            groupHolder.childTitleLayout = (LinearLayout) convertView
                    .findViewById(R.id.childTitleLy);

            groupHolder.commSettingsView = (TextView) convertView
                    .findViewById(R.id.txtCommSettings);
            groupHolder.smartSettingsView = (TextView) convertView
                    .findViewById(R.id.txtSmartSettings);
            groupHolder.commSettingsGreenView = (TextView) convertView
                    .findViewById(R.id.txtCommSettingsGreen);
            groupHolder.smartSettingsGreenView = (TextView) convertView
                    .findViewById(R.id.txtSmartSettingsGreen);

            groupHolder.commIconView = (ImageView) convertView.findViewById(R.id.imgcommSettings);
            groupHolder.smartIconView = (ImageView) convertView.findViewById(R.id.imgSmartSettings);

            groupHolder.commLayout = (LinearLayout) convertView
                    .findViewById(R.id.menuCommSettingsLayout);
            groupHolder.smartLayout = (LinearLayout) convertView
                    .findViewById(R.id.menuSmartSettingsLayout);

            convertView.setTag(groupHolder);
        } else {
            // A recycled group view is assumed to carry the GroupViewHolder set when it was
            // inflated.
            groupHolder = (GroupViewHolder) convertView.getTag();
        }

        // The first group is titled after the current mode and reloads the list data
        if (groupPosition == 0) {
            // Mode 1 gives the common-settings title, 2 the smart-settings title and 102 the
            // custom title; any other id leaves the title text as it was.
            int curModeId = mSettingsHelper.getCurrentMode();
            if (curModeId == 1) {
                groupHolder.titleView.setText(R.string.comm_settings);
            } else if (curModeId == 2) {
                groupHolder.titleView.setText(R.string.smart_settings);
            } else if (curModeId == 102) {
                groupHolder.titleView.setText(R.string.switcher_target_custom);
            }
            // The static lists are rebuilt every time group 0 is drawn, and the title lookup below
            // reads from the new groupData.
            MainHelper.initExpandableList(context);
            groupData = MainActivity.groups;
            childData = MainActivity.childs;
        } else {
            // Groups other than the first hide the child title strip and paint both green markers
            // gray.
            groupHolder.childTitleLayout.setVisibility(View.GONE);
            groupHolder.commSettingsGreenView.setBackgroundColor(context.getResources().getColor(R.color.menu_tab_gray));
            groupHolder.smartSettingsGreenView.setBackgroundColor(context.getResources().getColor(R.color.menu_tab_gray));
        }

        if (isExpanded) {
            groupHolder.arrowView.setImageResource(R.drawable.up_arrow_icon);
        } else {
            // Collapsed rows, group 0 included, get the same hiding and graying as non-first
            // groups.
            groupHolder.childTitleLayout.setVisibility(View.GONE);
            groupHolder.commSettingsGreenView.setBackgroundColor(context
                    .getResources().getColor(R.color.menu_tab_gray));
            groupHolder.smartSettingsGreenView.setBackgroundColor(context
                    .getResources().getColor(R.color.menu_tab_gray));
            groupHolder.arrowView
                    .setImageResource(R.drawable.down_arrow_icon);
        }

        // Reload the list data when Common or Smart is clicked
        groupHolder.commSettingsView
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each bind installs a new listener, replacing the previous one; reloading
                        // and then calling notifyDataSetChanged redraws the list from
                        // MainActivity's rebuilt data.
                        MainHelper.initExpandableList(context);
                        groupData = MainActivity.groups;
                        childData = MainActivity.childs;
                        groupData = MainActivity.groups;
                        notifyDataSetChanged();
                    }
                });
        groupHolder.smartSettingsView
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Does the same as the common-label click: rebuild, repoint both lists,
                        // then redraw.
                        MainHelper.initExpandableList(context);
                        childData = MainActivity.childs;
                        groupData = MainActivity.groups;
                        notifyDataSetChanged();
                    }
                });

        // The title is read for every group, so each group map needs an Integer "title", but it is
        // applied only to groups after the first, whose title comes from the mode.
        Integer title = (Integer) groupData.get(groupPosition).get("title");
        if (groupPosition != 0) {
            groupHolder.titleView.setText(context.getResources().getText(title));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not reported as stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    /**
     * ClassName: Description: Reason: grouphoder
     */
    class GroupViewHolder {
        /**
         * Caches the views of one menu_tree_group row so that rebinding skips findViewById.
         */
        TextView titleView;
        ImageView arrowView;

        LinearLayout childTitleLayout;

        TextView commSettingsView;
        TextView smartSettingsView;
        TextView commSettingsGreenView;
        TextView smartSettingsGreenView;

        ImageView commIconView;
        ImageView smartIconView;

        LinearLayout commLayout;
        LinearLayout smartLayout;
    }

    /**
     * ClassName: Description: Reason: childhoder
     */
    class ChildViewHolder {
        /**
         * Caches the views of one menu_tree_child row; checkBox and moreLayout are shown or hidden
         * per row by changeShowView.
         */
        TextView nameView;
        ImageView iconView;
        LinearLayout moreLayout;
        CheckBox checkBox;
        TextView onOffView;

    }
}
