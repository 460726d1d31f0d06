package com.sellalia.options.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lz.zs.R;

/**
 * 风险提示: shows the "message" extra (risk-degree and breach warnings) as a dialog until the user
 * confirms it.
 */
public class DialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ql_activity_dialog);
        // A touch outside does not close the dialog, so the warning must be dismissed with the OK
        // button. A missing "message" extra shows empty text.
        setFinishOnTouchOutside(false);
        ((TextView) findViewById(R.id.tv_message)).setText(getIntent().getStringExtra("message"));
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
