/*
 * Dialog that shows one of three bodies, a text input, a single-choice list or a view supplied by
 * the caller, and reports the result through OnChoiceListener. The caller picks a body by calling
 * setInputText, setItems, setItemsSimple or setCustomView, each of which sets mode and the
 * listener, and may call setTitle. These calls must come before the dialog is first shown, because
 * onCreate reads the fields then to set visibility and fill the views. List rows report as soon as
 * they are tapped; the input and custom bodies report through the confirm button.
 */
package com.sellalia.common.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.utils.SpUtils;

public class MultiChoiceDialog extends Dialog implements android.view.View.OnClickListener {
	private TextView titleView;        // 标题控件
	private LinearLayout groupLayout; // 组件容器，所有的附加组件都放在这个容器中
	private LinearLayout buttonLayout;  // 按钮布局容器
	private LinearLayout titleLayout;  // 标题布局容器
	private EditText inputView; // 输入框控件
	private ListView listView; // 列表控件
	private Button cancelButton; // 取消控件
	private Button confirmButton; // 确定控件

	private View customView; // 定制化的view
	private String[] items; // 显示的选项列表
	private int selectedIndex; // 已经选中项目的索引
	private String inputText; // 要显示的文本
	private String title = ""; // 标题
	private OnChoiceListener listener; //选择监听
	private View dividerView;
	private int itemGravity = -1;//条目内容居左或居右
	private int titleGravity = -1;//标题对齐方式
	private int listHeight = -1;

	/**
	 * 选项控件的模式。1表示输入框，2表示List，3表示定制化界面
	 */
	private int mode = 0;
	private Context context;
	private final int accountType;

	public interface OnChoiceListener {

		/**
		 * 选择回调
		 *
		 * @param value 选择的值
		 * @param idx   选中的索引
		 */
		void onChoice(String value, int idx);
	}

	public MultiChoiceDialog(Context context) {
		super(context);
		// requestWindowFeature has to run before a content view is set, and onCreate sets one
		// later, so the call is made here in the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
		accountType = SpUtils.getInstance(getContext()).getInt("account_type_qq", -1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ql_dialog_multifunction);
		initViews();

		titleView.setText(title);

		// If mode is still 0, no branch runs and every view keeps the visibility given in the
		// layout.
		switch (mode) {
			case 1: //显示输入框
				inputView.setVisibility(View.VISIBLE);
				buttonLayout.setVisibility(View.VISIBLE);
				titleLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				inputView.setText(inputText);
				// Puts the cursor at the trimmed length, so inputText must not be null; with "ab "
				// the cursor lands at 2, before the trailing space.
				inputView.setSelection(inputText.trim().length());
				break;
			case 2: //显示单选列表
				inputView.setVisibility(View.GONE);
				buttonLayout.setVisibility(View.GONE);
				// Only list mode hides an empty title row; the other modes leave it as the layout
				// sets it.
				if (TextUtils.isEmpty(title))
					titleLayout.setVisibility(View.GONE);
				else
					titleLayout.setVisibility(View.VISIBLE);
				dividerView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				ChoiceAdapter adapter = new ChoiceAdapter();
				listView.setAdapter(adapter);

				// A listHeight other than -1 becomes a fixed pixel height, replacing the list's
				// layout height.
				if (listHeight != -1)
					listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listHeight));

				// Scrolls so the preselected row is visible; setItemsSimple does not change
				// selectedIndex, so a new dialog uses 0.
				listView.setSelection(selectedIndex);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The dialog closes before the callback, which receives the tapped item's
						// text and its position.
						dismiss();
						listener.onChoice(items[position], position);
					}
				});
				break;
			case 3: //显示定制化界面
				// With no custom view the method returns here, and the other views keep their
				// layout visibility.
				if (customView == null)
					return;
				groupLayout.addView(customView);
				buttonLayout.setVisibility(View.VISIBLE);
				inputView.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	/**
	 * 初始化界面控件
	 */
	private void initViews() {
		titleView = (TextView) findViewById(R.id.tv_title);
		groupLayout = (LinearLayout) findViewById(R.id.ll_group);
		buttonLayout = (LinearLayout) findViewById(R.id.ll_button);
		titleLayout = (LinearLayout) findViewById(R.id.ll_title);

		inputView = (EditText) findViewById(R.id.et_input);
		listView = (ListView) findViewById(R.id.lv_chose);
		dividerView=findViewById(R.id.divider_line);

		cancelButton = (Button) findViewById(R.id.btn_cancel);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cancel:
				dismiss();
				break;
			case R.id.btn_confirm:
				// Closes first, then reports: mode 1 sends the trimmed input and mode 3 sends an
				// empty string, each with index 0.
				dismiss();
				switch (mode) {
					case 1:
						String inputStr = inputView.getText().toString().trim();
						listener.onChoice(inputStr, 0);
						break;
					case 2:
						listener.onChoice(inputView.getText().toString().trim(), 0);
						break;
					case 3:
						listener.onChoice("", 0);
						break;
				}
				break;
		}

	}


	/**
	 * 设置要展示的选项
	 *
	 * @param items         选项
	 * @param selectedIndex 已经选中项目的索引
	 * @param listener      选择监听
	 */
	public void setItems(String[] items, int selectedIndex, OnChoiceListener listener) {
		// selectedIndex both marks a row with the selected icon and sets the list's starting
		// scroll position.
		this.mode = 2;
		this.selectedIndex = selectedIndex;
		this.items = items;
		this.listener = listener;
	}

	/**
	 * Same as setItems, but selectedIndex is left as it was.
	 */
	public void setItemsSimple(String[] items, OnChoiceListener listener) {
		this.mode = 2;
		this.items = items;
		this.listener = listener;
	}

	/**
	 * 设置要展示的输入框内容
	 *
	 * @param inputText 内容
	 * @param listener  选择监听
	 */
	public void setInputText(String inputText, OnChoiceListener listener) {
		this.mode = 1;
		this.listener = listener;
		this.inputText = inputText;
	}

	/**
	 * 设置标题
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 设置要展示的定制化views
	 *
	 * @param customView 赋制化组件
	 * @param listener   点击确定的监听
	 */
	public void setCustomView(View customView, OnChoiceListener listener) {
		// onCreate adds this view to groupLayout, so it must not already have a parent view.
		this.mode = 3;
		this.customView = customView;
		this.listener = listener;
	}

	/**
	 * listview的布局容器。方便取值
	 */
	public final class ViewHolder {
		public ImageView icon;
		public TextView label;
	}

	/**
	 * listview的适配器。显示不同功能的选项
	 */
	private class ChoiceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// items must be set before the list is shown; its length is the number of rows.
			return MultiChoiceDialog.this.items.length;
		}

		@Override
		public Object getItem(int position) {
			return MultiChoiceDialog.this.items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view = convertView;

			// A new row gets its holder and optional gravity once, and a recycled row reads the
			// holder back from its tag, so gravity is not applied again.
			if (view == null) {
				holder = new ViewHolder();
				view = View.inflate(MultiChoiceDialog.this.getContext(),
						R.layout.ql_dialog_singlechoise_item_second, null);
				holder.label = (TextView) view.findViewById(R.id.text1);
				if (itemGravity != -1) {
					holder.label.setGravity(itemGravity);
				}
				holder.icon = (ImageView) view.findViewById(R.id.ql_btn_radio_pressed);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// The icon is set for the selected position and reset to the layout's unselected mark
			// for all others, so reused rows do not keep the selected mark from another position.
			if (position == selectedIndex) {
				holder.icon.setImageResource(R.mipmap.btg_icon_priority_0_selected);
			} else {
				holder.icon.setImageResource(android.R.drawable.radiobutton_off_background);
			}
			holder.label.setText(items[position]);
			return view;
		}
	}
}
