/*
 * Builds a home screen with two swipeable strips: a paged grid of menu shortcuts read from the
 * "sytype" section of the app INI file, and a strip of images whose titles and links come from the
 * trade config. initViews inflates one page per eight menu entries and calls loadMenuPage for each
 * page, while initVideoSlide builds the image pages. initData then attaches both page lists to
 * their ViewPagers, each with a dot indicator. Tapping a grid cell maps its position back into
 * menuItems, which loadMenuPage rebuilds on every call, and opens a screen chosen by the entry's
 * label; some entries send the user to a login screen first when not logged in.
 */
package com.sellalia.main.fragment;

import android.content.Intent;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.CodeMessage;
import com.sellalia.futures.hq.QLFuturesMainActivity;
import com.sellalia.futures.trade.activity.QLFuturesLoginActivity;
import com.sellalia.hq.activity.BDZSActivity;
import com.sellalia.hq.activity.HybjActivity;
import com.sellalia.hq.activity.MyChooseActivity;
import com.sellalia.hq.activity.QQBDActivity;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.main.activity.ExplainActivity;
import com.sellalia.main.activity.ImportantNoticeActivity;
import com.sellalia.main.activity.RiseFallActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.moni.activity.MoNiWebActivity;
import com.sellalia.policy.activity.QLPolicySelectActivity;
import com.sellalia.statistics.activity.OptionTransactionStatisticsActivity;
import com.sellalia.stockmarket.StockMarketActivity;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.DrawableUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.ResIds;
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;

import java.util.ArrayList;
import java.util.List;

public class SyFragment extends BaseFragment {
    private final static String logTag = SyFragment.class.getSimpleName();
    private ViewPager menuPager;
    private ViewPager videoPager;
    private LinearLayout menuDots;
    private LinearLayout videoDots;

    private GridView menuGridView;
    private GridView menuGridViewSecond;

    /**
     * Page views and dot views are kept in parallel lists: the dot at index i marks the page at
     * index i, which PageIndicatorListener relies on.
     */
    private List<View> menuPageViews = new ArrayList<>();
    private List<View> videoPageViews = new ArrayList<>();
    private List<ImageView> menuDotViews = new ArrayList<>();
    private List<ImageView> videoDotViews = new ArrayList<>();
    /**
     * Flat list of every configured menu entry, rebuilt by each loadMenuPage call and read by
     * MenuItemClickListener to resolve a tapped cell. Its order follows the menu1, menu2, ... keys
     * in the INI file, and empty values are skipped.
     */
    private List<CodeMessage> menuItems = new ArrayList<>();
    private IniFile iniFile = null;

    /**
     * Number of menu cells per grid page. It drives the page count, the slice each page shows and
     * the index math in MenuItemClickListener.
     */
    private int menuPageSize = 8;
    /**
     * Set when HaveStock/isHave in the INI file equals 1. It hides the stock-trading entry on the
     * first menu page and shifts click positions there.
     */
    private boolean hasStock = false;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_sy;
    }

    @Override
    public void initViews() {
        TextView back = (TextView) rootView.findViewById(R.id.tv_back);
        ImageView refresh = (ImageView) rootView.findViewById(R.id.iv_refresh);
        // The back button, which finishes the host activity, is shown only when app.getIsOpenSdk()
        // returns true.
        if (app.getIsOpenSdk()) {
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });
        } else {
            back.setVisibility(View.GONE);
        }

        TextView tv_title = (TextView) rootView.findViewById(R.id.tv_title);
        tv_title.setText(R.string.ql_title_sy);

        menuPager = (ViewPager) rootView.findViewById(R.id.view_menu).findViewById(R.id.viewPager);
        menuDots = (LinearLayout) rootView.findViewById(R.id.view_menu).findViewById(R.id.ll_dots);

        iniFile = app.getMIniFile();
        if (iniFile.getInt("HaveStock", "isHave", 0) == 1) {
            hasStock = true;
        }
        int menuCount = iniFile.getInt("sytype", "num", 0);
        // Ceiling division, where 1d forces floating-point division so a partial page still
        // counts. For example, 11 entries with 8 per page give ceil(1.375) = 2 pages, and 0
        // entries give 0 pages and no grid at all.
        int pageNum = (int) Math.ceil(1d * menuCount / menuPageSize);
        Logger.info(logTag, "menuCount:" + menuCount + " pageNum:" + pageNum);
        // Dots are shown only when there is more than one page to switch between.
        menuDots.setVisibility(pageNum > 1 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < pageNum; i++) {
            // Each page gets its own inflated layout and its own dot. The first dot starts
            // selected, matching the ViewPager's initial page 0.
            View view = LayoutInflater.from(context).inflate(R.layout.ql_view_slide_content, null);
            ImageView imageView = new ImageView(context);
            if (i == 0) {
                // 首页与第二页GridView处理有差异
                menuGridView = (GridView) view.findViewById(R.id.gv_menu);
                imageView.setImageResource(R.drawable.dot_select);
            } else {
                menuGridViewSecond = (GridView) view.findViewById(R.id.gv_menu);
                imageView.setImageResource(R.drawable.dot_normal);
            }
            // This must run after the GridView field for this page is set. loadMenuPage
            // dereferences menuGridView or menuGridViewSecond depending on pageIndex. Pages at
            // index 1 and above share the second-page branch.
            loadMenuPage(i);

            imageView.setPadding(15, 0, 0, 0);
            menuDotViews.add(imageView);
            menuPageViews.add(view);
            menuDots.addView(imageView);
        }
        initVideoSlide();
    }

    /**
     * Builds one full-size image page and one dot per slide. The count comes from cn in the
     * opt_首页图片 section: 0 or a missing key means every icon in ResIds.levelIconIds, and any larger
     * value is clamped to that array's length. For example, cn = 5 with 3 icons gives 3 slides.
     */
    private void initVideoSlide() {
        videoPager = (ViewPager) rootView.findViewById(R.id.view_video).findViewById(R.id.viewPager);
        videoDots = (LinearLayout) rootView.findViewById(R.id.view_video).findViewById(R.id.ll_dots);

        // iniConfig is fetched from app.getTradeCfg() only when it has not been set yet.
        if (iniConfig == null){
            iniConfig = app.getTradeCfg();
        }
        int pageNum = iniConfig.getInt("opt_首页图片", "cn", 0);
        if (pageNum == 0){
            pageNum = ResIds.levelIconIds.length;
        }
        pageNum = Math.min(pageNum, ResIds.levelIconIds.length);
        for (int i = 0; i < pageNum; i++){
            // Slide i reads key c(i+1), so slides are numbered from 1 in the config. Fields 2 and
            // 3 of the comma-separated value become the title and link handed to
            // ExplainClickListener, and a missing key falls back to the empty default string.
            String value = iniConfig.getString("opt_首页图片", "c" + (i + 1), "");
            String title = QuoteUtils.getField(value, 2, ',');
            String url = QuoteUtils.getField(value, 3, ',');

            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            int margin = DensityUtils.dp2px(context, 10);
            imageView.setPadding(margin, margin, margin, margin);
            // The image comes from ResIds.levelIconIds by position, not from the config. Entries
            // beyond that array are not shown.
            imageView.setImageResource(ResIds.levelIconIds[i]);
            imageView.setOnClickListener(new ExplainClickListener(title, url));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            videoPageViews.add(imageView);

            ImageView ivDot = new ImageView(context);
            if (i == 0) {
                ivDot.setImageResource(R.drawable.dot_select);
            } else {
                ivDot.setImageResource(R.drawable.dot_normal);
            }

            ivDot.setPadding(15, 0, 0, 0);
            videoDotViews.add(ivDot);
            videoDots.addView(ivDot);
        }
        // Dots are hidden for a single slide; with several slides they stay visible.
        if (pageNum == 1) {
            videoDots.setVisibility(View.GONE);
        }
    }

    @Override
    public void initData() {
        // initData dereferences menuPager and videoPager, which are assigned only in initViews, so
        // it depends on initViews having run first. Both pagers use MenuPagerAdapter because each
        // one only hands out prebuilt views.
        menuPager.setAdapter(new MenuPagerAdapter(menuPageViews));
        menuPager.addOnPageChangeListener(new PageIndicatorListener(menuDotViews));

        videoPager.setAdapter(new MenuPagerAdapter(videoPageViews));
        videoPager.addOnPageChangeListener(new PageIndicatorListener(videoDotViews));
    }

    /**
     * Re-reads every menu entry into menuItems, then fills the grid for one page. Page 0 goes to
     * menuGridView and any later page to menuGridViewSecond, the field initViews assigned just
     * before this call. Each entry's field 1 is its label and field 2 names a mipmap resource;
     * getIdentifier returns 0 when no such resource exists, and that 0 is stored as the icon.
     */
    private void loadMenuPage(int pageIndex) {
        int menuCount = iniFile.getInt("sytype", "num", 0);
        // Clearing before refilling keeps menuItems from growing by menuCount on every page, so
        // each call rebuilds the same list from the same INI values.
        menuItems.clear();
        for (int i = 0; i < menuCount; i++) {
            String valueStr = iniFile.getString("sytype", "menu" + (i + 1), "");
            if (valueStr.length() > 0) {
                String text = QuoteUtils.getField(valueStr, 1, ',');
                String iconName = QuoteUtils.getField(valueStr, 2, ',');
                int iconId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
                menuItems.add(new CodeMessage(iconId, text));
            }
        }
        // Math.min folds every page index of 1 or more into case 1.
        switch (Math.min(pageIndex, 1)) {
            case 0:
                List<CodeMessage> dataList1 = new ArrayList<>();
                int index = 0;
                // Takes the first menuPageSize entries in order. The hidden entry hits continue
                // before index++, so it does not count toward the limit. For example, with
                // hasStock set and the stock entry at position 3, page 0 shows positions 0-2 and
                // 4-8, still eight cells.
                for (CodeMessage menu : menuItems) {
                    if (index < menuPageSize) {
                        if(menu.message.equals("股票交易")){
                            if(hasStock){
                                // With hasStock set, the stock-trading entry is left off page 0.
                                // Grid positions after it then no longer match their index in
                                // menuItems, so the click mapping skips it as well.
                                continue;
                            }
                            dataList1.add(menu);
                        }else{
                            dataList1.add(menu);
                        }

                    }
                    index++;
                }

                // 菜单ViewPager高度取首页GridView的测量高度
                menuGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    boolean first = true;

                    @Override
                    public void onGlobalLayout() {
                        if (first) {
                            first = false;
                            int height = menuGridView.getMeasuredHeight();
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) menuPager.getLayoutParams();
                            layoutParams.height = height;
                        }
                    }
                });

                // Each cell shows the entry's label and, as its compound drawable, the resource id
                // stored as type when the CodeMessage was built.
                menuGridView.setAdapter(new TypedListAdapter<CodeMessage>(getActivity(), R.layout.ql_item_gridview_menu, dataList1) {
                    @Override
                    public void bindViewHolder(AdapterViewHolder adapterViewHolder, CodeMessage menuItem) {
                        TextView tv_label = (TextView) adapterViewHolder.findView(R.id.tv_label);
                        tv_label.setText(menuItem.message);
                        DrawableUtils.setCompoundDrawables(context, tv_label, 0, menuItem.type, 0, 0);
                        tv_label.setCompoundDrawablePadding(10);
                    }
                });
                // The listener gets pageIndex so it can turn a cell position back into an index in
                // menuItems.
                menuGridView.setOnItemClickListener(new MenuItemClickListener(pageIndex));
                break;
            case 1:

                List<CodeMessage> dataList2 = new ArrayList<>();
                // Page p covers menuItems indices p*menuPageSize up to but not including
                // (p+1)*menuPageSize, capped at size. For example, 11 entries give page 1 the
                // indices 8-10.
                int size = menuItems.size();
                // Each later page takes the next menuPageSize entries. Nothing is hidden on
                // these pages.
                for (int i = pageIndex * menuPageSize; i < size && i < (pageIndex + 1) * menuPageSize; i++) {
                    dataList2.add(menuItems.get(i));
                }

                menuGridViewSecond.setAdapter(new TypedListAdapter<CodeMessage>(getActivity(), R.layout.ql_item_gridview_menu, dataList2) {
                    @Override
                    public void bindViewHolder(AdapterViewHolder adapterViewHolder, CodeMessage menuItem) {
                        TextView tv_label = (TextView) adapterViewHolder.findView(R.id.tv_label);
                        tv_label.setText(menuItem.message);
                        DrawableUtils.setCompoundDrawables(context, tv_label, 0, menuItem.type, 0, 0);
                        tv_label.setCompoundDrawablePadding(10);
                    }
                });
                menuGridViewSecond.setOnItemClickListener(new MenuItemClickListener(pageIndex));
                break;
            default:
                break;
        }
    }

    @Override
    public void processMessage(Message msg) {
    }

    /**
     * Pages are prebuilt views kept in the list for the adapter's whole life. instantiateItem
     * attaches the view itself and returns it as the page key, which is why isViewFromObject
     * compares by identity. destroyItem only detaches the view, so it can be attached again when
     * the user swipes back.
     */
    private class MenuPagerAdapter extends PagerAdapter {
        private List<View> pageViews;

        private MenuPagerAdapter(List<View> pageViews){
            this.pageViews = pageViews;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }
    }

    /**
     * Keeps exactly one dot selected: on each page change, the dot at the new position gets
     * dot_select and every other dot gets dot_normal. It assumes one dot per page, in the same
     * order as the pager's views.
     */
    private class PageIndicatorListener implements ViewPager.OnPageChangeListener {
        private List<ImageView> indicatorDots;

        private PageIndicatorListener(List<ImageView> indicatorDots) {
            this.indicatorDots = indicatorDots;
        }

        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < indicatorDots.size(); i++) {
                if (i == position) {
                    indicatorDots.get(position).setImageResource(R.drawable.dot_select);
                } else {
                    indicatorDots.get(i).setImageResource(R.drawable.dot_normal);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Turns a tapped cell into an index in menuItems as page * menuPageSize + position, then opens
     * the screen matching that entry's label. Labels with no branch do nothing. Any exception,
     * such as an index past the end of menuItems, is caught and logged instead of escaping the
     * click.
     */
    private class MenuItemClickListener implements AdapterView.OnItemClickListener {
        private int pagePosition = 0;

        public MenuItemClickListener(int page) {
            pagePosition = page;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                int index = pagePosition * menuPageSize + i;
                // Page 0 leaves out the stock-trading entry when hasStock is set.
                if (pagePosition == 0 && hasStock) {
                    // Each stock entry at or before the current index shifts later cells by one,
                    // so index is bumped past it, and the bound k <= index grows with it. For
                    // example, with menuItems [A, 股票交易, B] and a tap on cell 1, k = 1 finds the
                    // entry, index becomes 2, and B is opened.
                    for (int k = 0; k <= index && k < menuItems.size(); k++) {
                        if ("股票交易".equals(menuItems.get(k).message)) {
                            index++;
                        }
                    }
                }
                CodeMessage currentMenu = menuItems.get(index);
                // Screens are chosen by comparing label text, so the labels in the INI file must
                // match these strings exactly. Entries that need a login start a login screen
                // instead, passing a from_which_page code; the target screen is not opened in that
                // case.
                if (TextUtils.equals(currentMenu.message, "行情报价")) {
                    Intent it = new Intent(getActivity(), QQBDActivity.class);
                    startActivity(it);
                } else if (TextUtils.equals(currentMenu.message, "合约筛选")) {
                    Intent it = new Intent(getActivity(), HybjActivity.class);
                    startActivity(it);
                } else if (TextUtils.equals(currentMenu.message, "自选商品")) {
                    Intent it = new Intent(getActivity(), MyChooseActivity.class);
                    startActivity(it);
                } else if(TextUtils.equals(currentMenu.message, "股票交易")){
                    //股票交易
                    if (!app.isGpLogin) {
                        Intent intent = new Intent(getActivity(), LoginForGPActivity.class);
                        intent.putExtra("from_which_page", 14);
                        startActivity(intent);
                    } else {
                        // TradeActivity receives trade_index 1 from this entry and 0 from the 期权交易
                        // entry.
                        Intent it = new Intent(getActivity(), TradeActivity.class);
                        it.putExtra("trade_index", 1);
                        startActivity(it);
                    }
                }else if (TextUtils.equals(currentMenu.message, "期权交易")) {
                    if (!app.isTradeLogin) {
                        Intent intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 13);
                        startActivity(intent);
                    } else {
                        Intent it = new Intent(getActivity(), TradeActivity.class);
                        it.putExtra("trade_index", 0);
                        startActivity(it);
                    }
                } else if (TextUtils.equals(currentMenu.message, "重要通告")) {
                    Intent it = new Intent(getActivity(), ImportantNoticeActivity.class);
                    startActivity(it);
                } else if (TextUtils.equals(currentMenu.message, "策略交易")) {
                    if (!app.isTradeLogin) {
                        Intent it = new Intent(getActivity(), LoginForQQActivity.class);
                        it.putExtra("from_which_page", 19);
                        startActivity(it);
                    } else {
                        Intent it = new Intent(getActivity(), QLPolicySelectActivity.class);
                        startActivity(it);
                    }
                } else if (TextUtils.equals(currentMenu.message, "股票行情")) {
                    Intent it = new Intent(getActivity(), StockMarketActivity.class);
                    startActivity(it);
                } else if (TextUtils.equals(currentMenu.message, "期货行情")) {
                    Intent it = new Intent(getActivity(), QLFuturesMainActivity.class);
                    startActivity(it);
                } else if(TextUtils.equals(currentMenu.message,"期货交易")){
                    //期货交易
                    Intent intent = new Intent(getActivity(), QLFuturesLoginActivity.class);
                    startActivity(intent);
                } else if (TextUtils.equals(currentMenu.message, getString(R.string.txt_rise_fall))) {
                    // 如果已登录，直接跳转到涨跌页面，没有登录需要先登录
                    if (app.isTradeLogin) {
                        Intent it = new Intent(getActivity(), RiseFallActivity.class);
                        startActivity(it);
                    } else {
                        Intent intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 10);
                        startActivity(intent);
                    }
                } else if (TextUtils.equals(currentMenu.message, "波动指数")) {//波动指数
                    Intent it = new Intent(context, BDZSActivity.class);
                    startActivity(it);
                }else if (TextUtils.equals(currentMenu.message, "组合对冲")) {//组合对冲结构
                    // 组合对冲 needs both logins, and the stock login is checked first, so a user
                    // logged into neither is sent to LoginForGPActivity.
                    if (!app.isGpLogin) {
                        Intent intent = new Intent(getActivity(), LoginForGPActivity.class);
                        intent.putExtra("from_which_page", 20);
                        startActivity(intent);
                    } else if (!app.isTradeLogin) {
                        Intent intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 20);
                        startActivity(intent);
                    } else {
                        Intent it = new Intent(getActivity(), ZhdcStructureZuHeActivity.class);
                        startActivity(it);
                    }

                } else if (TextUtils.equals(currentMenu.message, "期权成交统计")) {//期权成交统计
                    Intent it = new Intent(getActivity(), OptionTransactionStatisticsActivity.class);
                    startActivity(it);
                } else if (TextUtils.equals(currentMenu.message, "玩赚期权")) {//玩赚期权
                    // The three web entries all open MoNiWebActivity and differ only in the
                    // webtype extra: "0", "1" or "2".
                    Intent it = new Intent(getActivity(), MoNiWebActivity.class);
                    it.putExtra("webtype", "0");
                    startActivity(it);
                } else if (TextUtils.equals(currentMenu.message, "投资学堂")) {//投资学堂
                    Intent it = new Intent(getActivity(), MoNiWebActivity.class);
                    it.putExtra("webtype", "1");
                    startActivity(it);
                } else if (TextUtils.equals(currentMenu.message, "我要开户")) {//我要开户
                    Intent it = new Intent(getActivity(), MoNiWebActivity.class);
                    it.putExtra("webtype", "2");
                    startActivity(it);
                }else if (TextUtils.equals(currentMenu.message, getString(R.string.txt_rise_fall))) {
                    // 如果已登录，直接跳转到涨跌页面，没有登录需要先登录
                    if (app.isTradeLogin) {
                        Intent it = new Intent(getActivity(), RiseFallActivity.class);
                        startActivity(it);
                    } else {
                        Intent intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 10);
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
                Logger.error(logTag, e.toString());
            }

        }
    }

    /**
     * Opens ExplainActivity with the slide's title and link. A slide whose config gives no link
     * does nothing when tapped.
     */
    private class ExplainClickListener implements View.OnClickListener {
        private String title;
        private String url;

        private ExplainClickListener(String title, String url) {
            this.title = title;
            this.url = url;
        }

        @Override
        public void onClick(View view) {
            if (!TextUtils.isEmpty(url)) {
                Intent it = new Intent(getActivity(), ExplainActivity.class);
                it.putExtra("title", title);
                it.putExtra("url", url);
                startActivity(it);
            }
        }
    }

}
