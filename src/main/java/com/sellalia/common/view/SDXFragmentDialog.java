/*
 * A non-cancelable dialog with a title, text content and a row of buttons built at runtime from a
 * descriptor string. It can optionally swap the text area for a WebView that loads a URL. All
 * input arrives in the argument Bundle under dialog_title, dialog_content, dialog_button and
 * data_url. Each button carries its ButtonItem as a tag and passes it to OnItemClickListener.
 * Nothing here dismisses the dialog, so the listener has to.
 */
package com.sellalia.common.view;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.zs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 适用于个性化对话框的Dialog
 */
public class SDXFragmentDialog extends DialogFragment {

    private OnItemClickListener listener;

    /**
     * Not cancelable, so back presses and outside touches do not close it; closing happens only
     * through code, normally from the listener.
     */
    public static SDXFragmentDialog newInstance(Bundle bundle) {
        SDXFragmentDialog dialog = new SDXFragmentDialog();
        dialog.setCancelable(false);
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is created, to take effect.
        setStyle(STYLE_NORMAL, R.style.dialog_translucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sdx_dialog, container, false);
        try {
            Dialog dialog = getDialog();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bundle bundle = getArguments();
        bindContent(bundle, view);
        return view;
    }

    private void bindContent(Bundle bundle, View view) {
        TextView tView_content = (TextView) view.findViewById(R.id.sdx_dialog_content);
        TextView tvTitle = (TextView) view.findViewById(R.id.sdx_dialog_title);
        // An empty or missing title keeps whatever text the layout already has.
        if (!TextUtils.isEmpty(bundle.getString("dialog_title"))) {
            tvTitle.setText(bundle.getString("dialog_title"));
        }
        tView_content.setText(bundle.getString("dialog_content"));
        LinearLayout llayout_buttons = (LinearLayout) view.findViewById(R.id.sdx_dialog_buttons);
        // Clears any children the layout declares, so only generated buttons and dividers remain.
        llayout_buttons.removeAllViews();
        // dialog_button must be present, because parseItems calls equals on it.
        List<ButtonItem> itemList = ButtonItem.parseItems(bundle.getString("dialog_button"), getActivity());
        for (int i = 0; i < itemList.size(); i++) {
            final ButtonItem item = itemList.get(i);
            Button button = new Button(getActivity());
            button.setText(item.text);
            // The tag lets the shared click logic read back the item from the clicked view.
            button.setTag(item);
            button.setBackgroundColor(getActivity().getResources().getColor(R.color.ql_sdx_button_back));
            button.setTextColor(Color.BLUE);
            // With three or more buttons the label size drops to 14 so the labels fit the shared
            // width.
            if (itemList.size() > 2) {
                button.setTextSize(14);
            }
            // A weight of 1 on every button makes them share the row's width equally.
            llayout_buttons.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams. MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1f));
            // Dividers go only between buttons. Three items give button, divider, button, divider,
            // button; a single item gets no divider.
            if (itemList.size() > 1 && i != itemList.size() - 1) {
                TextView tv = new TextView(getActivity());
                tv.setMinWidth(1);
                tv.setBackgroundColor(getActivity().getResources().getColor(R.color.ql_sdx_divide_color));
                llayout_buttons.addView(tv);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick((ButtonItem) view.getTag());
                    }
                }
            });
        }

        // Web mode is chosen only when the key exists, even if its value is empty. It shows the
        // WebView container and hides the sv_date view.
        String data_url = bundle.getString("data_url");
        if (data_url != null) {
            RelativeLayout rlayout_loading = (RelativeLayout) view.findViewById(R.id.rlayout_webview);
            WebView wv_content = (WebView) view.findViewById(R.id.webview);
            rlayout_loading.setVisibility(View.VISIBLE);
            view.findViewById(R.id.sv_date).setVisibility(View.GONE);

            WebSettings webSettings = wv_content.getSettings();
            webSettings.setDefaultTextEncodingName("utf-8");
            // 设置出现缩放工具
            webSettings.setBuiltInZoomControls(true);
            webSettings.setTextSize(WebSettings.TextSize.LARGER);
            webSettings.setDefaultFontSize(18);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            wv_content.loadUrl(data_url);
            final ProgressBar pb_load = (ProgressBar) view.findViewById(R.id.pb_loading);
            wv_content.setWebViewClient(new WebViewClient() {

                // Every navigation is loaded in this same WebView, and returning true stops the
                // system from handing the link to another app.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    //返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The progress bar is visible from page start until the page finishes or
                    // reports an error.
                    pb_load.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    pb_load.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    pb_load.setVisibility(View.GONE);
                }

            });
        }
    }

    /**
     * One button: text is its label and value is the code passed back through the listener.
     */
    public static class ButtonItem {
        private static final String TAG = "SDXFragmentDialog$a";
        public String value, text;

        public ButtonItem(String value, String text) {
            this.value = value;
            this.text = text;
        }

        /**
         * If the descriptor equals the ql_ok string, one item is made with an empty value.
         * Otherwise it is read as value,text pairs joined by "|": "1,Yes|0,No" gives (1,Yes) and
         * (0,No). A segment without a comma throws, the exception is printed, and only the items
         * parsed before that segment are returned.
         */
        public static List<ButtonItem> parseItems(String buttonDesc, FragmentActivity activity) {
            List<ButtonItem> list = new ArrayList<>();
            if (buttonDesc.equals(activity.getString(R.string.ql_ok))){
                list.add(new ButtonItem("", buttonDesc));
            }else {
                try {
                    Log.d(TAG, "getItems: " + buttonDesc);
                    String[] split = buttonDesc.split("\\|");
                    for (String aSplit : split) {
                        String[] content = aSplit.split(",");
                        list.add(new ButtonItem(content[0], content[1]));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return list;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ButtonItem buttonItem);
    }

}
