/*
 * Builds the right-side main menu of a drawer: a list whose first entry toggles a favorite and
 * whose other entries open option trading screens. The host fills it with setMenuItems and updates
 * the first row through setFavorite and setLoading; clicks on the first row go to a registered
 * MenuFavoriteListener. Entries 2 to 5 send the user to the login screen first when the app has no
 * trade login.
 */
package com.sellalia.options.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.options.activity.EntrustBtnStyleActivity;
import com.sellalia.options.activity.ExerciseActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.options.activity.OptionsQueryManageActivity;
import com.sellalia.options.activity.QQTransferActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 主菜单右侧Fragment
 */

public class MenuRightFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private QlMobileApp app;
    private TextView titleView;
    private ListView menuList;
    private TypedListAdapter<String> menuAdapter;

    /**
     * Both flags only change how row 0 is drawn in bindViewHolder.
     */
    private boolean favorite = false;
    private boolean loading = false;

    /**
     * Positions match the order of items in setMenuItems, so any change there must be mirrored
     * here; without a trade login only position 0 is listed.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent;
            switch (position) {
                case 0://自选按钮
                    if (menuListener != null) {
                        // Passes the current state before any toggle, so the listener decides
                        // whether to add or remove.
                        menuListener.onFavoriteClick(favorite);
                    }
                    break;
                case 1://委托风格
                    // This entry needs no login check and its result is requested with code 1.
                    intent = new Intent(getActivity(), EntrustBtnStyleActivity.class);
                    startActivityForResult(intent, 1);
                    break;
                case 2://行权
                    // Each guarded entry opens the login screen with its own from_which_page value
                    // and stops, instead of opening its screen.
                    if (!app.isTradeLogin) {
                        intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 8);
                        startActivity(intent);
                        return;
                    }
                    intent = new Intent(getActivity(), ExerciseActivity.class);
                    startActivity(intent);
                    break;
                case 3://证券锁定
                    if (!app.isTradeLogin) {
                        intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 5);
                        startActivity(intent);
                        return;
                    }
                    intent = new Intent(getActivity(), LockUnlockActivity.class);
                    startActivity(intent);
                    break;
                case 4://历史查询
                    if (!app.isTradeLogin) {
                        intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 7);
                        startActivity(intent);
                        return;
                    }
                    intent = new Intent(getActivity(), OptionsQueryManageActivity.class);
                    // The query_type string names a config section read by the query screen.
                    intent.putExtra("query_type", "opt_期权历史成交");
                    startActivity(intent);
                    break;
                case 5://银衍转账
                    if (!app.isTradeLogin) {
                        intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 6);
                        startActivity(intent);
                        return;
                    }
                    intent = new Intent(getActivity(), QQTransferActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ql_fragment_menu_right, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        app = QlMobileApp.getInstance();

        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        titleView.setText("主菜单");
        rootView.findViewById(R.id.tv_back).setOnClickListener(this);

        textColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);

        menuList = (ListView) rootView.findViewById(R.id.lv_menu);
        menuAdapter = new TypedListAdapter<String>(getActivity(), R.layout.ql_item_listview_rightmenu) {
            @Override
            public void bindViewHolder(AdapterViewHolder holder, String item) {
                // Row 0 hides its arrow, turns red while it is a favorite, and swaps its name for
                // a progress view while loading.
                holder.findView(R.id.iv_arrow).setVisibility(holder.getPosition() == 0 ? View.INVISIBLE : View.VISIBLE);
                TextView nameView = (TextView) holder.findView(R.id.tv_name);
                nameView.setText(item);
                nameView.setTextColor(holder.getPosition() == 0 && favorite ? Color.RED : textColor);
                nameView.setVisibility(holder.getPosition() == 0 && loading ? View.GONE : View.VISIBLE);

                holder.findView(R.id.progress).setVisibility(holder.getPosition() == 0 && loading ? View.VISIBLE : View.GONE);
            }
        };
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onClick(View v) {
        // Only the back view is registered, and it closes the drawer when hosted by
        // SubMainActivity.
        if (getActivity() instanceof SubMainActivity) {
            ((SubMainActivity) getActivity()).closeDrawer();
        }
    }

    /**
     * Replaces every entry; with no trade login only the favorite entry remains. Needs
     * menuAdapter, which initViews creates.
     */
    public void setMenuItems(boolean isTradeLogin) {
        List<String> items = new ArrayList<String>();
        items.add("加入自选");
        if (isTradeLogin) {
            items.add("委托风格");
            items.add("行权");
            items.add("证券锁定/解锁");
            items.add("历史查询");
            items.add("银衍转账");
        }
        menuAdapter.replaceItems(items);
    }

    public void setLoading(boolean loading) {
        // Before the view is created the adapter is null, so the call is ignored and the flag is
        // not stored.
        if (menuAdapter == null)
            return;
        this.loading = loading;
        menuAdapter.notifyDataSetChanged();
    }

    public void setFavorite(boolean favorite) {
        if (menuAdapter == null)
            return;
        this.favorite = favorite;
        // Changes the label of entry 0 to match, so the same position both adds and removes the
        // favorite.
        if (favorite) {
            menuAdapter.setItem(0, "删除自选");
        } else {
            menuAdapter.setItem(0, "加入自选");
        }
    }

    public interface MenuFavoriteListener {
        void onFavoriteClick(boolean favorite);
    }

    public void setMenuListener(MenuFavoriteListener menuListener) {
        this.menuListener = menuListener;
    }

    private MenuFavoriteListener menuListener;
    private int textColor;
}
