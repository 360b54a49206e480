/*
 * Turns an InstanceDanMuVo into a right-to-left scrolling danmaku. It writes a random background
 * colour onto the item, builds the displayed text as spans and sets how long the item stays on
 * screen. Recommended items (level above 0) get a nickname line, a random prefix, the enlarged
 * item name and a random suffix, and stay 20 s. Other items show plain text for 15 s or 10 s,
 * depending on weight. A spiciness count appends that many chili icons in both forms. Prefixes,
 * suffixes and nicknames come from string resources read when the creator is built.
 */
package com.elnolin.serveddesk.ui.queue.fragment.barrage;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.config.CommonConstants;
import com.elnolin.serveddesk.model.InstanceDanMuVo;
import com.elnolin.serveddesk.utils.ContextUtils;

import java.util.Random;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.Duration;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;

public class InstanceDanMuCreator {
    private DanmakuContext mDanmakucontext;
    /**
     * getDanMuSuffix and getDanMuPre index with nextInt(3), which gives 0–2. Each array needs at
     * least three entries, and any extra entries are never picked.
     */
    private String[] suffix = {
            ContextUtils.getContext().getString(R.string.danmu_suffix_1),
            ContextUtils.getContext().getString(R.string.danmu_suffix_2),
            ContextUtils.getContext().getString(R.string.danmu_suffix_3)
    };
    private String[] pre = {
            ContextUtils.getContext().getString(R.string.danmu_pre_1),
            ContextUtils.getContext().getString(R.string.danmu_pre_2),
            ContextUtils.getContext().getString(R.string.danmu_pre_3)
    };

    /**
     * getNickName uses nextInt(5), which covers exactly these five entries.
     */
    private String[] nickname = {
            ContextUtils.getContext().getString(R.string.danmu_nickname_1),
            ContextUtils.getContext().getString(R.string.danmu_nickname_2),
            ContextUtils.getContext().getString(R.string.danmu_nickname_3),
            ContextUtils.getContext().getString(R.string.danmu_nickname_4),
            ContextUtils.getContext().getString(R.string.danmu_nickname_5)
    };

    public static InstanceDanMuCreator create(DanmakuContext mDanmakucontext) {
        return new InstanceDanMuCreator(mDanmakucontext);
    }


    public InstanceDanMuCreator(DanmakuContext mDanmakucontext) {
        this.mDanmakucontext = mDanmakucontext;
    }

    public BaseDanmaku createDanmaku(InstanceDanMuVo instanceDanmuVo) {
        if (instanceDanmuVo == null) {
            return null;
        }
        // The context's factory builds the item. A null result is passed back as null, and callers
        // skip it.
        BaseDanmaku danmaku = mDanmakucontext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        if (danmaku == null) {
            return null;
        }
        String content = instanceDanmuVo.getItemName();
        int level = instanceDanmuVo.getRecommendLevel();
        int acridLevel = instanceDanmuVo.getAcridLevel();
        float weight = instanceDanmuVo.getItemWeight();
        // The colour is written back into the vo. A replayed item therefore gets a new random
        // colour each time it is rebuilt.
        instanceDanmuVo.setBgColorRes(getBgRes());
        danmaku.priority = 1;
        // The vo rides along as the tag; CallBarrageView logs it when it adds the item.
        danmaku.tag = instanceDanmuVo;
        danmaku.isLive = false;
        if (level > 0) {
            // A null nickname gets a random placeholder, but an empty one is used as it is.
            danmaku.text = createDanMuContent(acridLevel, instanceDanmuVo.getNickName() == null ? getNickName() : instanceDanmuVo.getNickName(), content);
            danmaku.setDuration(new Duration(20000));
        } else {
            if (!TextUtils.isEmpty(instanceDanmuVo.getNickName())) {
                // Shows the nickname, then the order string, then the name. When the nickname is
                // null or empty, only the name is shown.
                danmaku.text = createDanMuContent(acridLevel, new StringBuilder(instanceDanmuVo.getNickName()).append(ContextUtils.getContext().getString(R.string.order)).append(content).toString());
            } else {
                danmaku.text = createDanMuContent(acridLevel, content);
            }
            // Weight above 0.5 gives 15 s, otherwise 10 s; for example, exactly 0.5 gives 10 s.
            if (weight > 0.5) {
                danmaku.setDuration(new Duration(15000));
            } else {
                danmaku.setDuration(new Duration(10000));
            }
        }
        return danmaku;
    }

    private int getBgRes() {
        // Picks uniformly from CommonConstants.DANMU_BG_COLORS. An empty array would make nextInt
        // throw.
        int position = new Random().nextInt(CommonConstants.DANMU_BG_COLORS.length);
        return CommonConstants.DANMU_BG_COLORS[position];
    }

    private SpannableStringBuilder createDanMuContent(int acridLevel, String nickname, String dishName) {
        String content = String.format("%s:\n%s", nickname, getDanMuPre());
        // The name's start is recorded before the name is appended. Example: nickname "Ann" and a
        // 2-char prefix give "Ann:\n" plus the prefix, which is 7 chars, so a 4-char name is
        // enlarged over 7–11.
        int contentLen = content.length();
        int nameLen = dishName.length();
        content += dishName + getDanMuSuffix();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(content);
        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.2f);// 设置字体大小倍数
        spannableStringBuilder.setSpan(relativeSizeSpan, contentLen, contentLen + nameLen, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The icons start right after the name and suffix, at content.length(). For example, level
        // 2 on a 20-char text covers positions 20 and 21.
        if (acridLevel > 0) {
            for (int i = 0; i < acridLevel; i++) {
                spannableStringBuilder.append("L");
            }
            // each placeholder "L" is replaced by a chili icon
            int position = content.length();
            for (int i = 0; i < acridLevel; i++) {
                ImageSpan imageSpan = new ImageSpan(ContextUtils.getContext(), R.drawable.ic_lajiao, ImageSpan.ALIGN_BASELINE);
                spannableStringBuilder.setSpan(imageSpan, position, position + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                position++;
            }
        }
        return spannableStringBuilder;
    }

    private SpannableStringBuilder createDanMuContent(int acridLevel, String content) {
        // Builds image spans only when there are chili icons to place; otherwise the text is
        // wrapped as it is.
        if (acridLevel > 0) {
            return createSpannable(content, acridLevel);
        }
        return new SpannableStringBuilder(content);
    }


    private SpannableStringBuilder createSpannable(String content, int acridLevel) {
        StringBuilder stringBuilder = new StringBuilder(content);
        for (int i = 0; i < acridLevel; i++) {
            stringBuilder.append("L");
        }
        String result = stringBuilder.toString();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(result);

        // Each appended placeholder gets one icon, starting at the original text's length.
        int position = content.length();
        for (int i = 0; i < acridLevel; i++) {
            ImageSpan imageSpan = new ImageSpan(ContextUtils.getContext(), R.drawable.ic_lajiao, ImageSpan.ALIGN_BASELINE);
            spannableStringBuilder.setSpan(imageSpan, position, position + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            position++;
        }
        return spannableStringBuilder;
    }


    private String getDanMuSuffix() {
        Random rand = new Random();
        int position = rand.nextInt(3);
        return suffix[position];
    }

    private String getDanMuPre() {
        Random rand = new Random();
        int position = rand.nextInt(3);
        return pre[position];
    }

    private String getNickName() {
        Random rand = new Random();
        int position = rand.nextInt(5);
        return nickname[position];
    }
}
