/*
 * A HorizontalScrollView that mirrors its horizontal position onto a partner scroll view and
 * builds its own single LinearLayout child. The put and call label bars add one fixed-width title
 * cell per column id. The put and call content methods build one row per data entry, reusing the
 * row views kept from the previous call and only adding or removing the difference; the call
 * versions walk the columns in reverse. The container is built on first use with that call's
 * orientation, so one instance serves either as a label bar or as a content area. A Handler
 * subclass can do the same row fill, or a row removal, from a message.
 */
package com.sellalia.zhdc.ui.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.utils.ScreenUtils;
import com.sellalia.utils.SortTypeMapper;
import com.sellalia.zhdc.ui.dialog.RowData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZhdcMLinkageHScrollView extends HorizontalScrollView {
    private Context context;
    /**
     * Single child of this scroll view, created lazily by ensureContentLayout; all labels and rows
     * are added to it.
     */
    private LinearLayout contentLayout;
    private ScrollListener scrollListener;
    private HorizontalScrollView linkedScrollView;
    /**
     * Set to this view on its first touch and never cleared, so it only marks that the user has
     * touched this view at least once.
     */
    private ZhdcMLinkageHScrollView lastTouched;
    /**
     * Row views from the last setRenGurightContent call, kept for reuse on the next call;
     * renGourViews does the same for the call version.
     */
    private ArrayList<View> renGuViews = new ArrayList<>();
    private ArrayList<View> renGourViews = new ArrayList<>();

    private ExecutorService executor;
    /**
     * Created in init with the no-argument Handler constructor, so it runs messages on the looper
     * of the thread that built the view.
     */
    private ScrollHandler cache;

    private class ScrollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int flag = msg.what;
            RowData dataInfo = (RowData) msg.obj;
            int index = dataInfo.position;
            int dataLenght = dataInfo.total;
            int rowViewsSize = dataInfo.count;
            List<Integer> columnList = dataInfo.indices;
            List<StockInfo> colList = dataInfo.items;
            LinearLayout layout;
            View v = dataInfo.anchorView;
            android.view.View.OnClickListener listener = dataInfo.clickListener;
            SparseArray<PriceData> priceDatas = dataInfo.values;
            List<View> rowViews = dataInfo.views;
            switch (flag) {
                case 1:
                    layout = v.findViewById(R.id.llyt_add_view);
                    layout.setTag(colList.get(index));
                    layout.setOnClickListener(listener);
                    int cellIndex = 0;
                    int childCnt = layout.getChildCount();

                    for (Integer integer : columnList) {
                        // Existing cells are reused when the row already has children; otherwise
                        // new cells are created at a fifth of the screen width.
                        if (childCnt > 0)
                            fillCell(priceDatas.get(integer), (TextView) layout.getChildAt(cellIndex));
                        else {
                            int cellWidth = ScreenUtils.getScreenWidth(context) / 5;
                            addCellView(priceDatas.get(integer), layout, cellWidth);
                        }
                        cellIndex++;
                    }
                    // count is the old row count and total the new one; the row is attached only
                    // when no rows existed before or when its position lies beyond the old rows.
                    if (rowViewsSize == 0) {
                        contentLayout.addView(v);
                    } else if (rowViewsSize < dataLenght) {
                        if (index >= rowViewsSize) {
                            contentLayout.addView(v);
                        }
                    }
                    // The row is appended to the list passed in RowData.views, in the order the
                    // messages are handled.
                    rowViews.add(v);
                    break;
                case 2:
                    contentLayout.removeView(v);
                // After removing the row, case 2 falls through to default, which does nothing.
                default:
                    break;
            }
        }
    }

    public ZhdcMLinkageHScrollView(Context context) {
        super(context);
        init(context);
    }

    public ZhdcMLinkageHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZhdcMLinkageHScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setOnScrollViewListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setHorizontalScrollView(HorizontalScrollView linkedScrollView) {
        this.linkedScrollView = linkedScrollView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Marks this view as touched; onScrollChanged only starts mirroring scrolls after this.
        lastTouched = this;
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Once this view has been touched, every scroll change is copied to the partner with
        // scrollTo and reported to the listener, and the superclass callback is skipped. When the
        // partner echoes the same position back, scrollTo finds no change and fires no further
        // callback, so the mirroring stops. A view that was never touched just runs the normal
        // superclass behaviour.
        if (lastTouched != null && this != linkedScrollView) {
            linkedScrollView.scrollTo(l, t);
            if (scrollListener != null)
                scrollListener.onScrolled(this, l, t);
        } else
            super.onScrollChanged(l, t, oldl, oldt);
    }

    private void init(Context context) {
        this.context = context;
        // Created here, so the handler is bound to the looper of the thread constructing the view.
        cache = new ScrollHandler();
        executor = Executors.newSingleThreadExecutor();
    }

    // Callback invoked when this view scrolls
    public interface ScrollListener {
        void onScrolled(HorizontalScrollView linkageScrollView, int x, int y);
    }

    /**
     * 认沽右标签
     *
     * @param dataSet 需要显示的列的标题集合
     */
    public void setRenGurightLabelBar(List<Integer> dataSet) {
        // Orientation 0 is LinearLayout.HORIZONTAL, so the labels sit side by side; this only
        // takes effect if the container does not exist yet.
        ensureContentLayout(context, 0);
        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // 标签栏消费触摸事件,不可滑动
                return true;
            }
        });
        // The full screen width is passed and addLabelView divides it by 5, so each label is as
        // wide as a content cell: a 1080 px screen gives 216 px labels.
        int cellWidth = ScreenUtils.getScreenWidth(context);
        for (Integer resID : dataSet) {
            addLabelView(cellWidth, resID);
        }
    }

    /**
     * 认沽内容
     *
     * @param data            组数据
     * @param columnList      组数据,单个元素的title,对应到以上标题
     * @param colList         行数据
     * @param onClickListener 单元格的点击事件
     */
    public void setRenGurightContent(CopyOnWriteArrayList<SparseArray<PriceData>> data,
                                     List<Integer> columnList,
                                     List<StockInfo> colList,
                                     android.view.View.OnClickListener onClickListener) {

        // Five cells fill one screen width; with more columns the row is wider than the screen and
        // the view scrolls horizontally.
        int cellWidth = ScreenUtils.getScreenWidth(context) / 5;

        // Orientation 1 is LinearLayout.VERTICAL, so the rows stack from top to bottom.
        ensureContentLayout(context, 1);
        // 创建新的数组，不影响原来数组
        List<View> rowViews = new ArrayList<View>();
        // The previous rows are moved into a local copy and the field is cleared, so renGuViews
        // ends up holding exactly the rows used in this call.
        rowViews.addAll(renGuViews);
        renGuViews.clear();
        int index = 0;
        for (SparseArray<PriceData> priceData : data) {
            View v = null;
            // With the same count, each old row is reused. With more data, old rows are reused
            // first and the rest are inflated. With less data, the leading rows are reused and,
            // while index is below the surplus, rows are detached from the end; e.g. 5 old rows
            // and 3 entries reuse rows 0 to 2 and detach rows 4 and 3.
            if (rowViews.size() == data.size()) {
                v = rowViews.get(index);
            } else if (rowViews.size() < data.size()) {
                v = rowViews.size() > index ? rowViews.get(index) : LayoutInflater.from(context).inflate(R.layout.trade_zhdc_trade_content_item, null, false);
            } else if (rowViews.size() > index) {
                v = rowViews.get(index);
                if ((rowViews.size() - data.size()) > index) {
                    contentLayout.removeView(rowViews.get(rowViews.size() - (index + 1)));
                }
            }

            LinearLayout layout = v.findViewById(R.id.llyt_add_view);
            // The row's StockInfo is its click tag, so colList needs at least as many entries as
            // data.
            layout.setTag(colList.get(index));
            layout.setOnClickListener(onClickListener);
            int childCnt = layout.getChildCount();
            int cellIndex = 0;
            // An existing row already holds one TextView per column, and these are filled in
            // column order; this assumes columnList has the same length as in the call that built
            // the row.
            for (Integer integer : columnList) {
                if (childCnt > 0) {
                    fillCell(priceData.get(integer), (TextView) layout.getChildAt(cellIndex));
                } else {
                    addCellView(priceData.get(integer), layout, cellWidth);
                }
                cellIndex++;
            }
            // Only rows that are not already children are attached: all of them when there were no
            // old rows, otherwise those past the old count.
            if (rowViews.size() == 0) {
                contentLayout.addView(v);
            } else if (rowViews.size() < data.size()) {
                if (index >= rowViews.size()) {
                    contentLayout.addView(v);
                }
            }
            renGuViews.add(v);
            index++;
        }
        // Any old rows past the new count are detached here as well; with an empty data list every
        // old row is removed.
        for (int i = index; i < rowViews.size(); i++) {
            contentLayout.removeView(rowViews.get(i));
        }
    }

    /**
     * 认购右标签
     *
     * @param dataSet 需要显示的标题集合
     */
    public void setRenGourightLabelBar(List<Integer> dataSet) {
        ensureContentLayout(context, 0);
        // The label row consumes every touch it receives, as in the put version.
        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });
        int cellWidth = ScreenUtils.getScreenWidth(context);
        // Titles are added from last to first, matching the reverse column walk in
        // setRenGourightContent.
        for (int i = dataSet.size() - 1; i >= 0; i--) {
            Integer resID = dataSet.get(i);
            addLabelView(cellWidth, resID);
        }
    }

    /**
     * 认购内容
     *
     * @param data            组数据
     * @param columnList      组数据,单个元素的title,对应到以上标题
     * @param colList         行数据
     * @param onClickListener 单元格的点击事件
     */
    public void setRenGourightContent(CopyOnWriteArrayList<SparseArray<PriceData>> data,
                                      List<Integer> columnList,
                                      List<StockInfo> colList,
                                      android.view.View.OnClickListener onClickListener) {

        int cellWidth = ScreenUtils.getScreenWidth(context) / 5;

        ensureContentLayout(context, 1);
        // 创建新的数组，不影响原来数组
        List<View> rowViews = new ArrayList<View>();
        // Same reuse scheme as setRenGurightContent, but with its own list of rows.
        rowViews.addAll(renGourViews);
        renGourViews.clear();
        int index = 0;
        for (SparseArray<PriceData> priceData : data) {
            View v = null;
            if (rowViews.size() == data.size()) {
                v = rowViews.get(index);
            } else if (rowViews.size() < data.size()) {
                v = rowViews.size() > index ? rowViews.get(index) : LayoutInflater.from(context).inflate(R.layout.trade_zhdc_trade_content_item, null, false);
            } else if (rowViews.size() > index) {
                v = rowViews.get(index);
                if ((rowViews.size() - data.size()) > index) {
                    contentLayout.removeView(rowViews.get(rowViews.size() - (index + 1)));
                }
            }

            LinearLayout layout = v.findViewById(R.id.llyt_add_view);
            layout.setTag(colList.get(index));
            layout.setOnClickListener(onClickListener);
            int childCnt = layout.getChildCount();
            int cellIndex = 0;
            // Columns are filled in reverse, so cell 0 holds the last column id, and the labels
            // are reversed the same way.
            for (int i = columnList.size() - 1; i >= 0; i--) {
                Integer integer = columnList.get(i);
                if (childCnt > 0) {
                    fillCell(priceData.get(integer), (TextView) layout.getChildAt(cellIndex));
                } else {
                    addCellView(priceData.get(integer), layout, cellWidth);
                }
                cellIndex++;
            }
            if (rowViews.size() == 0) {
                contentLayout.addView(v);
            } else if (rowViews.size() < data.size()) {
                if (index >= rowViews.size()) {
                    contentLayout.addView(v);
                }
            }
            renGourViews.add(v);
            index++;
        }
        for (int i = index; i < rowViews.size(); i++) {
            contentLayout.removeView(rowViews.get(i));
        }
    }

    private void ensureContentLayout(Context context, int orientation) {
        // The container is made only once; later calls keep the first orientation whatever value
        // they pass.
        if (contentLayout == null) {
            contentLayout = new LinearLayout(context);
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            contentLayout.setOrientation(orientation);
            addView(contentLayout);
        }
    }

    private void addCellView(PriceData data, LinearLayout layout, int cellwidht) {
        TextView widget = new TextView(context);
        widget.setLayoutParams(new LinearLayout.LayoutParams(cellwidht, LinearLayout.LayoutParams.MATCH_PARENT));
        widget.setGravity(Gravity.CENTER);
        try {
            // A missing column gives null from SparseArray.get, so reading data.text throws and
            // the cell shows "----" instead.
            widget.setText(data.text);
            widget.setTextColor(data.value);
        } catch (Exception e) {
            widget.setText("----");
        }

        widget.setTextSize(14);
        layout.addView(widget);
    }

    private void fillCell(PriceData data, TextView widget) {
        try {
            // Updates a reused cell the same way addCellView fills a new one, including the "----"
            // fallback for missing data; the text size is in sp.
            widget.setText(data.text);
            widget.setTextColor(data.value);
        } catch (Exception e) {
            widget.setText("----");
        }
        widget.setTextSize(14);
    }

    private void addLabelView(int cellWidht, Integer resID) {
        TextView widget = new TextView(context);
        widget.setLayoutParams(new LinearLayout.LayoutParams(cellWidht / 5, LinearLayout.LayoutParams.MATCH_PARENT));
        widget.setGravity(Gravity.CENTER);

        // The title text comes from SortTypeMapper for the column id, and the colours come from
        // fixed resources.
        String t = SortTypeMapper.getColumnName(resID);
        widget.setText(t);
        widget.setTextSize(14);
        widget.setTextColor(this.getResources().getColor(R.color.ql_txbj_put_text));
        widget.setBackgroundColor(this.getResources().getColor(R.color.ql_txbj_put_filed_bg));
        contentLayout.addView(widget);
    }
}
