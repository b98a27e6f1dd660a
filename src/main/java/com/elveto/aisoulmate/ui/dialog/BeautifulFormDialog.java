/*
 * Shows a dialog that places a caller-supplied form view in a height-capped scroll area under a
 * title, with a confirm button and an optional cancel button, and returns the `Dialog` so the
 * caller can keep it. The confirm listener decides whether the dialog closes: it receives the
 * dialog, and the dialog is dismissed only when there is no listener or the listener returns true,
 * so a form can stay open. The confirm button is tagged "positive" so that `positiveButton` can
 * find it again from the returned dialog.
 */
package com.elveto.aisoulmate.ui.dialog;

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
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Modal dialog hosting a scrollable form view with a confirm and an optional cancel button.
 */
public class BeautifulFormDialog {
    public interface OnConfirmListener {
        /**
         * Return true to let the dialog close; false leaves it open, and the dialog is passed in
         * so the listener can dismiss it later itself.
         */
        boolean onConfirm(Dialog dialog);
    }

    public static Dialog show(Context context, String title, View content,
                              String confirmText, String cancelText,
                              OnConfirmListener confirmListener) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(context, 24), dp(context, 28), dp(context, 24), dp(context, 24));

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(context, 24));
        bg.setColor(0xFFFFFFFF);
        bg.setStroke(dp(context, 1), 0xFFFFE1E8);
        root.setBackground(bg);

        View accent = new View(context);
        GradientDrawable accentBg = new GradientDrawable();
        accentBg.setCornerRadius(dp(context, 2));
        accentBg.setColors(new int[]{0xFFFF6B8A, 0xFF7C6BFF});
        accentBg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        accent.setBackground(accentBg);
        LinearLayout.LayoutParams accentParams = new LinearLayout.LayoutParams(dp(context, 58), dp(context, 4));
        accentParams.gravity = Gravity.CENTER_HORIZONTAL;
        accentParams.bottomMargin = dp(context, 14);
        root.addView(accent, accentParams);

        TextView tvTitle = new TextView(context);
        // A null title still yields an empty title view that keeps its bottom padding.
        tvTitle.setText(title == null ? "" : title);
        tvTitle.setTextSize(19f);
        tvTitle.setTextColor(0xFF2D1B3E);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setPadding(0, 0, 0, dp(context, 14));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
        }
        root.addView(tvTitle);

        // Content height is capped at 58% of the screen height but never below 220dp. For a
        // 2400px-tall screen at density 3 the cap is max(660, 1392) = 1392px.
        int maxContentHeight = Math.max(dp(context, 220),
                (int) (context.getResources().getDisplayMetrics().heightPixels * 0.58f));
        ScrollView scrollView = new MaxHeightScrollView(context, maxContentHeight);
        // With `fillViewport` off, a short form keeps its own height instead of stretching to fill
        // the scroll area.
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        // The form view becomes the `ScrollView`'s only child, so it must not already have a
        // parent, or `addView` throws `IllegalStateException`.
        scrollView.addView(content);
        root.addView(scrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        buttonRow.setPadding(0, dp(context, 18), 0, 0);

        if (cancelText != null && !cancelText.isEmpty()) {
            TextView cancel = createButton(context, cancelText, false);
            LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0,
                    dp(context, 46), 1f);
            cancelParams.setMarginEnd(dp(context, 10));
            buttonRow.addView(cancel, cancelParams);
            cancel.setOnClickListener(v -> dialog.dismiss());
        }

        // Null and empty `confirmText` both fall back to a default label here.
        TextView confirm = createButton(context, confirmText == null || confirmText.isEmpty()
                ? "\u786e\u5b9a" : confirmText, true);
        // This tag is the key that `positiveButton` searches for, so the two must stay equal.
        confirm.setTag("positive");
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0,
                dp(context, 46), 1f);
        if (cancelText != null && !cancelText.isEmpty()) {
            confirmParams.setMarginStart(dp(context, 10));
        }
        buttonRow.addView(confirm, confirmParams);
        confirm.setOnClickListener(v -> {
            // A null listener closes the dialog on every tap; otherwise the listener's boolean
            // result decides.
            if (confirmListener == null || confirmListener.onConfirm(dialog)) {
                dialog.dismiss();
            }
        });
        root.addView(buttonRow);

        dialog.setContentView(root);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams windowParams = window.getAttributes();
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // The width is screen width minus 24dp, capped at 420dp, then raised to at least
            // 288dp. At density 2 on a 720px-wide screen that is min(672, 840) = 672, then
            // max(672, 576) = 672px.
            windowParams.width = Math.min(screenWidth - dp(context, 24), dp(context, 420));
            windowParams.width = Math.max(windowParams.width, dp(context, 288));
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            windowParams.dimAmount = 0.48f;
            window.setAttributes(windowParams);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                window.setBackgroundBlurRadius(30);
            }
        }
        dialog.show();
        View rootView = dialog.getWindow() != null ? dialog.getWindow().getDecorView() : null;
        if (rootView != null) {
            // Starts at 88% scale and fully transparent, then grows and fades to full size over
            // 260ms with a slight overshoot.
            rootView.setScaleX(0.88f);
            rootView.setScaleY(0.88f);
            rootView.setAlpha(0f);
            rootView.animate()
                    .scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(260)
                    .setInterpolator(new OvershootInterpolator(0.7f))
                    .start();
        }
        return dialog;
    }

    /**
     * Searches the dialog's decor view by tag for the confirm button that `show` tagged. It
     * returns null for a null dialog, a dialog without a window, or when no view with that tag is
     * found.
     */
    public static TextView positiveButton(Dialog dialog) {
        if (dialog == null || dialog.getWindow() == null) return null;
        View root = dialog.getWindow().getDecorView();
        return root == null ? null : root.findViewWithTag("positive");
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

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel, so 1dp at density 2.75 gives 3px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A `ScrollView` whose measured height is limited to `maxHeight` pixels.
     */
    private static class MaxHeightScrollView extends ScrollView {
        private final int maxHeight;

        MaxHeightScrollView(Context context, int maxHeight) {
            super(context);
            this.maxHeight = maxHeight;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The parent's height spec is replaced outright by `AT_MOST` `maxHeight`. Short
            // content then measures at its own height, while taller content stops at the cap and
            // scrolls.
            int constrained = View.MeasureSpec.makeMeasureSpec(
                    maxHeight, View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, constrained);
        }
    }
}
