/*
 * Shows a column of prices in which each row has a text label and a left and a right check icon,
 * and turns taps on those icons into single selections, paired marks or a two-ended range. Each
 * icon's look comes from its PriceData's min (left) or max (right) code, which the adapter
 * rewrites in place. setMode picks one of modes 0 to 13, seeds the selection from the first item
 * whose selected flag is set and paints the codes of the sides that mode uses. Taps go through
 * LeftClickListener and RightClickListener, which dispatch on mode to the select, move or bound
 * methods and then redraw. Results reach SelectionListener in modes 0 to 5 and RangeListener in
 * modes 6 to 13 unless suppressCallback is set; items added after setMode keep the codes they
 * arrived with until the next setMode or tap.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.bean.PriceData;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Strategy List-Policy Order List
 */
public class PolicyListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Filled by copying the list given to setItems; the PriceData objects themselves are shared
     * with the caller and have their min and max codes rewritten here.
     */
    protected List<PriceData> items = new ArrayList<PriceData>();

    // Select up and down positions
    private int selectedIndex = -1;

    // Select the left and right command positions
    private int leftSelected = -1;
    /**
     * leftSelected and rightSelected serve modes 6 to 13, and selectedIndex serves modes 0 to 5. A
     * value of -1 means nothing is held, which is the only case in which setMode seeds the index
     * from a flagged item; in range modes the pair are the two ends of the interval.
     */
    private int rightSelected = -1;

    // 选中回调
    private SelectionListener selectionListener = null;
    /**
     * Both listeners start null, and every call site checks for null before calling.
     */
    private RangeListener rangeListener = null;

    // 当前状态
    private int mode = -1;

    // 禁止回调
    private boolean suppressCallback = false;

    // 上标签线
    protected List<PriceData> upperMarks = new ArrayList<>();

    // 下标签线
    protected List<PriceData> lowerMarks = new ArrayList<>();

    public PolicyListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * assignment
     */
    public void setItems(List<PriceData> items) {
        // The selection indexes are left as they were, so they still point at the same positions
        // in the new rows.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Clear Selection
     */
    public void clearSelection() {
        // Resets only the indexes: the min and max codes and the view stay until the next setMode
        // or tap, and the next setMode re-seeds from the items' selected flags.
        selectedIndex = -1;
        leftSelected = -1;
        rightSelected = -1;
    }

    public void setMode(int newMode, boolean suppress) {
        // Stored before painting, because the apply methods and later taps read mode to choose
        // codes.
        mode = newMode;
        // Silences only the listener calls made while this method repaints; each click listener's
        // constructor clears the flag, and getView builds those listeners for every enabled icon
        // it binds, so later taps report again.
        suppressCallback = suppress;
        // Modes 0 to 5 are single selections, 6, 7, 12 and 13 are paired left and right marks, 8
        // and 10 are a range whose left end has the lower index, and 9 and 11 are the reverse
        // range; any other value only redraws.
        switch (newMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                applyPolicyStyle();
                break;
            case 6:
                applyDualBuy();
                break;
            case 7:
                applyDualSell();
                break;
            case 8:
            case 10:
                applyRangeExpand();
                break;
            case 9:
            case 11:
                applyRangeStart();
                break;
            case 12:
                applyDualMixed();
                break;
            case 13:
                applyDualMixedSell();
                break;
            default:
                break;
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            holder = new ItemHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_txbj_mid, parent, false);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
            holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.ll_main);
            holder.leftIcon = (ImageView) convertView.findViewById(R.id.iv_left);
            holder.rightIcon = (ImageView) convertView.findViewById(R.id.iv_right);
            holder.bgViewOne = convertView.findViewById(R.id.renGouBgView);
            holder.bgViewTwo = convertView.findViewById(R.id.renGuBgView);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        PriceData price = items.get(position);
        if (price != null) {
            holder.contentView.setText(price.text);
            holder.contentView.setTextColor(price.value);
            holder.rowLayout.setBackgroundColor(price.bgColor);
            // min drives the left icon and max drives the right icon.
            setCheckIcon(price.min, holder.leftIcon);
            setCheckIcon(price.max, holder.rightIcon);

            // A code of 0 shows the plain icon but disables it; any other code enables it and
            // attaches a listener for this position, replacing the one from the row's previous
            // bind.
            if (price.min != 0) {
                holder.leftIcon.setEnabled(true);
                holder.leftIcon.setOnClickListener(new LeftClickListener(position));
            } else {
                holder.leftIcon.setEnabled(false);
            }

            if (price.max != 0) {
                holder.rightIcon.setEnabled(true);
                holder.rightIcon.setOnClickListener(new RightClickListener(position));
            } else {
                holder.rightIcon.setEnabled(false);
            }

            // Both strips are hidden first because the view may be recycled from another row. A
            // strip is shown only when its marks list reaches this position and that mark's status
            // is not -1, and the status is then used as the colour.
            holder.bgViewTwo.setVisibility(View.INVISIBLE);
            holder.bgViewOne.setVisibility(View.INVISIBLE);
            try {
                if (upperMarks.size() > position) {
                    PriceData priceData = upperMarks.get(position);
                    if (priceData.status != -1) {
                        holder.bgViewTwo.setVisibility(View.VISIBLE);
                        holder.bgViewTwo.setBackgroundColor(priceData.status);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (lowerMarks.size() > position) {
                    PriceData priceData = lowerMarks.get(position);
                    if (priceData.status != -1) {
                        holder.bgViewOne.setVisibility(View.VISIBLE);
                        holder.bgViewOne.setBackgroundColor(priceData.status);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    /**
     * Sets the icon of the block to be checked.
     */
    private void setCheckIcon(int min, ImageView checkIcon) {
        // Shared by both sides: the parameter carries either the left or the right code. Codes
        // other than 0 to 4 take the icon out of the layout with GONE.
        if (min == 0) {
            checkIcon.setVisibility(View.VISIBLE);
            checkIcon.setImageResource(R.mipmap.policy_cb_normal);
        } else if (min == 1) {
            checkIcon.setVisibility(View.VISIBLE);
            checkIcon.setImageResource(R.mipmap.policy_cb_buy_normal);
        } else if (min == 2) {
            checkIcon.setVisibility(View.VISIBLE);
            checkIcon.setImageResource(R.mipmap.policy_cb_buy);
        } else if (min == 3) {
            checkIcon.setVisibility(View.VISIBLE);
            checkIcon.setImageResource(R.mipmap.policy_cb_sell_normal);
        } else if (min == 4) {
            checkIcon.setVisibility(View.VISIBLE);
            checkIcon.setImageResource(R.mipmap.policy_cb_sell);
        } else {
            checkIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Default styles for strategies
     */
    private void applyPolicyStyle() {
        // Each mode paints only the side it uses: 2 left buy, 0 and 3 right buy, 4 right sell, 1
        // and 5 left sell. The listener then receives selectedIndex, which stays -1 when nothing
        // was held and no item is flagged.
        Logger.debug("TZxjAdapter--->initPolicyStyle");
        if (mode == 2) {
            applyLeftSingle();
        } else if (mode == 3 || mode == 0) {
            applyRightSingle();
        } else if (mode == 4) {
            applyRightSingleSell();
        } else if (mode == 5
                || mode == 1) {
            applyLeftSingleSell();
        }
        //回调监听
        if (selectionListener != null && !suppressCallback) {
            selectionListener.onSelectionChanged(selectedIndex);
        }

    }
    //selectedIndex 为当前选中行
    //min max 为左右图标状态：0 普通 1 买未选 2 买选中 3 卖未选 4 卖选中
    private void applyLeftSingle() {
        // Seeds selectedIndex from the first flagged item only while it is -1, then marks that row
        // 2 and every other row 1. With flags [false, true, true] and nothing held, the codes
        // become [1, 2, 1]; the second flagged row is skipped because selectedIndex is already
        // set. With selectedIndex 0 held they become [2, 1, 1].
        int index = 0;
        for (PriceData price : items) {
            if (price.selected && selectedIndex == -1) {
                selectedIndex = index;
                price.min = 2;
            } else {
                if (selectedIndex == index) {
                    price.min = 2;
                } else {
                    price.min = 1;
                }
            }
            index++;
        }
    }

    /**
     * Same as applyLeftSingle but writes the right icon codes.
     */
    private void applyRightSingle() {
        int index = 0;
        for (PriceData price : items) {
            if (price.selected && selectedIndex == -1) {
                selectedIndex = index;
                price.max = 2;
            } else {
                if (selectedIndex == index) {
                    price.max = 2;
                } else {
                    price.max = 1;
                }
            }
            index++;
        }
    }

    /**
     * Right side with sell codes: 4 on the chosen row and 3 elsewhere.
     */
    private void applyRightSingleSell() {
        int index = 0;
        for (PriceData price : items) {
            if (price.selected && selectedIndex == -1) {
                selectedIndex = index;
                price.max = 4;
            } else {
                if (selectedIndex == index) {
                    price.max = 4;
                } else {
                    price.max = 3;
                }
            }
            index++;
        }
    }

    /**
     * Left side with sell codes: 4 on the chosen row and 3 elsewhere.
     */
    private void applyLeftSingleSell() {
        int index = 0;
        for (PriceData price : items) {
            if (price.selected && selectedIndex == -1) {
                selectedIndex = index;
                price.min = 4;
            } else {
                if (selectedIndex == index) {
                    price.min = 4;
                } else {
                    price.min = 3;
                }
            }
            index++;
        }
    }

    /**
     * Seeds both ends to the first flagged row only when both are -1, so left and right start on
     * the same row; after that each side is painted on its own, 2 on its row and 1 elsewhere. With
     * flags [false, true] and no ends held, left = right = 1, min becomes [1, 2] and max [1, 2].
     */
    private void applyDualBuy() {
        int index = 0;
        for (PriceData price : items) {
            if (price.selected && leftSelected == -1
                    && rightSelected == -1) {
                leftSelected = index;
                rightSelected = index;
                price.min = 2;
                price.max = 2;
            } else {
                if (leftSelected == index) {
                    price.min = 2;
                } else {
                    price.min = 1;
                }
                if (rightSelected == index) {
                    price.max = 2;
                } else {
                    price.max = 1;
                }
            }
            index++;
        }
        if (rangeListener != null && !suppressCallback) {
            rangeListener.onRangeChanged(leftSelected, rightSelected);
        }
    }

    /**
     * As applyDualBuy but with sell codes 4 and 3 on both sides.
     */
    private void applyDualSell() {
        int index = 0;
        for (PriceData price : items) {
            if (price.selected && leftSelected == -1
                    && rightSelected == -1) {
                leftSelected = index;
                rightSelected = index;
                price.min = 4;
                price.max = 4;
            } else {
                if (leftSelected == index) {
                    price.min = 4;
                } else {
                    price.min = 3;
                }
                if (rightSelected == index) {
                    price.max = 4;
                } else {
                    price.max = 3;
                }
            }
            index++;
        }
        if (rangeListener != null && !suppressCallback) {
            rangeListener.onRangeChanged(leftSelected, rightSelected);
        }
    }

    /**
     * As applyDualBuy but the right side uses sell codes 4 and 3.
     */
    private void applyDualMixed() {
        int index = 0;
        for (PriceData price : items) {
            if (price.selected && leftSelected == -1
                    && rightSelected == -1) {
                leftSelected = index;
                rightSelected = index;
                price.min = 2;
                price.max = 4;
            } else {
                if (leftSelected == index) {
                    price.min = 2;
                } else {
                    price.min = 1;
                }
                if (rightSelected == index) {
                    price.max = 4;
                } else {
                    price.max = 3;
                }
            }
            index++;
        }
        if (rangeListener != null && !suppressCallback) {
            rangeListener.onRangeChanged(leftSelected, rightSelected);
        }
    }

    /**
     * As applyDualBuy but the left side uses sell codes 4 and 3 while the right keeps buy codes 2
     * and 1.
     */
    private void applyDualMixedSell() {
        int index = 0;
        for (PriceData price : items) {
            if (price.selected && leftSelected == -1
                    && rightSelected == -1) {
                leftSelected = index;
                rightSelected = index;
                price.min = 4;
                price.max = 2;
            } else {
                if (leftSelected == index) {
                    price.min = 4;
                } else {
                    price.min = 3;
                }
                if (rightSelected == index) {
                    price.max = 2;
                } else {
                    price.max = 1;
                }
            }
            index++;
        }
        if (rangeListener != null && !suppressCallback) {
            rangeListener.onRangeChanged(leftSelected, rightSelected);
        }
    }

    /**
     * Seeds the two ends as neighbouring rows at the first flagged one: row i gives left i and
     * right i + 1, except the last row, which gives left i - 1 and right i. With 5 rows and row 4
     * flagged, left = 3 and right = 4; refreshRange then paints and reports.
     */
    private void applyRangeExpand() {
        int count = items.size();
        int index = 0;
        for (PriceData price : items) {
            if (price.selected && leftSelected == -1
                    && rightSelected == -1) {
                if (index == count - 1) {
                    leftSelected = index - 1;
                    rightSelected = index;
                } else {
                    leftSelected = index;
                    rightSelected = index + 1;
                }
            }
            index++;
        }
        refreshRange();
    }

    /**
     * Reverse of applyRangeExpand: the right end is seeded one row before the left, then
     * refreshRangeReverse paints and reports.
     */
    private void applyRangeStart() {
        int index = 0;
        for (PriceData price : items) {
            if (price.selected && leftSelected == -1
                    && rightSelected == -1) {
                // The reverse range puts the right bound one row above the left; a flagged first
                // row takes the row after it as the left bound so the right bound stays in range.
                if (index == 0) {
                    leftSelected = index + 1;
                    rightSelected = index;
                } else {
                    leftSelected = index;
                    rightSelected = index - 1;
                }
            }
            index++;
        }
        refreshRangeReverse();
    }
    //左侧单选
    private void selectLeft(int position) {
        // Tapping the row already chosen changes nothing and fires no callback.
        if (position == selectedIndex) {
            return;
        }

        // Clears the previously selected row, if there is one, before marking the new row.
        if (mode == 2) {
            if (selectedIndex != -1) items.get(selectedIndex).min = 1;
            items.get(position).min = 2;
        } else if (mode == 5
                || mode == 1) {
            if (selectedIndex != -1) items.get(selectedIndex).min = 3;
            items.get(position).min = 4;
        }

        selectedIndex = position;
        if (selectionListener != null && !suppressCallback) {
            selectionListener.onSelectionChanged(position);
        }
    }
    //右侧单选
    private void selectRight(int position) {
        // Mirror of selectLeft on the right codes: modes 0 and 3 use buy codes 1 and 2, and mode 4
        // uses sell codes 3 and 4.
        if (position == selectedIndex) {
            return;
        }

        if (mode == 3
                || mode == 0) {
            if (selectedIndex != -1) items.get(selectedIndex).max = 1;
            items.get(position).max = 2;
        } else if (mode == 4) {
            if (selectedIndex != -1) items.get(selectedIndex).max = 3;
            items.get(position).max = 4;
        }

        selectedIndex = position;
        if (selectionListener != null && !suppressCallback) {
            selectionListener.onSelectionChanged(position);
        }
    }

    /**
     * Move left-hand instructions
     */
    private void moveLeft(int position) {
        if (position == leftSelected) {
            return;
        }

        // Modes 6 and 7 move only the left mark. Modes 12 and 13 move both marks onto the tapped
        // row, so in those modes left and right always share one row.
        switch (mode) {
            case 6:
                if (leftSelected != -1) items.get(leftSelected).min = 1;
                items.get(position).min = 2;
                leftSelected = position;
                break;
            case 7:
                if (leftSelected != -1) items.get(leftSelected).min = 3;
                items.get(position).min = 4;
                leftSelected = position;
                break;
            case 12:
                if (leftSelected != -1) items.get(leftSelected).min = 1;
                items.get(position).min = 2;
                if (rightSelected != -1) items.get(rightSelected).max = 3;
                items.get(position).max = 4;
                leftSelected = position;
                rightSelected = position;
                break;
            case 13:
                if (leftSelected != -1) items.get(leftSelected).min = 3;
                items.get(position).min = 4;
                if (rightSelected != -1) items.get(rightSelected).max = 1;
                items.get(position).max = 2;
                leftSelected = position;
                rightSelected = position;
                break;
            default:
                break;
        }

        // Reports the tapped row as the left end together with the current right end.
        if (rangeListener != null && !suppressCallback) {
            rangeListener.onRangeChanged(position, rightSelected);
        }
    }

    /**
     * Right-hand instructions to move
     */
    private void moveRight(int position) {
        // Mirror of moveLeft; in modes 12 and 13 a right tap moves both marks in the same way a
        // left tap does.
        if (position == rightSelected) {
            return;
        }

        switch (mode) {
            case 6:
                if (rightSelected != -1) items.get(rightSelected).max = 1;
                items.get(position).max = 2;
                rightSelected = position;
                break;
            case 7:
                if (rightSelected != -1) items.get(rightSelected).max = 3;
                items.get(position).max = 4;
                rightSelected = position;
                break;
            case 12:
                if (leftSelected != -1) items.get(leftSelected).min = 1;
                items.get(position).min = 2;
                if (rightSelected != -1) items.get(rightSelected).max = 3;
                items.get(position).max = 4;
                leftSelected = position;
                rightSelected = position;
                break;
            case 13:
                if (leftSelected != -1) items.get(leftSelected).min = 3;
                items.get(position).min = 4;
                if (rightSelected != -1) items.get(rightSelected).max = 1;
                items.get(position).max = 2;
                leftSelected = position;
                rightSelected = position;
                break;
            default:
                break;
        }

        if (rangeListener != null && !suppressCallback) {
            rangeListener.onRangeChanged(leftSelected, position);
        }
    }

    /**
     * 设置左边界
     */
    private void setLeftBound(int position) {
        // Stores the new left end and repaints every row through refreshRange, which also reports
        // to the listener.
        if (position == leftSelected) {
            return;
        }
        leftSelected = position;
        refreshRange();
    }

    /**
     * 设置右边界
     */
    private void setRightBound(int position) {
        if (position == rightSelected) {
            return;
        }
        rightSelected = position;
        refreshRange();
    }

    /**
     * 设置左边界(逆)
     */
    private void setLeftBoundReverse(int position) {
        // Same as setLeftBound but repaints with refreshRangeReverse.
        if (position == leftSelected) {
            return;
        }
        leftSelected = position;
        refreshRangeReverse();
    }

    /**
     * 设置右边界(逆)
     */
    private void setRightBoundReverse(int position) {
        if (position == rightSelected) {
            return;
        }
        rightSelected = position;
        refreshRangeReverse();
    }

    /**
     * 区间刷新
     */
    private void refreshRange() {
        // Left icons stay active only on rows before the right end, and right icons only on rows
        // after the left end; all other rows get code 0, which getView disables, so the two ends
        // cannot be tapped past each other. With 5 rows, left 1 and right 3, min becomes [1, 2, 1,
        // 0, 0] and max [0, 0, 3, 4, 3].
        int index = 0;
        for (PriceData p : items) {
            if (index < rightSelected) {
                if (leftSelected == index) {
                    p.min = 2;
                } else {
                    p.min = 1;
                }
            } else {
                p.min = 0;
            }

            if (index > leftSelected) {
                if (index == rightSelected) {
                    p.max = 4;
                } else {
                    p.max = 3;
                }
            } else {
                p.max = 0;
            }
            index++;
        }

        if (rangeListener != null && !suppressCallback) {
            rangeListener.onRangeChanged(leftSelected, rightSelected);
        }
    }

    /**
     * 区间刷新(逆)
     */
    private void refreshRangeReverse() {
        // Mirror of refreshRange for the reverse range: left icons are active after the right end
        // and right icons before the left end. With 5 rows, left 3 and right 1, min becomes [0, 0,
        // 1, 2, 1] and max [3, 4, 3, 0, 0].
        int index = 0;
        for (PriceData p : items) {
            if (index > rightSelected) {
                if (leftSelected == index) {
                    p.min = 2;
                } else {
                    p.min = 1;
                }
            } else {
                p.min = 0;
            }

            if (index < leftSelected) {
                if (index == rightSelected) {
                    p.max = 4;
                } else {
                    p.max = 3;
                }
            } else {
                p.max = 0;
            }
            index++;
        }

        if (rangeListener != null && !suppressCallback) {
            rangeListener.onRangeChanged(leftSelected, rightSelected);
        }
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public void setRangeListener(RangeListener listener) {
        rangeListener = listener;
    }

    /**
     * Sets the upper marks
     */
    public void setUpperMarks(List<PriceData> upperLabels) {
        // Copies the labels, matched to rows by position; null or an empty list clears every upper
        // strip.
        upperMarks.clear();
        if (upperLabels != null && upperLabels.size() > 0) {
            upperMarks.addAll(upperLabels);
        }
        notifyDataSetChanged();
    }

    /**
     * Sets the lower marks
     */
    public void setLowerMarks(List<PriceData> lowerLabels) {
        // Same as setUpperMarks, for the lower strips.
        lowerMarks.clear();
        if (lowerLabels != null && lowerLabels.size() > 0) {
            lowerMarks.addAll(lowerLabels);
        }
        notifyDataSetChanged();
    }

    /**
     * Left side single click for policy order list item
     */
    private class LeftClickListener implements View.OnClickListener {
        private int position;

        /**
         * Built by getView on each bind, so creating one clears any suppression left by setMode.
         */
        public LeftClickListener(int position) {
            this.position = position;
            suppressCallback = false;
        }

        @Override
        public void onClick(View v) {
            // Left taps do nothing in modes 0, 3 and 4, which use only the right icon.
            switch (mode) {
                case 1:
                case 2:
                case 5:
                    selectLeft(position);
                    break;
                case 6:
                case 7:
                case 12:
                case 13:
                    moveLeft(position);
                    break;
                case 8:
                case 10:
                    setLeftBound(position);
                    break;
                case 9:
                case 11:
                    setLeftBoundReverse(position);
                    break;
                default:
                    break;
            }
            // Redraws so the rewritten codes show, even when the mode ignored the tap.
            notifyDataSetChanged();
        }
    }

    /**
     * Right side single click for policy order list item
     */
    private class RightClickListener implements View.OnClickListener {
        private int position;

        public RightClickListener(int position) {
            this.position = position;
            suppressCallback = false;
        }

        @Override
        public void onClick(View v) {
            // Right taps do nothing in modes 1, 2 and 5, which use only the left icon.
            switch (mode) {
                case 0:
                case 3:
                case 4:
                    selectRight(position);
                    break;
                case 6:
                case 7:
                case 12:
                case 13:
                    moveRight(position);
                    break;
                case 8:
                case 10:
                    setRightBound(position);
                    break;
                case 9:
                case 11:
                    setRightBoundReverse(position);
                    break;
                default:
                    break;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Kept in each row view's tag by getView.
     */
    protected class ItemHolder {
        public LinearLayout rowLayout;
        public TextView contentView;
        private ImageView leftIcon, rightIcon;
        public View bgViewOne;
        public View bgViewTwo;
    }

    public interface SelectionListener {
        /**
         * Receives the chosen row, or -1 from setMode when nothing is chosen.
         */
        void onSelectionChanged(int selected);
    }

    public interface RangeListener {
        /**
         * start is the left end and end the right end; in modes 9 and 11, start is the larger
         * index.
         */
        void onRangeChanged(int start, int end);
    }
}
