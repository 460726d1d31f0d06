package com.sellalia.main.activity;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.futures.trade.fragment.FuturesOrderFragment;
import com.sellalia.hq.fragment.DetailFragment;
import com.sellalia.hq.fragment.DishFragment;
import com.sellalia.hq.fragment.KLineFragment;
import com.sellalia.hq.fragment.TrendFragment;
import com.sellalia.options.fragment.MenuRightFragment;
import com.sellalia.options.fragment.OrderOptionsFragment;
import com.sellalia.stock.fragment.SubjectFragment;

import java.util.Iterator;

/**
 * Per-contract screen. The contract is read as JSON from the "hyinfo" preference; the extra
 * sub_index picks the first page: 0 明细, 1 盘口, 2 分时, 3 K线, 4 下单. The order page is the
 * options order for markets 18/19, the futures order for market 7 and the stock order otherwise.
 * The right drawer holds MenuRightFragment.
 */
public class SubMainActivity extends BaseActivity implements MenuRightFragment.MenuFavoriteListener {

    /**
     * The page fragment on screen; SubjectFragment only queries while it is the one shown.
     */
    public static Fragment currentFragment;

    /**
     * Index of the page shown; the page fragments compare it with their own index.
     */
    public int checkedId = 2;
    public boolean drawerOpen = false;
    public MenuRightFragment menuRightFragment;

    private static final String[] PAGE_TITLES = {"明细", "盘口", "分时", "K线", "下单"};
    private Fragment[] pages = new Fragment[PAGE_TITLES.length];
    private DrawerLayout drawerLayout;
    private TextView titleView;
    private RadioGroup tabGroup;
    private StockOrder hyInfo;
    private RefreshCallback refreshCallback;

    /**
     * The order page registers here; the title bar's refresh button calls it.
     */
    public interface RefreshCallback {
        void onRefresh();
    }

    public void setRefreshCallback(RefreshCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_submain);
        // Without the extra the screen opens on 分时.
        checkedId = getIntent().getIntExtra("sub_index", 2);
    }

    @Override
    protected void initView() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        titleView = (TextView) findViewById(R.id.tv_title);
        tabGroup = (RadioGroup) findViewById(R.id.rg_btm);

        ColorStateList color = getResources().getColorStateList(R.color.btmbar_text_selector);
        for (int i = 0; i < PAGE_TITLES.length; i++) {
            RadioButton button = new RadioButton(this);
            // The button id is its page index, as checkedId is.
            button.setId(i);
            button.setButtonDrawable(android.R.color.transparent);
            button.setGravity(Gravity.CENTER);
            button.setText(PAGE_TITLES[i]);
            button.setTextColor(color);
            button.setPadding(0, 15, 0, 10);
            // The tabs share the screen width equally.
            tabGroup.addView(button, screenWidth / PAGE_TITLES.length, RadioGroup.LayoutParams.WRAP_CONTENT);
        }

        menuRightFragment = new MenuRightFragment();
        menuRightFragment.setMenuListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_menu, menuRightFragment).commit();
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.iv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refreshCallback != null) {
                    refreshCallback.onRefresh();
                }
            }
        });
        findViewById(R.id.iv_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.END);
            }
        });
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                drawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerOpen = false;
            }
        });
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                showPage(id);
            }
        });
    }

    @Override
    protected void initLogic() {
        reloadHyInfo();
        // Checking the tab shows the page through the listener.
        int first = checkedId;
        // Reset so that showPage does not skip the first page as already shown, and hides nothing.
        checkedId = -1;
        tabGroup.check(first);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The drawer's items depend on the options login, which may have changed on another
        // screen.
        menuRightFragment.setMenuItems(app.isTradeLogin);
        menuRightFragment.setFavorite(isFavorite());
    }

    /**
     * Reads the contract from "hyinfo" again and updates the title and the favourite row, e.g.
     * after the order page switched to another stock.
     */
    public void reloadHyInfo() {
        String json = app.spUtils.getString("hyinfo");
        // An empty preference gives a blank contract. The title prefers code and falls back to
        // name.
        hyInfo = TextUtils.isEmpty(json) ? new StockOrder() : new Gson().fromJson(json, StockOrder.class);
        setTitleText(TextUtils.isEmpty(hyInfo.code) ? hyInfo.name : hyInfo.code);
        menuRightFragment.setFavorite(isFavorite());
    }

    public void setTitleText(String title) {
        titleView.setText(title == null ? "" : title);
    }

    /**
     * The drawer's back button closes the drawer.
     */
    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.END);
    }

    /**
     * A price tapped in the order book is carried to the order page, which reads app.dishPrice.
     */
    public void showDishPrice(String price) {
        app.dishPrice = price;
        // app.dishPrice is set before the tab is checked, so the order page finds it when shown.
        tabGroup.check(4);
    }

    private void showPage(int index) {
        // Ignores indexes outside the pages and the page already shown.
        if (index < 0 || index >= pages.length || index == checkedId) {
            return;
        }
        // checkedId is set before the page is shown, so the page's onHiddenChanged/onResume see
        // its own index.
        int last = checkedId;
        checkedId = index;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Pages are hidden, not removed, so each is created once and keeps its state.
        if (last >= 0 && pages[last] != null) {
            transaction.hide(pages[last]);
        }
        if (pages[index] == null) {
            pages[index] = createPage(index);
            transaction.add(R.id.fl_content, pages[index]);
        }
        // Allows the commit after the state was saved, which would otherwise throw an
        // IllegalStateException.
        transaction.show(pages[index]).commitAllowingStateLoss();
        currentFragment = pages[index];
    }

    private Fragment createPage(int index) {
        switch (index) {
            case 0:
                return DetailFragment.newInstance();
            case 1:
                return new DishFragment();
            case 2:
                return TrendFragment.newInstance();
            case 3:
                return KLineFragment.newInstance();
            default:
                // The order page's kind follows the market at its first creation; a later
                // reloadHyInfo does not replace it.
                if (hyInfo.market == 18 || hyInfo.market == 19) {
                    return new OrderOptionsFragment();
                } else if (hyInfo.market == 7) {
                    return new FuturesOrderFragment();
                }
                return SubjectFragment.newInstance();
        }
    }

    /**
     * The pages read the contract code from hyinfo's name, and watch-list entries keep it in name
     * too.
     */
    private boolean isFavorite() {
        for (StockOrder item : app.mZxStockInfos) {
            if (TextUtils.equals(item.name, hyInfo.name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFavoriteClick(boolean favorite) {
        // A contract without a name cannot be matched in the watch list.
        if (TextUtils.isEmpty(hyInfo.name)) {
            return;
        }
        // true means it is a favourite now: every entry with this name is removed, duplicates
        // included. Otherwise one entry with market and name is added.
        if (favorite) {
            Iterator<StockOrder> iterator = app.mZxStockInfos.iterator();
            while (iterator.hasNext()) {
                if (TextUtils.equals(iterator.next().name, hyInfo.name)) {
                    iterator.remove();
                }
            }
        } else {
            StockOrder item = new StockOrder();
            item.market = hyInfo.market;
            item.name = hyInfo.name;
            app.mZxStockInfos.add(item);
        }
        // The whole watch list is saved again as JSON.
        app.spUtils.putString("zx_data", new Gson().toJson(app.mZxStockInfos));
        // The row shows the new state.
        menuRightFragment.setFavorite(!favorite);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before leaving.
        if (drawerOpen) {
            closeDrawer();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if the page belongs to this activity, since another instance may have set
        // it since.
        if (currentFragment != null && currentFragment.getActivity() == this) {
            currentFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void processMessage(Message msg) {
    }
}
