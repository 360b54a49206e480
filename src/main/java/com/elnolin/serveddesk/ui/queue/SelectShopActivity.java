/*
 * Lets a user who can act for several shops pick one after login. initData takes the list of login
 * records handed over through FlashIntentUtils and binds it to a RecyclerView. Tapping a row asks
 * for confirmation, then logs in again with that row's entity and member ids, stores the returned
 * login status and opens QueueUpdateActivity. Back clears the stored entity id and returns to
 * QueueLoginActivity.
 */
package com.elnolin.serveddesk.ui.queue;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnolin.serveddesk.OnSingleClickListener;
import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.model.LoginStatusVo;
import com.elnolin.serveddesk.network.RequestCallback;
import com.elnolin.serveddesk.service.RequestService;
import com.elnolin.serveddesk.ui.BaseActivity;
import com.elnolin.serveddesk.utils.FlashIntentUtils;
import com.elnolin.serveddesk.utils.ImageLoadUtils;
import com.elnolin.serveddesk.utils.StringUtils;
import com.elnolin.serveddesk.utils.ToastUtils;
import com.elnolin.serveddesk.widget.MessageBox;

import java.util.ArrayList;
import java.util.List;

public class SelectShopActivity extends BaseActivity {

    private RecyclerView mRecyclerView;
    private FrameLayout mFlSelectShop;

    /**
     * Replaced by the handed-over list in initData; it becomes null if the extra is null, which
     * the adapter treats as no rows.
     */
    private List<LoginStatusVo> mDatas = new ArrayList<>();
    private SelectShopAdapter mAdapter;
    /**
     * Rebuilt on each row tap, so it refers to the box for the most recently tapped shop.
     */
    private MessageBox mMessageBox;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_shop);
        intiView();
        initData();
    }

    protected void intiView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.rcv_shop_list);
        mFlSelectShop = (FrameLayout) findViewById(R.id.fl_select_shop);
    }

    protected void initData() {
        try {
            // If the extra is not the expected list, the exception is only printed and the initial
            // empty list is shown.
            mDatas = (ArrayList<LoginStatusVo>) FlashIntentUtils.getInstance().getExtra();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAdapter = new SelectShopAdapter(mDatas);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Removes the chosen entity id from shared preferences before leaving for the login
        // screen; the event is still passed on to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            ShareHelper.removeEntityId(ShareHelper.getSp(this));
            startActivity(new Intent(this,QueueLoginActivity.class));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds each LoginStatusVo to one row; data may be null.
     */
    public class SelectShopAdapter extends RecyclerView.Adapter {
        private List<LoginStatusVo> data;

        SelectShopAdapter(@Nullable List<LoginStatusVo> data) {
            this.data = data;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SelectShopViewHolder(LayoutInflater.from(SelectShopActivity.this).inflate(R.layout.item_select_shop, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final LoginStatusVo loginStatusVo = data.get(position);
            // A null record leaves the recycled row with whatever it last showed and attaches no
            // new click listener.
            if (loginStatusVo != null) {
                SelectShopViewHolder selectShopViewholder = (SelectShopViewHolder) holder;
                selectShopViewholder.mShopName.setText(StringUtils.isEmpty(loginStatusVo.getShopName()) ? "" : loginStatusVo.getShopName());
                // With no role name only the label text is shown; otherwise the role is appended
                // directly after it.
                selectShopViewholder.mRoleName.setText(StringUtils.isEmpty(loginStatusVo.getRoleName()) ? getString(R.string.login_role_name) : getString(R.string.login_role_name) +loginStatusVo.getRoleName());
                if (!StringUtils.isEmpty(loginStatusVo.getShopPicture())) {
                    ImageLoadUtils.showImage(SelectShopActivity.this,loginStatusVo.getShopPicture(), selectShopViewholder.mShopLogo, 10);
                } else {
                    // The placeholder is set explicitly so that a recycled row does not keep
                    // another shop's logo.
                    selectShopViewholder.mShopLogo.setImageResource(R.drawable.no_pic);
                }
                selectShopViewholder.mRlShopItem.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("StringFormatInvalid")
                    @Override
                    public void onClick(View v) {
                        mMessageBox = new MessageBox(LayoutInflater.from(SelectShopActivity.this),
                                mFlSelectShop, ServedApplication.getInstance());
                        // The confirm text is the format string filled with the shop name; only
                        // the confirm button gets a listener here.
                        mMessageBox.init(getString(R.string.alert),
                                String.format(getString(R.string.choose_shop_confirm), loginStatusVo.getShopName()))
                                .setConfirmButtonEvent(new OnSingleClickListener() {
                                    @Override
                                    public void onSingleClick(View v) {
                                        mMessageBox.hide();
                                        // Uses the ids of the record this row was bound to.
                                        LoginWithEntityId(loginStatusVo.getEntityId(), loginStatusVo.getMemberId());
                                    }
                                });
                        if (mMessageBox != null && !mMessageBox.isShow()) {
                            mMessageBox.show();
                        }
                    }
                });
            }
        }

        /**
         * Logs in as the chosen shop. On success the returned record, not the row's, supplies the
         * entity id, token, member id and shop name that are stored. QueueUpdateActivity then
         * starts with needFilterPushMsg true and no updateType, so it runs every update step. On
         * failure the server message is shown in a toast and the user stays on the list.
         */
        private void LoginWithEntityId(String entityId, String memberId) {
            showLoadingDialog();
            RequestService.loginWithEntityId(entityId, memberId, new RequestCallback<LoginStatusVo>() {
                @Override
                public void onResponse(LoginStatusVo loginStatusVo) {
                    dismissLoadingDialog();
                    ShareHelper.setLoginStatus(ShareHelper.getSp(SelectShopActivity.this), loginStatusVo.getEntityId(), loginStatusVo.getToken(), loginStatusVo.getMemberId(), loginStatusVo.getShopName());
                    Intent starter = new Intent(SelectShopActivity.this, QueueUpdateActivity.class);
                    starter.putExtra("needFilterPushMsg", true);
                    startActivity(starter);
                    finish();
                }

                @Override
                public void onFailure(String errorMsg) {
                    ToastUtils.showLongToastSafe(getString(R.string.login_fail) + errorMsg);
                    dismissLoadingDialog();
                }
            });
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }

        /**
         * Holds the four views of one item_select_shop row, looked up once for each holder
         * created.
         */
        public class SelectShopViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout mRlShopItem;
            private ImageView mShopLogo;
            private TextView mShopName;
            private TextView mRoleName;

            public SelectShopViewHolder(View itemView) {
                super(itemView);
                mRlShopItem = (RelativeLayout) itemView.findViewById(R.id.rl_shop_item);
                mShopLogo = (ImageView) itemView.findViewById(R.id.image);
                mShopName = (TextView) itemView.findViewById(R.id.tv_shop_name);
                mRoleName = (TextView) itemView.findViewById(R.id.tv_role_name);
            }
        }
    }
}
