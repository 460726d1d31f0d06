/*
 * Shows which quote and trade servers the app is connected to, reading five strings from
 * app.mConnectAddress in initLogic. Each line is hidden when its string is empty, and the two
 * trade addresses are also hidden unless the matching login flag (isTradeLogin or isGpLogin) is
 * set. Addresses are cut down to one '|'-separated field, and server info is cut after its first
 * ')'. The back view is the only click source and closes the screen.
 */
package com.sellalia.main.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.utils.QuoteUtils;

/**
 *服务器信息
 */
public class ConnectServerActivity extends BaseActivity implements View.OnClickListener {

	private TextView titleView, backView,
	hqView, qqView, gpView,
	gpServerView, qqServerView;

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.ql_activity_connect_server);
	}

	@Override
	protected void initView() {
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText("当前连接服务器");
		hqView = (TextView) findViewById(R.id.tv_hq);
		qqView = (TextView) findViewById(R.id.tv_qq);
		gpView = (TextView) findViewById(R.id.tv_gp);
		gpServerView = (TextView) findViewById(R.id.tv_gp_server);
		qqServerView = (TextView) findViewById(R.id.tv_qq_server);
		backView = (TextView) findViewById(R.id.tv_back);
	}

	@Override
	protected void initLogic() {
		String hqAddress = app.mConnectAddress.address;
		String qqAddress = app.mConnectAddress.qqAddress;
		String gpAddress = app.mConnectAddress.gpAddress;
		String gpServerInfo = app.mConnectAddress.gpServerInfo;
		String qqServerInfo = app.mConnectAddress.qqServerInfo;
		// 显示行情地址
		if (TextUtils.isEmpty(hqAddress)) {
			hqView.setVisibility(View.GONE);
		} else {
			// Only field 2 of the '|'-separated address is shown, under a heading line.
			hqAddress = QuoteUtils.getField(hqAddress, 2, '|');
			StringBuffer sb = new StringBuffer();
			sb.append("行情:");

			sb.append("\n");
			sb.append(hqAddress);

			hqView.setText(sb.toString());
		}
		// 期权交易地址
		if (TextUtils.isEmpty(qqAddress)) {
			qqView.setVisibility(View.GONE);
		} else {
			// A stored address is shown only while that trade session is logged in; otherwise the
			// line is hidden even though the address is known.
			if (app.isTradeLogin) {
				qqAddress = QuoteUtils.getField(qqAddress, 2, '|');
				StringBuffer sb = new StringBuffer();
				sb.append("期权交易:");

				sb.append("\n");
				sb.append(qqAddress);

				qqView.setText(sb.toString());
			} else {
				qqView.setVisibility(View.GONE);
			}
		}
		// 股票交易地址
		if (TextUtils.isEmpty(gpAddress)) {
			gpView.setVisibility(View.GONE);
		} else {
			if (app.isGpLogin) {
				gpAddress = QuoteUtils.getField(gpAddress, 2, '|');
				StringBuffer sb = new StringBuffer();
				sb.append("股票交易:");

				sb.append("\n");
				sb.append(gpAddress);

				gpView.setText(sb.toString());
			} else {
				gpView.setVisibility(View.GONE);
			}
		}
		// 股票交易服务器信息
		if (TextUtils.isEmpty(gpServerInfo)) {
			gpServerView.setVisibility(View.GONE);
		} else {
			// Keeps the text up to and including the first ')', so "abc(1.2) extra" becomes
			// "abc(1.2)". With no ')', index is -1, substring(0, 0) is empty, and only the heading
			// shows.
			int index = gpServerInfo.indexOf(")");
			gpServerInfo = gpServerInfo.substring(0, index + 1);

			StringBuffer sb = new StringBuffer();
			sb.append("股票交易服务器版本信息:");

			sb.append("\n");
			sb.append(gpServerInfo);

			gpServerView.setText(sb.toString());
		}
		// 期权交易服务器信息
		if (TextUtils.isEmpty(qqServerInfo)) {
			qqServerView.setVisibility(View.GONE);
		} else {
			// Same trimming as the stock server info above.
			int index = qqServerInfo.indexOf(")");
			qqServerInfo = qqServerInfo.substring(0, index + 1);

			StringBuffer sb = new StringBuffer();
			sb.append("期权交易服务器版本信息:");

			sb.append("\n");
			sb.append(qqServerInfo);

			qqServerView.setText(sb.toString());
		}

	}

	@Override
	protected void initLayout() {
	}

	@Override
	protected void initListeners() {
		backView.setOnClickListener(this);

	}

	/**
	 * Only backView registers this listener, so any click here closes the screen.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void processMessage(Message msg) {

	}
}
