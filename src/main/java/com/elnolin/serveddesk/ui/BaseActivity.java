/*
 * Shared base for the app's screens. It owns one lazily built, non-cancellable progress overlay
 * that subclasses can show and hide from any thread. It can also repaint the root of the content
 * view with the background picked by the call-view template setting. Show and dismiss both post to
 * the UI thread, so the overlay is only created, shown and dismissed there. onDestroy dismisses it
 * and drops the reference.
 */
package com.elnolin.serveddesk.ui;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.mapleslong.mpprogresshud.MPProgressHUD;
import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.config.AppSetting;

public abstract class BaseActivity extends FragmentActivity{


    /**
     * Built on the first showLoadingDialog and reused after that; null before then and after
     * onDestroy.
     */
    private MPProgressHUD mLoadingDialog;

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void showLoadingDialog(){
        // Posting to the UI thread lets worker threads call this, while creation and show still
        // run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mLoadingDialog == null) {
                    mLoadingDialog = MPProgressHUD.create(BaseActivity.this)
                            .setCancellable(false)
                            .setDimAmount(0.5F);
                }
                // Any exception from show is printed and swallowed, so it does not escape the
                // posted runnable.
                try {
                    mLoadingDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public void dismissLoadingDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is dismissed if the overlay was never built.
                if(mLoadingDialog != null) {
                    try {
                        mLoadingDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    public boolean isDialogShowing() {
        // Returns false when the overlay has never been built or was cleared in onDestroy.
        return mLoadingDialog != null && mLoadingDialog.isShowing();
    }


    public void changeBackground()
    {
        int colorId = 0;
        int resId = 0;
        // Types 0 to 3 pick a drawable and 4 and 5 pick a color. Any other value leaves both ids
        // at 0, so the background is left unchanged. For example, type 4 sets colorId to bg_5, and
        // the first branch below paints that color.
        switch (AppSetting.CallViewTemplate.getCallViewTemplateSetting(this).getCallBgType()){
            case 0:
                resId = R.drawable.bg;
                break;
            case 1:
                resId = R.drawable.bg2_big;
                break;
            case 2:
                resId = R.drawable.bg3_big;
                break;
            case 3:
                resId = R.drawable.bg4_big;
                break;
            case 4:
                colorId = R.color.bg_5;
                break;
            case 5:
                colorId = R.color.bg_6;
                break;
        }
        // Targets the first child of android.R.id.content, the root of the layout given to
        // setContentView, so that child must exist when this runs.
        if (colorId != 0) {
            ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0).setBackgroundColor(
                    getResources().getColor(colorId));
        } else if (resId != 0) {
            ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0).setBackgroundResource(resId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mLoadingDialog != null) {
            try {
                mLoadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Dropping the reference means a later show builds a fresh overlay.
            mLoadingDialog = null;
        }
    }
}
