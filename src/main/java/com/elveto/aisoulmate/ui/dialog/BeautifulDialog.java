/*
 * Builds and shows a styled confirmation dialog entirely in code: a rounded white card with a
 * gradient accent bar, an optional title and message, and a button row. The five-argument `show`
 * forwards with a null listener. The confirm button always appears; it dismisses the dialog and
 * then invokes the listener. The cancel button appears only for non-empty `cancelText` and only
 * dismisses. After `show()` the window's decor view scales and fades in, and since nothing is
 * returned, callers cannot close the dialog themselves.
 */
package com.elveto.aisoulmate.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 美化弹窗
 * 使用缩放+渐入动画，背景高斯模糊
 */
public class BeautifulDialog {

    /**
     * Called only from the confirm button, after the dialog has been dismissed.
     */
    public interface OnConfirmListener {
        void onConfirm();
    }

    public static void show(Context context, String title, String message,
                            String confirmText, String cancelText) {
        show(context, title, message, confirmText, cancelText, null);
    }

    public static void show(Context context, String title, String message,
                            String confirmText, String cancelText,
                            OnConfirmListener listener) {
        // A screen left while its request ran has no window to show the answer in.
        if (context instanceof Activity && ((Activity) context).isDestroyed()) return;
        Dialog dialog = new Dialog(context);
        // Android requires `requestWindowFeature` to be called before `setContentView`, which is
        // why it comes first here.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(context, 28), dp(context, 32), dp(context, 28), dp(context, 28));

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(context, 24));
        bg.setColor(0xFFFFFFFF);
        bg.setStroke(dp(context, 1), 0xFFFFE1E8);
        layout.setBackground(bg);

        View accent = new View(context);
        LinearLayout.LayoutParams accentParams = new LinearLayout.LayoutParams(dp(context, 60), dp(context, 4));
        accentParams.gravity = Gravity.CENTER_HORIZONTAL;
        accentParams.bottomMargin = dp(context, 16);
        accent.setLayoutParams(accentParams);
        GradientDrawable accentBg = new GradientDrawable();
        accentBg.setCornerRadius(dp(context, 2));
        accentBg.setColors(new int[]{0xFFFF6B8A, 0xFF7C6BFF});
        accentBg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        accent.setBackground(accentBg);
        layout.addView(accent);

        // A null or empty title or message adds no view at all, so no empty padding is left.
        if (title != null && !title.isEmpty()) {
            TextView tvTitle = new TextView(context);
            tvTitle.setText(title);
            tvTitle.setTextSize(19f);
            tvTitle.setTextColor(0xFF2D1B3E);
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setPadding(0, 0, 0, dp(context, 14));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
            }
            layout.addView(tvTitle);
        }

        if (message != null && !message.isEmpty()) {
            TextView tvMsg = new TextView(context);
            tvMsg.setText(message);
            tvMsg.setTextSize(15f);
            tvMsg.setTextColor(0xFF6B5A7A);
            tvMsg.setGravity(Gravity.CENTER);
            tvMsg.setLineSpacing(dp(context, 5), 1.0f);
            tvMsg.setPadding(0, 0, 0, dp(context, 24));
            layout.addView(tvMsg);
        }

        LinearLayout btnRow = new LinearLayout(context);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);

        if (cancelText != null && !cancelText.isEmpty()) {
            TextView btnCancel = createButton(context, cancelText, false);
            // Width 0 with weight 1 makes cancel and confirm split the row evenly. Each has a 10dp
            // margin toward the other, so the gap between them is 20dp.
            LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, dp(context, 46), 1.0f);
            cancelParams.setMarginEnd(dp(context, 10));
            btnCancel.setLayoutParams(cancelParams);
            btnCancel.setOnClickListener(v -> dialog.dismiss());
            btnRow.addView(btnCancel);
        }

        // Only a null `confirmText` falls back to the default label; an empty string is used as
        // given.
        TextView btnConfirm = createButton(context, confirmText != null ? confirmText : "确定", true);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, dp(context, 46), 1.0f);
        // The start margin is added only when a cancel button exists; alone, the confirm button
        // spans the row.
        if (cancelText != null && !cancelText.isEmpty()) confirmParams.setMarginStart(dp(context, 10));
        btnConfirm.setLayoutParams(confirmParams);
        btnConfirm.setOnClickListener(v -> {
            // Dismissal happens before the callback runs, whatever the callback then does.
            dialog.dismiss();
            if (listener != null) listener.onConfirm();
        });
        btnRow.addView(btnConfirm);

        layout.addView(btnRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(layout);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded card drawable's corners show
            // instead of the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams windowParams = window.getAttributes();

            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // The width is screen width minus 32dp, capped at 380dp, then raised to at least
            // 280dp. At density 3 on a 1080px-wide screen that is min(984, 1140) = 984, then
            // max(984, 840) = 984px.
            windowParams.width = Math.min(screenWidth - dp(context, 32), dp(context, 380));
            windowParams.width = Math.max(windowParams.width, dp(context, 280));
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            windowParams.dimAmount = 0.48f;
            window.setAttributes(windowParams);

            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // Window background blur is available only from API 31; older versions get just the
            // 0.48 dim.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                window.setBackgroundBlurRadius(30);
            }
        }

        dialog.show();

        View rootView = dialog.getWindow().getDecorView();
        // Starts at 70% scale and fully transparent, then grows and fades to normal over 350ms.
        // The overshoot interpolator lets the scale pass 1 briefly before settling.
        rootView.setScaleX(0.7f);
        rootView.setScaleY(0.7f);
        rootView.setAlpha(0f);
        rootView.animate()
                .scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(350)
                .setInterpolator(new OvershootInterpolator(0.8f))
                .start();
    }

    private static TextView createButton(Context context, String text, boolean primary) {
        TextView btn = new TextView(context);
        btn.setText(text);
        btn.setTextSize(15f);
        btn.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(context, 23));
        if (primary) {
            bg.setColors(new int[]{0xFFFF6B8A, 0xFF7C6BFF});
            bg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            btn.setTextColor(0xFFFFFFFF);
        } else {
            bg.setColor(0xFFFFF4F7);
            bg.setStroke(dp(context, 1), 0xFFF1D6E0);
            btn.setTextColor(0xFF6B5A7A);
        }
        btn.setBackground(bg);
        return btn;
    }

    private static int dp(Context context, int v) {
        // Converts dp to pixels by truncating, so 1dp at density 2.75 gives 2px.
        return (int) (v * context.getResources().getDisplayMetrics().density);
    }
}
