/*
 * Shows one fixed message saying that number calling is not enabled for this store.
 */
package com.elnolin.serveddesk.ui.served;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.elnolin.serveddesk.R;

/**
 * 说明界面：当前店铺未开通叫号功能。ServedUpdateActivity在叫号标志不为1时打开本界面，并已退出登录。
 */
public class PromptActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prompt);
        TextView prompt = (TextView) findViewById(R.id.tv_prompt);
        // The message comes only from the string resource; the screen reads nothing from the
        // intent.
        prompt.setText(R.string.calling_not_enabled);
    }
}
