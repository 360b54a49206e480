/*
 * Screen listing languages. Picking one tells the application to switch to it, then starts the
 * launcher in a fresh task and ends the current process. Each child of the language list is tagged
 * with its position, and that position picks the language: 0 is simplified Chinese, 1 English, 2
 * traditional Chinese and 3 Thai.
 */
package com.elnolin.serveddesk.ui.queue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.LinearLayout;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ui.LauncherActivity;
import com.elnolin.serveddesk.ui.BaseActivity;
import com.elnolin.serveddesk.utils.SPUtils;

public class LanguageSwitchActivity extends BaseActivity {


    public static final String TAG="LanguageSwitchActivity";
    private LinearLayout llLanguage;
    private LinearLayout llBack;
    /**
     * Keys passed to switchLanguage; the simplified Chinese key is also the default when the
     * stored language is read.
     */
    private static final String LANGUAGE_SIMPLIFIED_CHINESE="LANGUAGE_SIMPLIFIED_CHINESE";
    private static final String LANGUAGE_ENGLISH="LANGUAGE_ENGLISH";
    private static final String LANGUAGE_TRADITIONAL_CHINESE="LANGUAGE_TRADITIONAL_CHINESE";
    private static final String LANGUAGE_THAILAND="LANGUAGE_THAILAND";

    /**
     * Stored language read on create, falling back to simplified Chinese when none is saved.
     */
    private String oldLanguage;
    /**
     * Set to the chosen key just before the restart.
     */
    private String newLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_switch);
        initView();
        initEvent();
        oldLanguage = (String) SPUtils.get(this,"language",LANGUAGE_SIMPLIFIED_CHINESE);
    }

    private void initView() {
        llLanguage = (LinearLayout) findViewById(R.id.ll_language);
        llBack = (LinearLayout) findViewById(R.id.language_back);
    }

    private void initEvent() {
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        // Child order in the layout decides the language, so reordering the children changes the
        // mapping.
        for (int i = 0; i < llLanguage.getChildCount(); i++) {
            llLanguage.getChildAt(i).setTag(i);

            llLanguage.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Positions past 3 match no case, yet the restart below still runs.
                    switch ((Integer)v.getTag()){
                        case 0:
                            ServedApplication.getInstance().switchLanguage(LANGUAGE_SIMPLIFIED_CHINESE);
                            newLanguage=LANGUAGE_SIMPLIFIED_CHINESE;
                            break;
                        case 1:
                            ServedApplication.getInstance().switchLanguage(LANGUAGE_ENGLISH);
                            newLanguage=LANGUAGE_ENGLISH;
                            break;
                        case 2:
                            ServedApplication.getInstance().switchLanguage(LANGUAGE_TRADITIONAL_CHINESE);
                            newLanguage=LANGUAGE_TRADITIONAL_CHINESE;
                            break;
                        case 3:
                            ServedApplication.getInstance().switchLanguage(LANGUAGE_THAILAND);
                            newLanguage=LANGUAGE_THAILAND;
                            break;
                    }
                    Intent i = new Intent(LanguageSwitchActivity.this, LauncherActivity.class);
                    // Clearing the task removes the current activity stack, so the launcher
                    // becomes the only activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); //Restart the application
                    startActivity(i);
                    //杀死该应用进程
                    Process.killProcess(Process.myPid());
                    // Follows the process kill as a second way to stop the current process after
                    // the launcher has been requested.
                    System.exit(0);
                }
            });
        }
    }
}
