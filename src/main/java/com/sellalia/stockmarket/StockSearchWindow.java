/*
 * Shows a full-screen search popup with its own on-screen keyboard and lists code/name matches for
 * the typed text. Key presses build inputBuffer and copy it into the edit field; each text change
 * only sets pendingRequest. A background SearchRequestThread wakes every 500 ms and sends the
 * latest text through QuoteRequests on app.mHqNet. Replies arrive on this object's handler as
 * message 100 and replace the list contents. One shared instance exists: getInstance re-runs init
 * on reuse, rebuilding the popup and views, and dismissing the popup clears requestThread so its
 * polling loop stops.
 */
package com.sellalia.stockmarket;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockSearchWindow {

    public static final String TAG = "d";

    // Sends the search request at most every 500 ms after the text changed
    public class SearchRequestThread extends Thread {
        /**
         * Polls every 500 ms until finished is set or this is no longer the current request
         * thread. A burst of keystrokes inside one interval therefore becomes a single request
         * carrying the latest text. The loop ends once the popup is dismissed.
         */
        @Override
        public void run() {
            while (!finished && requestThread == this) {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The flag and the edit text are read on this worker thread, so each tick sends
                // whatever text is current then, and intermediate texts typed between ticks are
                // never sent.
                if (pendingRequest == true) {
                    Logger.info("SearchWnd", "DelayRequestThread--->send request! txt = " + searchEdit.getText().toString());
                    sendRequest(searchEdit.getText().toString());
                    pendingRequest = false;
                }
            }
        }
    }

    QlMobileApp app;
    Context context;
    PopupWindow popupWindow;
    View contentView;
    EditText searchEdit;
    ListView resultList;
    List<Map<String, String>> resultData;
    SimpleAdapter resultAdapter;
    View anchorView;
    View keyboardView;
    /**
     * Starts true, so the first tick after the thread starts sends a request even before any key
     * press.
     */
    boolean pendingRequest = true;
    boolean finished = false;

    /**
     * volatile because the dismiss listener clears it on the main thread while the worker loop
     * reads it; that cleared value is what ends the loop.
     */
    volatile SearchRequestThread requestThread;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs this object. Only message 100 is handled, and its obj must be a SelectionState.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                SelectionState ss = (SelectionState) msg.obj;
                showSearchResults(ss.items);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The single shared window; it keeps the context and anchor of the most recent getInstance
     * call.
     */
    static StockSearchWindow instance = null;

    private StockSearchWindow(QlMobileApp app, Context context, Handler mainHandler, View anchorView) {
        this.app = app;
        this.context = context;
        this.anchorView = anchorView;
        init();
    }

    /**
     * On reuse, the existing object is re-initialised with the new app, context and anchor rather
     * than replaced, so a running request thread keeps working through this same object.
     */
    public static StockSearchWindow getInstance(QlMobileApp app, Context context, Handler mainHandler, View anchorView) {
        if(instance == null) {
            instance = new StockSearchWindow(app, context, mainHandler, anchorView);
        } else {
            instance.reset(app, context, mainHandler, anchorView);
        }
        return instance;
    }

    private void showSearchResults(List<StockInfo> items) {
        // A null or empty reply leaves the previously shown matches unchanged.
        if (items == null || items.size() <= 0)
            return;

        // resultData is the list the adapter was built on, so it is refilled in place and then
        // notified; assigning a new list would not reach the adapter.
        resultData.clear();

        for (StockInfo si : items) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("code", si.code);
            item.put("name", si.name);
            resultData.add(item);
        }
        resultAdapter.notifyDataSetChanged();
    }

    private void reset(QlMobileApp app, Context context, Handler mainHandler, View anchorView) {
        this.app = app;
        this.context = context;
        this.anchorView = anchorView;
        init();
    }

    public void show() {
        // Placed at the top of the window that holds anchorView, with no offset.
        popupWindow.showAtLocation(anchorView, Gravity.TOP, 0, 0);
    }

    public void dismiss() {
        if(popupWindow != null) popupWindow.dismiss();
    }

    public void init() {
        // Registers this object's handler on the shared network object again on every init, so
        // replies are delivered to this handler.
        app.mHqNet.setHandler(handler);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.ql_activity_pop_search,
                null);
        // Fills the parent in both directions and is focusable, so it takes key and touch input
        // while shown.
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, true);
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(
                R.drawable.bg_popwindow));
        // Dropping the thread reference lets the next init start a fresh thread. The old thread
        // ends its loop, because it is no longer the current request thread.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                requestThread = null;
            }
        });

        resultList = (ListView) contentView.findViewById(R.id.searchlist);
        resultData = new ArrayList<Map<String, String>>();
        resultAdapter = new SimpleAdapter(context, resultData,
                R.layout.ql_item_search_list_item, new String[] { "code",
                "name" }, new int[] { R.id.code, R.id.name });
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                onResultClicked(position);
            }
        });

        initKeyboard();

        searchEdit = (EditText) contentView.findViewById(R.id.search_edit);
        // TYPE_NULL keeps the system keyboard from opening; text comes only from the buttons wired
        // in initKeyboard.
        searchEdit.setInputType(InputType.TYPE_NULL);
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the field brings back the custom keyboard if it was hidden.
                if(keyboardView.getVisibility() == View.GONE) keyboardView.setVisibility(View.VISIBLE);

                // Index 2 of getCompoundDrawables is the right-hand drawable, which serves here as
                // a clear button.
                Drawable drawable = searchEdit.getCompoundDrawables()[2];
                //如果右边没有图片，不再处理
                if (drawable == null)
                    return false;
                if (event.getAction() != MotionEvent.ACTION_UP)
                    return false;
                // The clear zone starts where the right drawable begins; e.g. width 600, right
                // padding 20 and a 40-pixel drawable give 540, so an up event at x = 560 clears
                // the text.
                int start = searchEdit.getWidth() - searchEdit.getPaddingRight()
                        - drawable.getIntrinsicWidth();
                //判断是否点在控件右边去
                if (event.getX() > start) {
                    searchEdit.setText("");
                    // The buffer is reset as well; otherwise the next key press would bring back
                    // the old text.
                    inputBuffer = new StringBuffer();
                }
                // Returning false lets the EditText still handle the touch itself.
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String key = s.toString();
                Logger.info("SearchWnd", "key = " + key);

                // Keeps the cursor at the end, since the keyboard buttons replace the whole text
                // through setText.
                searchEdit.setSelection(key.length());

                // 延时请求
                markPendingRequest();
            }
        });

        TextView cancel_btn = (TextView) contentView.findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A new thread starts only when none is current. After a reuse without dismissal, the old
        // thread keeps polling and, because it reads searchEdit through this object, follows the
        // rebuilt field.
        if(requestThread == null){
            requestThread = new SearchRequestThread();
            requestThread.start();
        }
    }

    private StringBuffer inputBuffer;
    /**
     * The limit is checked by the key buttons before each append.
     */
    private int maxLength = 8;

    private void initKeyboard() {
        keyboardView = contentView.findViewById(R.id.own_keyboard);

        inputBuffer = new StringBuffer();

        Button[] numBtns = new Button[42];
        numBtns[0] = (Button) contentView.findViewById(R.id.btn_0);
        numBtns[1] = (Button) contentView.findViewById(R.id.btn_1);
        numBtns[2] = (Button) contentView.findViewById(R.id.btn_2);
        numBtns[3] = (Button) contentView.findViewById(R.id.btn_3);
        numBtns[4] = (Button) contentView.findViewById(R.id.btn_4);
        numBtns[5] = (Button) contentView.findViewById(R.id.btn_5);
        numBtns[6] = (Button) contentView.findViewById(R.id.btn_6);
        numBtns[7] = (Button) contentView.findViewById(R.id.btn_7);
        numBtns[8] = (Button) contentView.findViewById(R.id.btn_8);
        numBtns[9] = (Button) contentView.findViewById(R.id.btn_9);
        numBtns[10] = new Button(context);
        numBtns[11] = (Button) contentView.findViewById(R.id.btn_600);
        numBtns[12] = (Button) contentView.findViewById(R.id.btn_601);
        numBtns[13] = (Button) contentView.findViewById(R.id.btn_000);
        numBtns[14] = (Button) contentView.findViewById(R.id.btn_002);
        numBtns[15] = (Button) contentView.findViewById(R.id.btn_300);
        numBtns[16] = (Button) contentView.findViewById(R.id.btn_A);
        numBtns[17] = (Button) contentView.findViewById(R.id.btn_B);
        numBtns[18] = (Button) contentView.findViewById(R.id.btn_C);
        numBtns[19] = (Button) contentView.findViewById(R.id.btn_D);
        numBtns[20] = (Button) contentView.findViewById(R.id.btn_E);
        numBtns[21] = (Button) contentView.findViewById(R.id.btn_F);
        numBtns[22] = (Button) contentView.findViewById(R.id.btn_G);
        numBtns[23] = (Button) contentView.findViewById(R.id.btn_H);
        numBtns[24] = (Button) contentView.findViewById(R.id.btn_I);
        numBtns[25] = (Button) contentView.findViewById(R.id.btn_J);
        numBtns[26] = (Button) contentView.findViewById(R.id.btn_K);
        numBtns[27] = (Button) contentView.findViewById(R.id.btn_L);
        numBtns[28] = (Button) contentView.findViewById(R.id.btn_M);
        numBtns[29] = (Button) contentView.findViewById(R.id.btn_N);
        numBtns[30] = (Button) contentView.findViewById(R.id.btn_O);
        numBtns[31] = (Button) contentView.findViewById(R.id.btn_P);
        numBtns[32] = (Button) contentView.findViewById(R.id.btn_Q);
        numBtns[33] = (Button) contentView.findViewById(R.id.btn_R);
        numBtns[34] = (Button) contentView.findViewById(R.id.btn_S);
        numBtns[35] = (Button) contentView.findViewById(R.id.btn_T);
        numBtns[36] = (Button) contentView.findViewById(R.id.btn_U);
        numBtns[37] = (Button) contentView.findViewById(R.id.btn_V);
        numBtns[38] = (Button) contentView.findViewById(R.id.btn_W);
        numBtns[39] = (Button) contentView.findViewById(R.id.btn_X);
        numBtns[40] = (Button) contentView.findViewById(R.id.btn_Y);
        numBtns[41] = (Button) contentView.findViewById(R.id.btn_Z);

        // Every button gets the same listener, which appends the button's full label. The length
        // is checked before appending, so a multi-character label can carry the buffer past
        // maxLength, e.g. 7 + 3 = 10 characters.
        for(int i = 0; i < numBtns.length; i++) {
            numBtns[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(inputBuffer.length() < maxLength) {
                        inputBuffer.append(((Button) v).getText().toString());
                        // Writing the text fires afterTextChanged, which marks a pending request.
                        searchEdit.setText(inputBuffer.toString());
                    }
                }
            });
        }

        ImageButton delBtn1 = (ImageButton) contentView.findViewById(R.id.btn_del_1);
        ImageButton delBtn2 = (ImageButton) contentView.findViewById(R.id.btn_del_2);

        delBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both delete buttons remove the last buffered character and do nothing on an
                // empty buffer.
                if(inputBuffer.length() > 0) {
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                    searchEdit.setText(inputBuffer.toString());
                }
            }
        });

        delBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(inputBuffer.length() > 0) {
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                    searchEdit.setText(inputBuffer.toString());
                }
            }
        });

        final View numberLayout = contentView.findViewById(R.id.tablelayout_number);
        final View charLayout = contentView.findViewById(R.id.tablelayout_char);

        final Button abcBtn = (Button) contentView.findViewById(R.id.btn_300);
        // btn_300 is also numBtns[15]; this setOnClickListener replaces the appending listener set
        // above. The button therefore only switches to the letter layout, and only while its label
        // starts with ABC.
        abcBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(abcBtn.getText().toString().startsWith("ABC")) {
                    numberLayout.setVisibility(View.GONE);
                    charLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        Button num123Btn = (Button) contentView.findViewById(R.id.btn_turn123);
        num123Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches back from the letter layout to the number pad.
                numberLayout.setVisibility(View.VISIBLE);
                charLayout.setVisibility(View.GONE);
            }
        });
    }

    private void markPendingRequest() {
        pendingRequest = true;
    }

    private void sendRequest(String key) {
        Logger.info("SearchWnd", "sendRequest--->key = " + key);
        // Sends the key through app.mHqNet; the handler registered on it in init handles message
        // 100 with the matches.
        QuoteRequests.sendCodeRequest(app.mHqNet, key);
    }

    private void onResultClicked(int position) {
    }
}
