/*
 * Lets the user edit one k-line settings record that is kept as JSON under the key "k_setingdata",
 * using a mode radio group, a main switch, a term picker and six period switches. initLogic loads
 * the record and restores each control from it: level, mode, the startIndex term label, and the
 * period list for that term. Each handler reloads the record, changes its own fields and writes
 * the whole record back at once, so the stored JSON, not klineSetting, is the source of truth. The
 * term code in startIndex also chooses which of eight list fields the period switches read and
 * write. loadPeriodSwitches and saveSelectedPeriods must map the codes to the same fields.
 */
package com.sellalia.hq.activity;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.IndicatorConfig;
import com.sellalia.common.view.MarketPickerPopup;
import com.sellalia.common.view.SwitchView;
import com.sellalia.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

public class KlingSetingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "KlingSetingActivity";

    private TextView backView;
    private TextView titleView;
    private RadioGroup modeGroup;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private SwitchView klineSwitch;
    private RelativeLayout klineTermLayout;
    private TextView klineTermText;
    private SwitchView switch5;
    private SwitchView switch10;
    private SwitchView switch20;
    private SwitchView switch42;
    private SwitchView switch60;
    private SwitchView switch120;
    /**
     * Holds "0", "1" or "2" for radiobtn_1 to radiobtn_3 and is stored as the record's level.
     */
    public String radioSelection;
    /**
     * Holds "1" when the main switch is open and "0" when it is closed, and is stored as the
     * record's mode.
     */
    public String klineSwitchState;

    /**
     * One flag per period switch, in the order 5, 10, 20, 42, 60, 120. Index i pairs with the
     * string written by saveSelectedPeriods and read by setPeriodSwitches, so reordering one breaks
     * the others.
     */
    public boolean[] periodFlags = {false, false, false, false, false, false};
    /**
     * Term code stored as startIndex; picker positions 0 to 7 map to codes 4, 6, 7, 5, 1, 2, 3,
     * 12.
     */
    public int klineType;
    /**
     * Picker position stored as endIndex; currentTermIndex derives the position from startIndex
     * instead of reading this back.
     */
    public int klineTypeIndex;
    /**
     * After setPeriodSwitches runs, this is the list object taken from a loaded record rather than
     * the list created here.
     */
    public List<String> selectedPeriods = new ArrayList<>();

    /**
     * A new popup is requested on every click of the term row.
     */
    MarketPickerPopup termPopup;

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData(Bundle bundle) {
        // The layout must be set here, before initView, or every findViewById there finds nothing.
        setContentView(R.layout.ql_activity_klineseting);
    }

    @Override
    protected void initView() {
        backView = (TextView) findViewById(R.id.tv_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        modeGroup = (RadioGroup) findViewById(R.id.radiogroup);
        radioButton1 = (RadioButton) findViewById(R.id.radiobtn_1);
        radioButton2 = (RadioButton) findViewById(R.id.radiobtn_2);
        radioButton3 = (RadioButton) findViewById(R.id.radiobtn_3);
        klineSwitch = (SwitchView) findViewById(R.id.switchButton);
        klineTermLayout = (RelativeLayout) findViewById(R.id.re_klineterm);
        klineTermText = (TextView) findViewById(R.id.tv_klineterm);
        switch5 = (SwitchView) findViewById(R.id.switchButton5);
        switch10 = (SwitchView)findViewById(R.id.switchButton10);
        switch20 = (SwitchView) findViewById(R.id.switchButton20);
        switch42 = (SwitchView)findViewById(R.id.switchButton42);
        switch60 = (SwitchView)findViewById(R.id.switchButton60);
        switch120 = (SwitchView) findViewById(R.id.switchButton120);
    }



    @Override
    protected void initLogic() {
        titleView.setText("k线设置");
        // Everything below reads from this one load; the handlers later reload before each write.
        klineSetting = loadSetting();

        radioSelection = klineSetting.level;
        klineSwitchState = klineSetting.mode;
        klineType = klineSetting.startIndex;
        klineTypeIndex = klineSetting.endIndex;

        Log.d("k线信息","k线信息------------------："+klineSetting.toString());

        radioSelection = klineSetting.level;
        // If the listeners are already attached when this runs, checking the button fires
        // ModeCheckListener, which writes the same level back.
        checkModeRadio(radioSelection);
        klineSwitchState = klineSetting.mode;
        // A mode other than "0" or "1" leaves the switch in its layout default.
        setKlineSwitch(klineSwitchState);
        klineType = klineSetting.startIndex;
        // Only the picker label is restored here. The period switches are filled by
        // loadPeriodSwitches for the same code.
        klineTermText.setText(termName(klineType));

        // Reloads the record itself and fills the period switches for the stored startIndex.
        loadPeriodSwitches();


    }

    /**
     * Returns a fresh object on each call, so edits to an earlier result are lost unless they are
     * passed to saveSetting. Gson returns null for a null string, and this screen relies on a
     * record having been saved before it opens.
     */
    private IndicatorConfig loadSetting() {
        String json = SpUtils.getInstance(context).getString("k_setingdata");

        return new Gson().fromJson(json, IndicatorConfig.class);
    }

    /**
     * Serializes the whole record and replaces the stored string, so the last save wins for every
     * field.
     */
    private void saveSetting(IndicatorConfig setting) {

        SpUtils spUtils = SpUtils.getInstance(context);
        spUtils.putString("k_setingdata", new Gson().toJson(setting));
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        klineTermLayout.setOnClickListener(this);
        // One listener serves all seven switches and tells them apart by view id in its callbacks.
        SwitchChangeListener listener = new SwitchChangeListener();
        klineSwitch.setOnStateChangedListener(listener);
        switch5.setOnStateChangedListener(listener);
        switch10.setOnStateChangedListener(listener);
        switch20.setOnStateChangedListener(listener);
        switch42.setOnStateChangedListener(listener);
        switch60.setOnStateChangedListener(listener);
        switch120.setOnStateChangedListener(listener);
        modeGroup.setOnCheckedChangeListener(new ModeCheckListener());

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.re_klineterm:
                // The order of this list fixes picker positions 0 to 7, which setTermIndex and
                // currentTermIndex translate to term codes. Each label must match termName for
                // that code; for example position 1, "15分钟线", becomes code 6, and termName(6)
                // gives "15分钟线".
                List<String> termList = new ArrayList<>();
                termList.add("5分钟线");
                termList.add("15分钟线");
                termList.add("30分钟线");
                termList.add("60分钟线");
                termList.add("日线");
                termList.add("周线");
                termList.add("月线");
                termList.add("年线");
                // The last argument preselects the stored term, so the popup opens on the current
                // choice.
                termPopup =
                        MarketPickerPopup.getInstance(context,
                                termList, new MarketPickerPopup.OnMarketSelectedListener() {
                                    @Override
                                    public void onSelected(String index, int position) {
                                        // The first callback argument is the chosen label, so it
                                        // goes straight into the text view; the position is what
                                        // gets persisted.
                                        klineTermText.setText(index);
                                        setTermIndex(position);
                                    }
                                }, currentTermIndex());
                // Shows or hides the popup, anchored to the term row.
                termPopup.toggle(klineTermLayout);
                break;
        }
    }

    /**
     * Inverse of setTermIndex: it reloads the record and maps its startIndex code back to a picker
     * position. For example, stored code 5 gives position 3, "60分钟线". An unknown code falls
     * through to position 0.
     */
    private int currentTermIndex() {
        klineSetting = loadSetting();
        int type = klineSetting.startIndex;
        int index = 0;
        switch (type) {
            case 4:
                index = 0;
                break;
            case 6:
                index = 1;
                break;
            case 7:
                index = 2;
                break;
            case 5:
                index = 3;
                break;
            case 1:
                index = 4;
                break;
            case 2:
                index = 5;
                break;
            case 3:
                index = 6;
                break;
            case 12:
                index = 7;
                break;
        }
        return index;

    }

    /**
     * Maps a picker position to a term code, with endIndex set to the position itself, then saves
     * both into a freshly loaded record. For example, position 4 gives code 1 and endIndex 4,
     * which termName shows as "日线". A position outside 0 to 7 keeps the previous field values but
     * still saves them.
     */
    private void setTermIndex(int position) {
        switch (position) {
            case 0:
                klineType = 4;
                klineTypeIndex = 0;
                break;
            case 1:
                klineType = 6;
                klineTypeIndex = 1;
                break;
            case 2:
                klineType = 7;
                klineTypeIndex = 2;
                break;
            case 3:
                klineType = 5;
                klineTypeIndex = 3;
                break;
            case 4:
                klineType = 1;
                klineTypeIndex = 4;
                break;
            case 5:
                klineType = 2;
                klineTypeIndex = 5;
                break;
            case 6:
                klineType = 3;
                klineTypeIndex = 6;
                break;
            case 7:
                klineType = 12;
                klineTypeIndex = 7;
                break;
        }
        klineSetting=loadSetting();
        klineSetting.startIndex=klineType;
        klineSetting.endIndex=klineTypeIndex;
        saveSetting(klineSetting);
        // Repaints the period switches from the list stored for the newly saved term.
        loadPeriodSwitches();
    }


    /**
     * The output order is fixed by flag index, not by the order of toggles. For example, flags
     * true, false, true, false, false, true produce "5", "20", "120". The loop and switch are
     * equivalent to checking each of the six flags in turn.
     */
    public void saveSelectedPeriods() {
        // Collects the enabled periods and stores them for the current k-line type
        selectedPeriods.clear();

        for (int flagIndex = 0; flagIndex < periodFlags.length; ++flagIndex) {
            switch (flagIndex) {
                case 0:
                    if (periodFlags[0]) {
                        selectedPeriods.add("5");
                    }
                    break;
                case 1:
                    if (periodFlags[1]) {
                        selectedPeriods.add("10");
                    }
                    break;
                case 2:
                    if (periodFlags[2]) {
                        selectedPeriods.add("20");
                    }
                    break;
                case 3:
                    if (periodFlags[3]) {
                        selectedPeriods.add("42");
                    }
                    break;
                case 4:
                    if (periodFlags[4]) {
                        selectedPeriods.add("60");
                    }
                    break;
                case 5:
                    if (periodFlags[5]) {
                        selectedPeriods.add("120");
                    }
                    break;
            }
        }

        // Reloading here means a level, mode or term saved by another handler is kept when this
        // record is rewritten.
        klineSetting=loadSetting();



        // Same code-to-field mapping as loadPeriodSwitches; for example, code 4 stores into
        // shortPeriods. Any other code leaves every list unchanged, but the record is still
        // rewritten.
        switch (klineSetting.startIndex) {
            case 1:
                // Stores a separate copy, so the saved record does not share selectedPeriods,
                // which the next call clears.
                klineSetting.slowPeriods = copyPeriodList(selectedPeriods);
                break;
            case 2:
                klineSetting.signalPeriods = copyPeriodList(selectedPeriods);
                break;
            case 3:
                klineSetting.volumePeriods = copyPeriodList(selectedPeriods);
                break;
            case 4:
                klineSetting.shortPeriods = copyPeriodList(selectedPeriods);
                break;
            case 5:
                klineSetting.fastPeriods = copyPeriodList(selectedPeriods);
                break;
            case 6:
                klineSetting.midPeriods = copyPeriodList(selectedPeriods);
                break;
            case 7:
                klineSetting.longPeriods = copyPeriodList(selectedPeriods);
                break;
            case 12:
                klineSetting.extraPeriods = copyPeriodList(selectedPeriods);
                break;
            default:
                break;
        }

        saveSetting(klineSetting);


    }

    /**
     * Produces an independent list by a Gson round trip, using slowPeriods only as a carrier field
     * on a throwaway record.
     */
    private List<String> copyPeriodList(List<String> periodList) {
        IndicatorConfig temp = new IndicatorConfig();
        temp.slowPeriods = periodList;
        String json = new Gson().toJson(temp);
        IndicatorConfig back = new Gson().fromJson(json, IndicatorConfig.class);
        return back.slowPeriods;
    }


    /**
     * Picks the period list for the stored term code with the same mapping that
     * saveSelectedPeriods writes. An unknown code leaves the switches as they are.
     */
    public void loadPeriodSwitches() {
        klineSetting = loadSetting();
        switch (klineSetting.startIndex) {
            case 1:
                setPeriodSwitches(klineSetting.slowPeriods);
                break;
            case 2:
                setPeriodSwitches(klineSetting.signalPeriods);
                break;
            case 3:
                setPeriodSwitches(klineSetting.volumePeriods);
                break;
            case 4:
                setPeriodSwitches(klineSetting.shortPeriods);
                break;
            case 5:
                setPeriodSwitches(klineSetting.fastPeriods);
                break;
            case 6:
                setPeriodSwitches(klineSetting.midPeriods);
                break;
            case 7:
                setPeriodSwitches(klineSetting.longPeriods);
                break;
            case 12:
                setPeriodSwitches(klineSetting.extraPeriods);
                break;
            default:
                break;
        }

    }

    /**
     * Resets every switch and flag, then turns on one switch per recognised value. For example,
     * "10" and "60" set flags 1 and 4 and open switch10 and switch60. Values outside the six
     * periods are skipped, and a repeated value just reopens the same switch.
     */
    public void setPeriodSwitches(List<String> periodList) {
        closeAllSwitches();
        // Flags are cleared together with the switches, so a period missing from the new list
        // cannot stay enabled.
        periodFlags[0] = false;
        periodFlags[1] = false;
        periodFlags[2] = false;
        periodFlags[3] = false;
        periodFlags[4] = false;
        periodFlags[5] = false;

        // Keeps a reference to the given list, not a copy. saveSelectedPeriods later clears and
        // refills it.
        selectedPeriods = periodList;
        for (int listIndex = 0; listIndex < periodList.size(); ++listIndex) {
            int value;
            switch (periodList.get(listIndex)) {
                case "5":value = 0;
                    break;
                case "10":value = 1;
                    break;
                case "20":value = 2;
                    break;
                case "42":value = 3;
                    break;
                case "60":value = 4;
                    break;
                case "120":value = 5;
                    break;
                // -1 matches no case below, so an unknown period string changes nothing.
                default:value = -1;
                    break;
            }

            switch (value) {
                case 0:
                    periodFlags[0] = true;
                    // setOpened may trigger the state listener. If it does, that handler re-runs
                    // saveSelectedPeriods for the same flags.
                    switch5.setOpened(true);
                    break;
                case 1:
                    periodFlags[1] = true;
                    switch10.setOpened(true);
                    break;
                case 2:
                    periodFlags[2] = true;
                    switch20.setOpened(true);
                    break;
                case 3:
                    periodFlags[3] = true;
                    switch42.setOpened(true);
                    break;
                case 4:
                    periodFlags[4] = true;
                    switch60.setOpened(true);
                    break;
                case 5:
                    periodFlags[5] = true;
                    switch120.setOpened(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns all six period switches off.
     */
    public void closeAllSwitches() {
        // periodFlags are not touched here; setPeriodSwitches resets them itself.
        switch5.setOpened(false);
        switch10.setOpened(false);
        switch20.setOpened(false);
        switch42.setOpened(false);
        switch60.setOpened(false);
        switch120.setOpened(false);

    }

    /**
     * Scratch reference that every loadSetting call overwrites; it is only current right after a
     * load.
     */
    IndicatorConfig klineSetting;

    /**
     * The main switch branch saves mode, and each period branch updates its flag. Every branch
     * then calls saveSelectedPeriods, so toggling the main switch also rewrites the current term's
     * period list from the flags.
     */
    public class SwitchChangeListener implements SwitchView.SwitchStateListener {
        @Override
        public void onOpened(View v) {
            switch (v.getId()) {
                case R.id.switchButton:
                    // Sets the state explicitly so the view and klineSwitchState agree before the
                    // mode is saved.
                    klineSwitch.setOpened(true);
                    klineSwitchState = "1";
                    klineSetting = loadSetting();
                    klineSetting.mode = klineSwitchState;
                    saveSetting(klineSetting);
                    break;
                case R.id.switchButton5:
                    periodFlags[0] = true;
                    switch5.setOpened(true);
                    break;
                case R.id.switchButton10:
                    periodFlags[1] = true;
                    switch10.setOpened(true);
                    break;
                case R.id.switchButton20:
                    periodFlags[2] = true;
                    switch20.setOpened(true);
                    break;
                case R.id.switchButton42:
                    periodFlags[3] = true;
                    switch42.setOpened(true);
                    break;
                case R.id.switchButton60:
                    periodFlags[4] = true;
                    switch60.setOpened(true);
                    break;
                case R.id.switchButton120:
                    periodFlags[5] = true;
                    switch120.setOpened(true);
                    break;
            }
            // Runs after every branch, including the main switch, and rebuilds the list from all
            // six flags.
            saveSelectedPeriods();
        }

        @Override
        public void onClosed(View v) {
            switch (v.getId()) {
                case R.id.switchButton:
                    klineSwitch.setOpened(false);
                    klineSwitchState = "0";
                    klineSetting = loadSetting();
                    klineSetting.mode = klineSwitchState;
                    saveSetting(klineSetting);
                    break;
                case R.id.switchButton5:
                    periodFlags[0] = false;
                    switch5.setOpened(false);
                    break;
                case R.id.switchButton10:
                    periodFlags[1] = false;
                    switch10.setOpened(false);
                    break;
                case R.id.switchButton20:
                    periodFlags[2] = false;
                    switch20.setOpened(false);
                    break;
                case R.id.switchButton42:
                    periodFlags[3] = false;
                    switch42.setOpened(false);
                    break;
                case R.id.switchButton60:
                    periodFlags[4] = false;
                    switch60.setOpened(false);
                    break;
                case R.id.switchButton120:
                    periodFlags[5] = false;
                    switch120.setOpened(false);
                    break;
            }
            saveSelectedPeriods();
        }
    }


    /**
     * Persists the level as soon as the checked button changes. An id outside the three buttons
     * keeps the previous radioSelection and saves that value again.
     */
    public class ModeCheckListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.radiobtn_1:
                    radioSelection="0";
                    break;
                case R.id.radiobtn_2:
                    radioSelection="1";
                    break;
                case R.id.radiobtn_3:
                    radioSelection="2";
                    break;
            }
            klineSetting=loadSetting();
            klineSetting.level=radioSelection;
            saveSetting(klineSetting);
        }
    }

    /**
     * Inverse of ModeCheckListener; a value other than "0", "1" or "2" leaves the group unchanged.
     */
    public void checkModeRadio(String radioType) {
        switch (radioType) {
            case "0":
                modeGroup.check(R.id.radiobtn_1);
                break;
            case "1":
                modeGroup.check(R.id.radiobtn_2);
                break;
            case "2":
                modeGroup.check(R.id.radiobtn_3);
                break;
        }
    }

    public void setKlineSwitch(String switchType) {
        switch (switchType) {
            case "1":
                klineSwitch.setOpened(true);
                break;
            case "0":
                klineSwitch.setOpened(false);
                break;
        }
    }

    /**
     * Labels a term code with the same text used in the picker list. Unknown codes fall back to
     * "日线", the label for code 1; for example, 12 gives "年线".
     */
    private String termName(int type) {
        String termName = "日线";
        switch (type) {
            case 1:
                termName = "日线";
                break;
            case 2:
                termName = "周线";
                break;
            case 3:
                termName = "月线";
                break;
            case 4:
                termName = "5分钟线";
                break;
            case 5:
                termName = "60分钟线";
                break;
            case 6:
                termName = "15分钟线";
                break;
            case 7:
                termName = "30分钟线";
                break;
            case 12:
                termName = "年线";
                break;
        }
        return termName;
    }

    @Override
    public void processMessage(Message msg) {

    }
}
