/*
 * Keeps one app-wide loading dialog in static fields, so any screen can show it and later close it
 * without holding a reference. Each show overload reuses a dialog that is already on screen,
 * updating its text, except the int overload, which leaves the text as it is. Otherwise the
 * overload builds a new non-cancelable, dimmed Dialog from the layout it names. dismiss closes
 * whatever the last show call built. Because the state is static, a second show before dismiss
 * does not stack another dialog, and one dismiss closes it for every caller.
 */
package com.ixdara.bulbul.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.utility.AppLog;

public class ProgressDialog {

    private static final String TAG = ProgressDialog.class.getSimpleName();
    /**
     * Text view inside the current dialog. It is replaced together with progressDialog on each new
     * build, so text updates on a reused dialog reach the visible view.
     */
    private static TextView tvProgress;
    /**
     * The single dialog shared by all overloads. It is null before the first show and after a
     * successful dismiss of a showing dialog.
     */
    private static Dialog progressDialog;
    /**
     * Last activity given to any show overload; dismiss does nothing while this is still null.
     */
    private static Activity activity;


    /**
     * Uses the string resource loading_text as the message for the translucent overlay.
     */
    public static void show(Activity activity) {
        String msg = CommonData.getString(activity, R.string.loading_text);
        show(activity, msg);

    }

    /**
     * Shows the translucent, title-less overlay. The message is set but its view is hidden right
     * after, so only the rest of the layout is seen. A repeat call while the dialog is showing
     * only changes that hidden text.
     */
    public static void show(Activity mActivity, String msg) {
        activity = mActivity;
        try {
            // Returning here keeps a single dialog; without it each call would build a new Dialog
            // and drop the reference to the visible one.
            if (progressDialog != null && progressDialog.isShowing()) {
                tvProgress.setText(msg);
                return;
            }
            progressDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            progressDialog.setContentView(R.layout.dialog_progress);
            tvProgress = progressDialog.findViewById(R.id.tvProgress);
            tvProgress.setText(msg);
            tvProgress.setVisibility(View.GONE);
            Window window = progressDialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            // The dim amount is set on the window's own attributes object before the flag is
            // added.
            wlp.dimAmount = 0.6f;
            int mDimBehindFlag = 2;
            window.addFlags(mDimBehindFlag);
            // Back press and outside touches cannot close it, so only dismiss() does.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            if (null != progressDialog && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Dark-styled variant whose message stays visible. darkthemeColor is never read; it only
     * selects this overload.
     */
    public static void show(Activity mActivity, String msg, int darkthemeColor) {
        activity = mActivity;
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                tvProgress.setText(msg);
                return;
            }
            progressDialog = new Dialog(activity, R.style.MyProgressDialogDarkstyle);
            progressDialog.setContentView(R.layout.dialog_darktheme_progress);
            tvProgress = progressDialog.findViewById(R.id.tvProgress);
            tvProgress.setText(msg);
            tvProgress.setVisibility(View.VISIBLE);
            Window window = progressDialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.dimAmount = 0.6f;
            int mDimBehindFlag = 2;
            window.addFlags(mDimBehindFlag);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            if (null != progressDialog && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Variant with the fixed text "incoming call processing..". temp only selects this overload.
     * If a dialog is already showing, it returns without changing that dialog's text.
     */
    public static void show(Activity mActivity, int temp) {
        activity = mActivity;
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                return;
            }
            progressDialog = new Dialog(activity, R.style.MyProgressDialogNormalstyle);
            progressDialog.setContentView(R.layout.dialog_default_progress);
            tvProgress = progressDialog.findViewById(R.id.tvProgress);
            tvProgress.setText("incoming call processing..");
            tvProgress.setVisibility(View.VISIBLE);
            Window window = progressDialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.dimAmount = 0.6f;
            int mDimBehindFlag = 2;
            window.addFlags(mDimBehindFlag);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            if (null != progressDialog && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Closes the shared dialog and clears the reference so the next show builds afresh. It does
     * nothing if no show has run, if no dialog exists, or if the dialog is not showing; in that
     * last case the reference is kept.
     */
    public static void dismiss() {
        if (activity != null) {
            if (progressDialog == null) return;
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
