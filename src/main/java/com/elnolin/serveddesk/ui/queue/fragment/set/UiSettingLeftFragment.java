/*
 * Builds the left settings panel for the queue-calling screen: three groups of tiles and three
 * radio groups. Each control is initialised from the saved CallViewTemplateSetting and reports the
 * user's choice to the hosting activity through IUiSettingsConfig. onCreate casts the activity to
 * that interface, so the host must implement it. onCreateView loads the saved template, which
 * every setter called from onViewCreated reads. Each tile group tags its children with their
 * index, resets all of them on a click, then highlights the clicked one and sends its index to
 * settingsConfig.
 */
package com.elnolin.serveddesk.ui.queue.fragment.set;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.model.setting.CallViewTemplateSetting;
import com.elnolin.serveddesk.utils.ContextUtils;
import com.elnolin.serveddesk.widget.TwoEdgeView;
import com.elnolin.serveddesk.widget.ZoomView;

/**
 * @see: 叫号界面设置页面-左
 */

public class UiSettingLeftFragment extends Fragment {
    /**
     * Only mode-tile clicks write this, always with the clicked tile's tag, just before forwarding
     * it; the start-up selection is sent directly and does not touch this field.
     */
    private int callLeftViewType = 0;//叫号屏左侧视图样式
    private int callBgType = 0;//叫号屏背景样式
    /**
     * The hosting activity; every choice made in this panel is reported through it.
     */
    IUiSettingsConfig settingsConfig;
    /**
     * Kept as a field so each click listener can reset all four tiles.
     */
    private ZoomView[] imgMode;
    /**
     * Loaded in onCreateView and only read afterwards; supplies the initial selection of every
     * control.
     */
    private CallViewTemplateSetting callViewTemplateSetting;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the hosting activity does not implement IUiSettingsConfig.
        settingsConfig = (IUiSettingsConfig) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_ui_setting_left_fragment, container, false);
        // Read here rather than in onCreate, so each new view starts from the template saved at
        // that moment.
        callViewTemplateSetting = AppSetting.CallViewTemplate.getCallViewTemplateSetting(ContextUtils.getContext());
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each setter finds its own container by id, needs the template loaded above, and calls a
        // different settingsConfig setter.
        setMode(view);
        setSetBg(view);
        setCallingTextColor(view);
        setTvColor(view);
        setSystemDirection(view);
        setSetNum(view);
    }

    private void setMode(final View view) {
        // set_mode must hold at least four children, each a ZoomView, or the cast or the calls
        // below fail.
        LinearLayout layoutStyles = (LinearLayout) view.findViewById(R.id.set_mode);
        imgMode = new ZoomView[4];
        for (int i = 0; i < 4; i++) {
            imgMode[i] = (ZoomView) layoutStyles.getChildAt(i);
            // The tag carries the index that the click handler switches on.
            imgMode[i].setTag(i);
            imgMode[i].setSelected(false);
            imgMode[i].setIvZoom(getActivity(), 120, 75);
            imgMode[i].setBackgroundResource(R.drawable.white_edge_nomal_a0);
            imgMode[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets all four tiles first, so only the clicked one ends up highlighted.
                    for(int i=0;i<4;i++){
                        imgMode[i].setSelected(false);
                        imgMode[i].setBackgroundResource(R.drawable.white_edge_nomal_a0);
                        imgMode[i].setIvZoom(getActivity(), 120, 75);
                    }
                    // Every case does the same with the tag value; a tap on the third tile (tag 2)
                    // sets callLeftViewType to 2 and sends 2. Tags are only ever 0 to 3.
                    switch ((int)v.getTag()) {
                        case 0:
                            v.setSelected(true);
                            v.setBackgroundResource(R.drawable.white_edge_passed);
                            imgMode[(int) v.getTag()].setIvZoom(getActivity(), 114, 70);
                            callLeftViewType = 0;
                            settingsConfig.setLeftViewType(callLeftViewType);
                            break;
                        case 1:
                            v.setSelected(true);
                            v.setBackgroundResource(R.drawable.white_edge_passed);
                            imgMode[(int) v.getTag()].setIvZoom(getActivity(), 114, 70);
                            callLeftViewType = 1;
                            settingsConfig.setLeftViewType(callLeftViewType);
                            break;
                        case 2:
                            v.setSelected(true);
                            v.setBackgroundResource(R.drawable.white_edge_passed);
                            imgMode[(int) v.getTag()].setIvZoom(getActivity(), 114, 70);
                            callLeftViewType = 2;
                            settingsConfig.setLeftViewType(callLeftViewType);
                            break;
                        case 3:
                            v.setSelected(true);
                            v.setBackgroundResource(R.drawable.white_edge_passed);
                            imgMode[(int) v.getTag()].setIvZoom(getActivity(), 114, 70);
                            callLeftViewType = 3;
                            settingsConfig.setLeftViewType(callLeftViewType);
                            break;
                    }
                }
            });
        }
        // Restores the saved selection and reports it at once, so the host starts with the saved
        // value; a saved value outside 0 to 3 leaves every tile unselected and reports nothing.
        switch (callViewTemplateSetting.getCallLeftViewType()) {
            case 0:
                imgMode[0].setSelected(true);
                imgMode[0].setBackgroundResource(R.drawable.white_edge_passed);
                imgMode[0].setIvZoom(getActivity(), 114, 70);
                settingsConfig.setLeftViewType(0);
                break;
            case 1:
                imgMode[1].setSelected(true);
                imgMode[1].setBackgroundResource(R.drawable.white_edge_passed);
                imgMode[1].setIvZoom(getActivity(), 114, 70);
                settingsConfig.setLeftViewType(1);
                break;
            case 2:
                imgMode[2].setSelected(true);
                imgMode[2].setBackgroundResource(R.drawable.white_edge_passed);
                imgMode[2].setIvZoom(getActivity(), 114, 70);
                settingsConfig.setLeftViewType(2);
                break;
            case 3:
                imgMode[3].setSelected(true);
                imgMode[3].setBackgroundResource(R.drawable.white_edge_passed);
                imgMode[3].setIvZoom(getActivity(), 114, 70);
                settingsConfig.setLeftViewType(3);
                break;
        }
    }

    /**
     * Its length, six, sets how many children of settings_bg_styles are wired, so that container
     * must hold at least six ZoomViews.
     */
    private int[] bgImgView;

    private void setSetBg(View view) {
        bgImgView = new int[]{R.drawable.set_bg1, R.drawable.set_bg2, R.drawable.set_bg3, R.drawable.set_bg4, R.drawable.set_bg5, R.drawable.set_bg6};
        LinearLayout backStyles = (LinearLayout) view.findViewById(R.id.settings_bg_styles);
        final ZoomView[] icon = new ZoomView[bgImgView.length];
        for (int i = 0; i < bgImgView.length; i++) {
            icon[i] = (ZoomView) backStyles.getChildAt(i);
            icon[i].setSelected(false);
            icon[i].setTag(i);
            icon[i].setIvZoom(getActivity(), 75, 50);
            icon[i].setBackgroundResource(R.drawable.white_edge_nomal_a0);
            // Copy of the index for the listener, which resizes the clicked tile through
            // icon[finalI]; the value sent is read from the tag, which holds the same index.
            final int finalI = i;
            icon[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < bgImgView.length; i++) {
                        icon[i].setSelected(false);
                        icon[i].setBackgroundResource(R.drawable.white_edge_nomal_a0);
                        icon[i].setIvZoom(getActivity(), 75, 50);
                    }
                    // Highlights and resizes the clicked tile, then reports its tag as the
                    // background type.
                    v.setBackgroundResource(R.drawable.white_edge_passed);
                    icon[finalI].setIvZoom(getActivity(), 73, 45);
                    settingsConfig.setCallBgType((int) v.getTag());
                }
            });
        }

        // Highlights the tile whose index equals the saved background type and reports that index;
        // for a saved value outside 0 to 5, no tile is highlighted and nothing is reported.
        for (int i = 0; i < bgImgView.length; i++) {
            if (i == callViewTemplateSetting.getCallBgType()) {
                icon[i].setBackgroundResource(R.drawable.white_edge_passed);
                icon[i].setIvZoom(getActivity(), 73, 45);
                settingsConfig.setCallBgType(i);
            }
        }
    }

    private void setCallingTextColor(View view) {
        final LinearLayout colorStyle = (LinearLayout) view.findViewById(R.id.set_color_style);
        String[][] colors = new String[][]{{"#ff07ad1f", "#ffCC0000"}, {"#ffD5C57E", "#ffD3443E"},
                {"#ffE7A634", "#ffC60008"},{"#ffc5cf65","#ff34861b"}};
        // Sized from the container's child count, so every child of set_color_style must be a
        // TwoEdgeView, and each one becomes a colour choice.
        final TwoEdgeView[] tvView = new TwoEdgeView[colorStyle.getChildCount()];

        for (int i = 0; i < colorStyle.getChildCount(); i++) {
            tvView[i] = (TwoEdgeView) colorStyle.getChildAt(i);
            tvView[i].setTag(i);
            tvView[i].setSelected(false);
            tvView[i].setBackgroundResource(R.drawable.white_edge_nomal_a0);
            tvView[i].setIvZoom(getActivity(), 103, 52);
            tvView[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets every choice, then highlights the clicked one and reports its index
                    // as the call colour type.
                    for (int i = 0; i < colorStyle.getChildCount(); i++) {
                        tvView[i].setSelected(false);
                        tvView[i].setBackgroundResource(R.drawable.white_edge_nomal_a0);
                        tvView[i].setIvZoom(getActivity(), 103, 52);
                    }
                    tvView[(int) v.getTag()].setBackgroundResource(R.drawable.white_edge_passed);
                    tvView[(int) v.getTag()].setIvZoom(getActivity(), 100, 46);
                    tvView[(int) v.getTag()].setSelected(false);
                    settingsConfig.setCallColorType((int) v.getTag());
                }
            });
        }


        // Restores the saved colour choice; a saved index with no matching child leaves all
        // choices plain and reports nothing.
        for (int i = 0; i < colorStyle.getChildCount(); i++) {
            if (callViewTemplateSetting.getCallColorType() == i) {
                tvView[i].setBackgroundResource(R.drawable.white_edge_passed);
                tvView[i].setIvZoom(getActivity(), 100, 46);
                tvView[i].setSelected(false);
                settingsConfig.setCallColorType(i);
            }
        }
    }

    private void setTvColor(View view) {
        final RadioGroup tvColor = (RadioGroup) view.findViewById(R.id.tv_color);
        // The listener is set before check() below, so when check() changes the selection the
        // stored value also reaches settingsConfig. Child 0 maps to 0 and child 1 to 1; any other
        // id, such as -1 after clearCheck, is ignored.
        tvColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (tvColor.getChildAt(0).getId() == checkedId) {
                    settingsConfig.setSystemColorType(0);
                } else if (tvColor.getChildAt(1).getId() == checkedId) {
                    settingsConfig.setSystemColorType(1);
                }
            }
        });

        // A saved value other than 0 or 1 leaves the layout's default check in place.
        switch (callViewTemplateSetting.getSystemColorType()) {
            case 0:
                tvColor.check(tvColor.getChildAt(0).getId());
                break;
            case 1:
                tvColor.check(tvColor.getChildAt(1).getId());
                break;
        }
    }

    private void setSystemDirection(View view) {
        final RadioGroup direction = (RadioGroup) view.findViewById(R.id.tv_direction);
        // Same mapping as setTvColor: the first child gives direction 0 and the second gives 1;
        // other ids are ignored.
        direction.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (direction.getChildAt(0).getId() == checkedId) {
                    settingsConfig.setSystemDirection(0);
                } else if (direction.getChildAt(1).getId() == checkedId) {
                    settingsConfig.setSystemDirection(1);
                }
            }
        });

        // A saved direction other than 0 or 1 leaves the layout's default check and reports
        // nothing.
        switch (callViewTemplateSetting.getSystemDirection()) {
            case 0:
                direction.check(direction.getChildAt(0).getId());
                break;
            case 1:
                direction.check(direction.getChildAt(1).getId());
                break;
        }

    }

    private void setSetNum(View view) {
        final RadioGroup numStyles = (RadioGroup) view.findViewById(R.id.permutation_num);
        // Unlike the other two radio groups, any id that is neither child 0 nor child 1 maps to
        // type 2, including -1 if the group is cleared.
        numStyles.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (numStyles.getChildAt(0).getId() == checkedId) {
                    settingsConfig.setCallRightViewType(0);
                } else if (numStyles.getChildAt(1).getId() == checkedId) {
                    settingsConfig.setCallRightViewType(1);
                } else {
                    settingsConfig.setCallRightViewType(2);
                }
            }
        });

        // Each case also calls setCallRightViewType directly, because check() notifies the
        // listener only when the selection changes; when it does change, the host receives the
        // same value twice. Saved values outside 0 to 2 leave the default check and report
        // nothing.
        switch (callViewTemplateSetting.getCallRightViewType()) {
            case 0:
                numStyles.check(numStyles.getChildAt(0).getId());
                settingsConfig.setCallRightViewType(0);
                break;
            case 1:
                numStyles.check(numStyles.getChildAt(1).getId());
                settingsConfig.setCallRightViewType(1);
                break;
            case 2:
                numStyles.check(numStyles.getChildAt(2).getId());
                settingsConfig.setCallRightViewType(2);
                break;
        }
    }
}
