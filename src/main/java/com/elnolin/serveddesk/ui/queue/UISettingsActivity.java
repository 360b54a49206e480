/*
 * Lets the user edit the queue caller's call view template and see the result before saving it.
 * The activity loads the stored CallViewTemplateSetting and adds a settings fragment. Choices come
 * back through the IUiSettingsConfig callbacks: each one records the value in a field and rebuilds
 * the fragments in the fragment_right_left and fragment_right_right containers, with the current
 * colour and background values as arguments. Two checkboxes edit the video flags directly. Nothing
 * is stored until the save dialog is confirmed; then the setting is written, the platform gets the
 * video flags, view changes are posted, and QueueCallerActivity is started again.
 */
package com.elnolin.serveddesk.ui.queue;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.config.Platform;
import com.elnolin.serveddesk.event.TemplateSettingChangedEvent;
import com.elnolin.serveddesk.model.setting.CallViewTemplateSetting;
import com.elnolin.serveddesk.ui.BaseActivity;
import com.elnolin.serveddesk.ui.queue.fragment.set.IUiSettingsConfig;
import com.elnolin.serveddesk.ui.queue.fragment.set.LeftFragmentBarrage;
import com.elnolin.serveddesk.ui.queue.fragment.set.LeftFragmentDefault;
import com.elnolin.serveddesk.ui.queue.fragment.set.LeftFragmentInstance;
import com.elnolin.serveddesk.ui.queue.fragment.set.LeftFragmentQrCode;
import com.elnolin.serveddesk.ui.queue.fragment.set.RightFragmentDefault;
import com.elnolin.serveddesk.ui.queue.fragment.set.RightFragmentThree;
import com.elnolin.serveddesk.ui.queue.fragment.set.RightFragmentTwo;
import com.elnolin.serveddesk.ui.queue.fragment.set.UiSettingLeftFragment;
import com.elnolin.serveddesk.widget.MessageBox;

import org.greenrobot.eventbus.EventBus;

public class UISettingsActivity extends BaseActivity implements IUiSettingsConfig {

    private FrameLayout mFlUiSetting;
    /**
     * Both boxes are built anew on each back or save press and shown over mFlUiSetting; the fields
     * only keep the latest box for the show and hide calls.
     */
    private MessageBox mDiscardBox;
    private MessageBox mSaveBox;
    private LinearLayout setBack;
    private LinearLayout setBg;
    private Button setComfirm;
    private ImageView setIcon;
    private ImageView exitIcon;
    private TextView time1;
    /**
     * Working template values. They start at 0 until an IUiSettingsConfig callback sets them, and
     * they are written out only when the save dialog is confirmed.
     */
    private int callLeftViewType = 0;
    private int callRightViewType = 0;
    private int callColorType = 0;
    private int systemColorType = 0;
    private int callBgType = 0;
    /**
     * Has no initializer, so it also starts at 0. A change is acted on only at save time, through
     * destroyActivity.
     */
    private int systemDirection;
    /**
     * 1 when the full-screen box is ticked, 0 otherwise; loaded from the stored setting in
     * setFullScreenSwitch.
     */
    private int mPlayVideoFullScreen;
    /**
     * True when the voice-only box is ticked. It is stored inverted as isPlayCallVoice, where 0
     * means voice only.
     */
    private boolean mPlayVideoVoiceOnly;

    private CallViewTemplateSetting callViewTemplateSetting;
    /**
     * Background drawables indexed by callBgType; rebuilt on every setBgIcon call.
     */
    private int[] bgImgView;
    /**
     * Support fragment manager used by every transaction in this activity.
     */
    private FragmentManager manager;

    /**
     * Held so the save handler can push the video flags to the platform as well as to the stored
     * setting.
     */
    private Platform mPlatform;
    private CheckBox mCheckBoxFullScreen;
    private CheckBox mCheckBoxPlayVideoVoiceOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_ui_settings);
        mPlatform = ServedApplication.getInstance().getPlatform();
        // Must be loaded before initView, because the checkbox setup there reads it. Swapping the
        // order would dereference a null setting.
        callViewTemplateSetting = AppSetting.CallViewTemplate.getCallViewTemplateSetting(this);
        manager = getSupportFragmentManager();

        initView();
        initLeftFragment();


    }

    private void initLeftFragment() {
        FragmentTransaction transaction = manager.beginTransaction();
        // Uses add rather than replace and runs once from onCreate, putting the settings fragment
        // into left_fragment.
        transaction.add(R.id.left_fragment, new UiSettingLeftFragment());
        transaction.commit();
    }

    private void initView() {

        mFlUiSetting = (FrameLayout) findViewById(R.id.fl_ui_setting);
        setBack = (LinearLayout) findViewById(R.id.setting_back);
        setBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Leave at once only when the six template fields and the two checkboxes match
               // the stored setting. Otherwise ask before discarding.
               if (callViewTemplateSetting.getCallBgType() == callBgType
                    && callViewTemplateSetting.getPlayVideoFullScreen() == mPlayVideoFullScreen
                    && (callViewTemplateSetting.getIsPlayCallVoice() == 0) == mPlayVideoVoiceOnly
                    && callViewTemplateSetting.getSystemColorType() == systemColorType
                    && callViewTemplateSetting.getCallRightViewType() == callRightViewType
                    && callViewTemplateSetting.getCallLeftViewType() == callLeftViewType
                    && callViewTemplateSetting.getCallColorType() == callColorType
                    && callViewTemplateSetting.getSystemDirection() == systemDirection) {
                    finish();
                } else {
                    // Prompts about unsaved changes. Cancel only hides the box; confirm leaves
                    // without writing anything.
                    mDiscardBox = new MessageBox(LayoutInflater.from(UISettingsActivity.this), mFlUiSetting, ServedApplication.getInstance()).init(getString(R.string.alert), getString(R.string.save_change)).setCancelButtonEvent(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            mDiscardBox.hide();

                        }
                    }).setConfirmButtonEvent(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Starts the caller screen and finishes this one. The working values
                            // are dropped because nothing was stored.
                            Intent intent = new Intent();
                            intent.setClass(UISettingsActivity.this, QueueCallerActivity.class);
                            startActivity(intent);
                            finish();
                            mDiscardBox.hide();
                        }
                    });

                    showDiscardDialog();
                }


            }
        });
        setBg = (LinearLayout) findViewById(R.id.settings_bg);
        setComfirm = (Button) findViewById(R.id.set_comfirm);
        setIcon = (ImageView) findViewById(R.id.set_settings);
        exitIcon = (ImageView) findViewById(R.id.set_exit);
        time1 = (TextView) findViewById(R.id.time1);
        mCheckBoxFullScreen = (CheckBox) findViewById(R.id.rbt_play_banner_fullscreen);
        mCheckBoxPlayVideoVoiceOnly = (CheckBox) findViewById(R.id.cb_play_video_voice_only);
        // Both checkbox setups run after findViewById, since they set the boxes' state and attach
        // listeners to them.
        setFullScreenSwitch();
        setPlayVideoVoiceOnly();

        setComfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a confirm handler is set. The values are committed inside it, not when the
                // save button itself is pressed.
                mSaveBox = new MessageBox(LayoutInflater.from(UISettingsActivity.this), mFlUiSetting, ServedApplication.getInstance())
                        .init(getString(R.string.alert), getString(R.string.save_set))
                        .setConfirmButtonEvent(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                TemplateSettingChangedEvent templateSettingChangedEvent = new TemplateSettingChangedEvent();
                                // Read before any setter on the held setting runs. It is compared
                                // below with the working values to decide which notifications to
                                // send.
                                CallViewTemplateSetting oldCallViewTemplateSetting = AppSetting.CallViewTemplate.getCallViewTemplateSetting(UISettingsActivity.this);
                                callViewTemplateSetting.setCallColorType(callColorType);
                                callViewTemplateSetting.setCallLeftViewType(callLeftViewType);
                                callViewTemplateSetting.setCallRightViewType(callRightViewType);
                                callViewTemplateSetting.setSystemColorType(systemColorType);
                                callViewTemplateSetting.setCallBgType(callBgType);
                                callViewTemplateSetting.setSystemDirection(systemDirection);
                                callViewTemplateSetting.setPlayVideoFullScreen(mPlayVideoFullScreen);
                                // Inverts the voice-only flag: ticked gives 0 and unticked gives
                                // 1, matching the comparison in the back handler.
                                callViewTemplateSetting.setIsPlayCallVoice(mPlayVideoVoiceOnly ? 0 : 1);
                                Log.i("TAG", "onClick: callColorType:" + callColorType
                                        + "callLeftViewType:" + callLeftViewType
                                        + "callRightViewType:" + callRightViewType
                                        + "systemColorType:" + systemColorType
                                        + "callBgType:" + callBgType
                                );
                                // Persists the whole setting, then copies the two video flags to
                                // the platform object too.
                                AppSetting.CallViewTemplate.add(UISettingsActivity.this, callViewTemplateSetting);
                                mPlatform.setPlayVideoFullScreen(mPlayVideoFullScreen);
                                mPlatform.setIsPlayCallVoice(mPlayVideoVoiceOnly ? 0 : 1);
                                // Posted only when the left or right view type differs from the
                                // old setting, with one flag per side. For example, left going
                                // from 0 to 2 with the right unchanged posts leftViewChanged true
                                // and rightViewChanged false.
                                if (oldCallViewTemplateSetting.getCallLeftViewType() != callLeftViewType
                                        || oldCallViewTemplateSetting.getCallRightViewType() != callRightViewType) {
                                    templateSettingChangedEvent.setLeftViewChanged(oldCallViewTemplateSetting.getCallLeftViewType() != callLeftViewType);
                                    templateSettingChangedEvent.setRightViewChanged(oldCallViewTemplateSetting.getCallRightViewType() != callRightViewType);
                                    EventBus.getDefault().post(templateSettingChangedEvent);
                                }
                                // Direction has no event flag. When it differs, destroyActivity is
                                // called for QueueCallerActivity before the start below.
                                if (oldCallViewTemplateSetting.getSystemDirection() != systemDirection) {
                                    ServedApplication.getInstance().destroyActivity("QueueCallerActivity");
                                }
                                // The caller screen is restarted in both the save path and the
                                // discard path, so this activity is never just closed after a
                                // change.
                                ServedApplication.getInstance().removeActivity("QueueSettingActivity");
                                Intent intent = new Intent();
                                intent.setClass(UISettingsActivity.this, QueueCallerActivity.class);
                                startActivity(intent);
                                finish();

                                mSaveBox.hide();
                            }
                        });
                showSaveDialog();
            }
        });

    }

    private void setBgIcon() {
        bgImgView = new int[]{
                R.drawable.set_bg1,
                R.drawable.set_bg2,
                R.drawable.set_bg3,
                R.drawable.set_bg4,
                R.drawable.set_bg5,
                R.drawable.set_bg6};


        // Sets the drawable whose index equals callBgType; for example, 2 gives set_bg3. A value
        // outside 0 to 5 matches no index, so the background stays as it was.
        for (int i = 0; i < bgImgView.length; i++) {

            if (callBgType == i) {
                setBg.setBackgroundResource(bgImgView[i]);
            }
        }

    }


    private void setFullScreenSwitch() {

        // The box is ticked only for the stored value 1. setChecked runs before the listener is
        // attached, so this initial state does not pass through the listener.
        mPlayVideoFullScreen = callViewTemplateSetting.getPlayVideoFullScreen();
        mCheckBoxFullScreen.setChecked(mPlayVideoFullScreen == 1);
        mCheckBoxFullScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPlayVideoFullScreen = isChecked ? 1 : 0;
            }
        });
    }


    private void setPlayVideoVoiceOnly() {
        // Stored 0 means voice only, so the box is ticked for 0 and unticked for any other value.
        // As above, the listener is attached after setChecked.
        mPlayVideoVoiceOnly = callViewTemplateSetting.getIsPlayCallVoice() == 0;
        mCheckBoxPlayVideoVoiceOnly.setChecked(mPlayVideoVoiceOnly);
        mCheckBoxPlayVideoVoiceOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPlayVideoVoiceOnly = isChecked;
            }
        });
    }

    private void showDiscardDialog() {
        // Calls show only when a box exists and is not already visible.
        if (mDiscardBox != null && !discardBoxShowing()) {
            mDiscardBox.show();
        }
    }

    private boolean discardBoxShowing() {
        return mDiscardBox != null && mDiscardBox.isShow();
    }

    private void showSaveDialog() {
        if (mSaveBox != null && !saveBoxShowing()) {
            mSaveBox.show();
        }
    }

    private boolean saveBoxShowing() {
        return mSaveBox != null && mSaveBox.isShow();
    }

    @Override
    public void setLeftViewType(int leftViewType) {
        callLeftViewType = leftViewType;
        FragmentTransaction transaction = manager.beginTransaction();
        // Left fragments get the system colour and background type; callColorType goes only to the
        // right side.
        Bundle bundle = new Bundle();
        bundle.putInt("systemColorType", systemColorType);
        bundle.putInt("callBgType", callBgType);

        // Types 0 to 3 each map to one fragment. Any other value commits an empty transaction, so
        // the current fragment stays, but callLeftViewType still takes the new value.
        switch (leftViewType) {

            case 0:
                LeftFragmentDefault leftFragmentDefault = new LeftFragmentDefault();
                leftFragmentDefault.setArguments(bundle);
                transaction.replace(R.id.fragment_right_left, leftFragmentDefault);
                break;
            case 1:
                LeftFragmentBarrage leftFragmentBarrage = new LeftFragmentBarrage();
                leftFragmentBarrage.setArguments(bundle);
                transaction.replace(R.id.fragment_right_left, leftFragmentBarrage);
                break;
            case 2:
                LeftFragmentInstance leftFragmentInstance = new LeftFragmentInstance();
                leftFragmentInstance.setArguments(bundle);
                transaction.replace(R.id.fragment_right_left, leftFragmentInstance);
                break;
            case 3:
                LeftFragmentQrCode leftFragmentQrCode = new LeftFragmentQrCode();
                leftFragmentQrCode.setArguments(bundle);
                transaction.replace(R.id.fragment_right_left, leftFragmentQrCode);
                break;
        }
        transaction.commit();
    }

    @Override
    public void setCallBgType(int bgType) {
        callBgType = bgType;
        // Redraws the background, then rebuilds the left fragment so it receives the new
        // callBgType in its arguments.
        setBgIcon();
        setLeftViewType(callLeftViewType);
        // Background 5 uses the light settings and exit icons; every other value uses the warn and
        // dark icons.
        if (bgType == 5) {
            setIcon.setImageResource(R.drawable.ic_setting_light);
            exitIcon.setImageResource(R.drawable.ic_set_exit_light);
        } else {
            setIcon.setImageResource(R.drawable.ic_setting_warn);
            exitIcon.setImageResource(R.drawable.ic_set_exit_dark);
        }

    }

    @Override
    public void setCallColorType(int colorView) {
        // Rebuilds only the right fragment, the one that receives callColorType in its arguments.
        callColorType = colorView;
        setCallRightViewType(callRightViewType);
    }

    @Override
    public void setSystemColorType(int sysColorType) {
        systemColorType = sysColorType;
        // 0 gives white clock text and 1 black; other values leave the colour unchanged. Both
        // fragments are then rebuilt, because both take systemColorType.
        switch (systemColorType) {
            case 0:
                time1.setTextColor(Color.WHITE);
                break;
            case 1:
                time1.setTextColor(Color.BLACK);
                break;
        }
        setCallRightViewType(callRightViewType);
        setLeftViewType(callLeftViewType);

    }

    @Override
    public void setSystemDirection(int sysDirection) {

            // Only recorded here. It takes effect when saving, if it differs from the stored
            // direction.
            systemDirection = sysDirection;

    }

    @Override
    public void setCallRightViewType(int rightViewType) {
        callRightViewType = rightViewType;
        FragmentTransaction transaction = manager.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putInt("systemColorType", systemColorType);
        bundle.putInt("callColorType", callColorType);
        bundle.putInt("callBgType", callBgType);

        // Types 0 to 2 map to the three right fragments. Other values commit an empty transaction
        // while callRightViewType keeps the new value.
        switch (rightViewType) {
            case 0:
                RightFragmentDefault rightFragmentDefault = new RightFragmentDefault();
                rightFragmentDefault.setArguments(bundle);
                transaction.replace(R.id.fragment_right_right, rightFragmentDefault);
                break;
            case 1:
                RightFragmentTwo rightFragmentTwo = new RightFragmentTwo();
                rightFragmentTwo.setArguments(bundle);
                transaction.replace(R.id.fragment_right_right, rightFragmentTwo);
                break;
            case 2:
                RightFragmentThree rightFragmentThree = new RightFragmentThree();
                rightFragmentThree.setArguments(bundle);
                transaction.replace(R.id.fragment_right_right, rightFragmentThree);

                break;

        }
        transaction.commit();
    }


}
