/*
 * Builds a popup message panel once and keeps it as an overlay inside a container supplied by the
 * caller, toggled by visibility instead of being rebuilt. A constructor inflates the panel, adds
 * it to the container and finds the title, the message and two buttons; init then fills in the
 * text and installs a default cancel handler that hides the panel; show and hide switch
 * visibility. Most setters return this so calls chain, e.g. new MessageBox(...).init(title,
 * msg).setConfirmButtonEvent(l) followed by show().
 */
package com.elnolin.serveddesk.widget;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elnolin.serveddesk.R;

/**
 * Dialog消息提示框类，用于显示消息、警告、确认等信息的显示，通常把一个MessageBox放在页面的外层，然后控制该控件的显示与隐藏
 */
public class MessageBox {

    /**
     * 只显示“知道了”按钮（隐藏确认按钮）
     */
    private static final int MGBOX_SHOW_KNOW = 1;

    /**
     * 消息视图的容器
     */
    private ViewGroup container;

    /**
     * 消息框类型
     */
    private int messageType = 0;

    /**
     * Layout View加载器
     */
    private LayoutInflater inflater;

    /**
     * 应用程序全局变量
     */
    private Application application;

    /**
     * 消息视图
     */
    private View messageView;

    /**
     * 标题
     */
    private TextView titleTxt;

    /**
     * 消息
     */
    private TextView msgTxt;

    /**
     * 取消按钮
     */
    private Button cancelBtn;

    /**
     * 确认按钮
     */
    private Button confirmBtn;

    /**
     * 构造函数
     *
     * @param inflater
     * @param container
     * @param app
     */
    public MessageBox(LayoutInflater inflater, ViewGroup container,
                      Application app) {
        // Each construction adds a new panel to the container, so two MessageBox objects on one
        // container give two overlays.
        this.container = container;
        this.inflater = inflater;
        this.application = app;
        // Inflating with a null root drops the layout_* attributes of the panel's root element;
        // addView then gives the panel the container's default layout params.
        this.messageView = this.inflater.inflate(R.layout.msg_popup, null);
        this.container.addView(this.messageView);

        this.titleTxt = (TextView) this.messageView.findViewById(R.id.title_txt);
        this.msgTxt = (TextView) this.messageView.findViewById(R.id.msg_txt);
        this.cancelBtn = (Button) this.messageView.findViewById(R.id.cancel_btn);
        this.confirmBtn = (Button) this.messageView.findViewById(R.id.confirm_btn);
    }

    /**
     * 构造函数
     *
     * @param inflater
     * @param container
     * @param app
     * @param type      按钮布局方式
     */
    public MessageBox(LayoutInflater inflater, ViewGroup container, Application app, int type) {
        // Same set-up as the first constructor, plus the stored type. With type 1 the confirm
        // button is hidden here and the two-argument init later labels cancel with the "known"
        // text, leaving a single-button notice.
        this.container = container;
        this.inflater = inflater;
        this.application = app;
        this.messageType = type;
        this.messageView = this.inflater.inflate(R.layout.msg_popup, null);
        this.container.addView(this.messageView);

        this.titleTxt = (TextView) this.messageView.findViewById(R.id.title_txt);
        this.msgTxt = (TextView) this.messageView.findViewById(R.id.msg_txt);
        this.cancelBtn = (Button) this.messageView.findViewById(R.id.cancel_btn);
        this.confirmBtn = (Button) this.messageView.findViewById(R.id.confirm_btn);

        if (MGBOX_SHOW_KNOW == type) {
            this.confirmBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化消息框，使用默认取消按钮和确认按钮的文字
     *
     * @param title 标题
     * @param msg   消息
     * @return 当前对象引用
     * (统一设置局部变量的引用为返回值的目的是：
     * 可以用点运算符串联多个函数调用)
     */
    public MessageBox init(String title, String msg) {
        this.titleTxt.setText(title);
        this.msgTxt.setText(msg);
        // Only this two-argument init reads messageType; the four-argument init takes both button
        // labels from its caller.
        if (MGBOX_SHOW_KNOW == this.messageType) {
            this.cancelBtn.setText(this.application.getString(R.string.msg_known));
        } else {
            this.cancelBtn.setText(this.application.getString(R.string.cancel));
        }
        this.confirmBtn.setText(this.application.getString(R.string.confirm));
        // init always reinstalls the hide-on-click cancel handler, so a custom handler from
        // setCancelButtonEvent has to be set after init, or init replaces it.
        this.initCancelButtonEvent();
        return this;
    }

    /**
     * 初始化消息框，使用指定取消按钮和确认按钮的文字
     *
     * @param title           标题
     * @param msg             消息
     * @param cancelButtTxt   取消按钮文字
     * @param confirmButtTxt  确认按钮文字
     * @return 当前对象引用
     * (统一设置局部变量的引用为返回值的目的是：
     * 可以用点运算符串联多个函数调用)
     */
    public MessageBox init(String title, String msg, String cancelButtTxt,
                           String confirmButtTxt) {
        // Labels are applied exactly as given, also for type 1, where the confirm button stays
        // hidden whatever its label.
        this.cancelBtn.setText(cancelButtTxt);
        this.confirmBtn.setText(confirmButtTxt);

        this.titleTxt.setText(title);
        this.msgTxt.setText(msg);
        this.initCancelButtonEvent();
        return this;
    }

    /**
     * 设置显示消息
     *
     * @param message 消息
     */
    public void setMessage(String message) {
        this.msgTxt.setText(message);
    }

    /**
     * 初始化默认取消按钮事件(隐藏当前消息框)
     */
    private MessageBox initCancelButtonEvent() {
        this.cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                hide();
            }
        });
        return this;
    }

    /**
     * 设置取消按钮单击监听事件
     *
     * @param listner 事件监听器
     * @return 当前对象引用
     * (统一设置局部变量的引用为返回值的目的是：
     * 可以用点运算符串联多个函数调用)
     */
    public MessageBox setCancelButtonEvent(View.OnClickListener listner) {
        // Replaces the default hide behaviour entirely; the new listener must call hide itself if
        // the panel should close.
        this.cancelBtn.setOnClickListener(listner);
        return this;
    }

    /**
     * 设置确认按钮单击监听事件
     *
     * @param listner 事件监听器
     * @return 当前对象引用
     * (统一设置局部变量的引用为返回值的目的是：
     * 可以用点运算符串联多个函数调用)
     */
    public MessageBox setConfirmButtonEvent(View.OnClickListener listner) {
        this.confirmBtn.setOnClickListener(listner);
        return this;
    }

    /**
     * 显示当前消息框
     */
    public void show() {
        // bringToFront puts the panel above its siblings in the container, so it is not drawn
        // under content added later.
        this.messageView.bringToFront();
        this.messageView.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏消息框
     */
    public void hide() {
        // INVISIBLE keeps the panel's space in the container; show only changes visibility back.
        this.messageView.setVisibility(View.INVISIBLE);
    }

    /**
     * 查询当前消息框的显示状态
     *
     * @return 是否显示
     */
    public boolean isShow() {
        // Any state other than VISIBLE, including INVISIBLE after hide, reads as not shown.
        return this.messageView.getVisibility() == View.VISIBLE;
    }


    /**
     * 设置确定按钮的名称
     *
     * @param confirm
     * @return 当前对象引用
     * (统一设置局部变量的引用为返回值的目的是：
     * 可以用点运算符串联多个函数调用)
     */
    public MessageBox setConfirm(String confirm) {
        this.confirmBtn.setText(confirm);
        return this;
    }

    /**
     * 设置取消按钮的名称
     *
     * @param cancel
     * @return 当前对象引用
     * (统一设置局部变量的引用为返回值的目的是：
     * 可以用点运算符串联多个函数调用)
     */
    public MessageBox setCancel(String cancel) {
        this.cancelBtn.setText(cancel);
        return this;
    }

}
