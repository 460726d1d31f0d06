/*
 * Switches the app between its default look and a dark skin, and marks the active one with a check
 * icon. The choice is kept as the boolean "skin_style" in app.spUtils, true for the default style,
 * and initView reads it to place the mark. SelectStyle and SelectStyle2 are public View handlers
 * that save the choice and apply it through SkinManager. The dark one first copies the skin file
 * from assets to external storage.
 */
package com.sellalia.main.activity;

import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.feng.skin.manager.loader.SkinManager;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.utils.AssetFileUtils;

import java.io.File;

public class SkinChangActivity extends BaseActivity {

    private ImageView styleIcon1;
    private ImageView styleIcon2;
    private TextView title;

    @Override
    public void processMessage(Message msg) {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_skin_chang);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        title = (TextView) findViewById(R.id.tv_title);
        styleIcon1 = (ImageView) findViewById(R.id.iv_selected);
        styleIcon2 = (ImageView) findViewById(R.id.iv_selected2);
        // Defaults to true, so with nothing saved the first style is marked.
        if (app.spUtils.getBoolean("skin_style", true)) {
            styleIcon1.setVisibility(View.VISIBLE);
            styleIcon2.setVisibility(View.INVISIBLE);
        } else {
            styleIcon1.setVisibility(View.INVISIBLE);
            styleIcon2.setVisibility(View.VISIBLE);

        }
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkinChangActivity.this.finish();
            }
        });
    }

    @Override
    protected void initLogic() {
        title.setText("风格切换");
    }


    public void SelectStyle(View v) {

        styleIcon1.setVisibility(View.VISIBLE);
        styleIcon2.setVisibility(View.INVISIBLE);
        // The saved flag is what initView reads on the next open to mark this style.
        app.spUtils.putBoolean("skin_style", true);
        SkinManager.getInstance().restoreDefaultTheme();
    }

    public void SelectStyle2(View v) {
        styleIcon2.setVisibility(View.VISIBLE);
        styleIcon1.setVisibility(View.INVISIBLE);
        app.spUtils.putBoolean("skin_style", false);
        // The skin is copied from assets to the external storage root as "black.skin" and loaded
        // from there by absolute path.
        String skinoutpath = Environment.getExternalStorageDirectory()+ File.separator + "black.skin";
        AssetFileUtils.copyAssetToFile(context, "black.skin", skinoutpath);
        File file = new File(skinoutpath);
        // The second argument, a load callback, is null, so nothing here reacts to the load's
        // success or failure.
        SkinManager.getInstance().load(file.getAbsolutePath(), null);

    }
}
