/*
 * Shows accounts as expandable groups whose children are shareholder strings, and shows a toast
 * with the account and shareholder when a child is tapped. Group i draws accounts.get(i) and its
 * children come from children.get(i), so the two lists must line up by index. Group and child rows
 * are built anew on every call, without reusing convertView. The click listener finds the account
 * from the group number that getChildView stores in each child row's tag.
 */
package com.sellalia.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.Logger;

import java.util.List;

public class ShareholderExpandableAdapter extends BaseExpandableListAdapter {

    private List<GroupInfo> accounts;
    private List<List<String>> children;
    private Context context;
    private boolean markCurrent = false;
    private int selectMode = 0;
    /**
     * Reassigned by each createChildView call: full width and 50dp tall.
     */
    AbsListView.LayoutParams rowParams;

    public ShareholderExpandableAdapter(Context context, List<GroupInfo> accounts, List<List<String>> children, boolean markCurrent, int selectMode) {
        this.context = context;
        this.accounts = accounts;
        this.children = children;
        this.markCurrent = markCurrent;
        this.selectMode = selectMode;
        // The skin colour is read once here and used for the names of groups that aren't marked
        // current.
        this.textColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);
    }

    /**
     * Set on every getChildView call to the row just bound. The click handler falls back to
     * groupPosition only when a view carries no Integer tag.
     */
    private int groupPosition;
    private int childPosition;
    private int textColor;
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null or empty outer list, or a null entry for this group, counts as no children.
        if (children == null || children.size() == 0 || children.get(groupPosition) == null) {
            return 0;
        }
        return children.get(groupPosition).size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The last bound child's positions are stored; the click handler reads the tapped row's
        // group from the row's tag.
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
        TextView childView = createChildView(children.get(groupPosition).get(childPosition));
        childView.setTag(groupPosition);
        return childView;
    }

    @Override
    public int getGroupCount() {
        return accounts == null ? 0 : accounts.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return accounts.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.ql_item_elv_group, null);
        TextView nameView = (TextView) view.findViewById(R.id.tv_user);
        TextView stateView = (TextView) view.findViewById(R.id.tv_state);
        // Modes 0 and 1 draw the same way; any other mode leaves the icon and state text as the
        // layout defines them.
        if(this.selectMode == 0){
            // With markCurrent set, group 0 is the current account and gets the select icon, a red
            // name and the current-account label. Other groups get the normal icon, an empty label
            // and the skin text colour.
            if (this.markCurrent) {
                if (groupPosition == 0) {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.account_select, 0, 0, 0);
                    nameView.setTextColor(Color.RED);
                    stateView.setText("当前账号");
                } else {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.account_normal, 0, 0, 0);
                    stateView.setText("");
                    nameView.setTextColor(this.textColor);
                }
            } else {
                // Without markCurrent every group gets the normal icon and keeps the layout's text
                // colour and state text.
                nameView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.account_normal, 0, 0, 0);
            }
        }else if(this.selectMode == 1){
            if (this.markCurrent) {
                if (groupPosition == 0) {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.account_select, 0, 0, 0);
                    nameView.setTextColor(Color.RED);
                    stateView.setText("当前账号");
                } else {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.account_normal, 0, 0, 0);
                    stateView.setText("");
                    nameView.setTextColor(this.textColor);
                }
            } else {
                nameView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.account_normal, 0, 0, 0);
            }
        }
        nameView.setText(accounts.get(groupPosition).name);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }



    @SuppressLint("ResourceAsColor")
    public TextView createChildView(String shareholder) {
        // Each child is a full-width row 50dp high, with text left-aligned, vertically centred and
        // inset 40dp from the left.
        rowParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context,50.0F));

        TextView chilcView = new TextView(context);
        chilcView.setLayoutParams(rowParams);
        chilcView.setGravity(Gravity.LEFT | Gravity.CENTER);

        chilcView.setTextColor(R.color.bg_gray);
        chilcView.setPadding(DensityUtils.dp2px(context,40.0F), 0, 0, 0);
        chilcView.setText(shareholder);

        // The listener captures the shareholder string for the toast; the account is looked up
        // when the click happens.
        chilcView.setOnClickListener(new ShareholderClickListener(shareholder));
        return chilcView;
    }

    private class ShareholderClickListener implements View.OnClickListener{

        String shareholder = "";

        public ShareholderClickListener(String shareholder) {
            this.shareholder = shareholder;
        }

        @Override
        public void onClick(View view) {
            // The tapped child's group is read from the row's tag when set by getChildView.
            int group = view.getTag() instanceof Integer ? (Integer) view.getTag() : groupPosition;
            // The account name of the resolved group goes into both the log line and the toast,
            // next to the shareholder.
            GroupInfo groupInfo = accounts.get(group);
            String user = groupInfo.name;
            Logger.info("股东账号",shareholder+":"+group+"//"+childPosition+"账户:"+user);
            Toast.makeText(context, "股东账号:" + shareholder + "账户:" + user, Toast.LENGTH_SHORT).show();
        }
    }
}
