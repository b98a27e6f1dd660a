/*
 * Lets the user choose a chat bubble skin, a chat background skin, and, for VIP users, a custom
 * background image or GIF picked from device storage. onCreate wires the views and calls
 * checkVipAndLoad, which fetches /api/me to set isVip and then calls loadConfig. loadConfig
 * fetches /api/config, fills the bubbles and backgrounds arrays and attaches two grid adapters on
 * the UI thread. Each choice is written to the App singleton as a bubble id, a background id, or a
 * custom URI and type. The adapters and the custom button read those values back when they redraw
 * to mark the current selection, and the helper methods turn skin JSON colours, gradients and
 * alpha values into preview drawables.
 */
package com.elveto.aisoulmate.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elveto.aisoulmate.App;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.ui.dialog.BeautifulDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatSettingsActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult checks to recognise the result of the background picker.
     */
    private static final int REQ_PICK_CUSTOM_BG = 2301;

    private RecyclerView rvBubbles, rvBackgrounds;
    private TextView btnCustomBg;
    /**
     * Starts empty so both adapters report zero items before the config arrives; loadConfig
     * replaces it and never leaves it null.
     */
    private JSONArray bubbles = new JSONArray();
    private JSONArray backgrounds = new JSONArray();
    /**
     * Stays false until /api/me answers and stays false if that call fails; the adapters and the
     * custom button read it each time they bind or handle a click.
     */
    private boolean isVip = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_settings);

        rvBubbles = findViewById(R.id.rv_bubbles);
        rvBackgrounds = findViewById(R.id.rv_backgrounds);
        btnCustomBg = findViewById(R.id.btn_custom_bg);
        rvBubbles.setLayoutManager(new GridLayoutManager(this, 2));
        rvBackgrounds.setLayoutManager(new GridLayoutManager(this, 2));
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // The button is null-checked here and in updateCustomBackgroundButton, so the screen still
        // works with a layout that lacks it.
        if (btnCustomBg != null) {
            btnCustomBg.setVisibility(View.VISIBLE);
            btnCustomBg.setOnClickListener(v -> handleCustomBackgroundClick());
            // A long press clears the stored custom background. Returning true consumes the
            // gesture, so the normal click handler does not also run.
            btnCustomBg.setOnLongClickListener(v -> {
                App.getInstance().clearCustomChatBackground();
                updateCustomBackgroundButton();
                Toast.makeText(this, "已恢复默认聊天背景", Toast.LENGTH_SHORT).show();
                return true;
            });
            updateCustomBackgroundButton();
        }

        // The config load is started from inside the VIP callbacks, so the VIP state is usually
        // known before the first items are bound.
        checkVipAndLoad();
    }

    /**
     * loadConfig runs from both callbacks, so decorations load even when the VIP query fails; in
     * that case isVip keeps its previous value.
     */
    private void checkVipAndLoad() {
        // 查询VIP状态
        ApiClient.get("/api/me", new ApiClient.ApiCallback() {
            @Override public void onSuccess(String body) {
                try {
                    JSONObject j = new JSONObject(body);
                    // If the body is malformed, the exception is swallowed and isVip is left
                    // unchanged.
                    isVip = j.optBoolean("isVip", false);
                } catch (Exception ignored) {}
                // View updates are posted with runOnUiThread because this callback is not assumed
                // to run on the main thread.
                runOnUiThread(() -> updateCustomBackgroundButton());
                loadConfig();
            }
            @Override public void onError(String msg) {
                runOnUiThread(() -> updateCustomBackgroundButton());
                loadConfig();
            }
        });
    }

    private void loadConfig() {
        ApiClient.get("/api/config", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject j = new JSONObject(body);
                    // optJSONArray returns null when the key is missing or is not an array; the
                    // next two lines swap in empty arrays so getItemCount never fails.
                    bubbles = j.optJSONArray("chatBubbles");
                    backgrounds = j.optJSONArray("chatBackgrounds");
                    if (bubbles == null) bubbles = new JSONArray();
                    if (backgrounds == null) backgrounds = new JSONArray();

                    // Fresh adapters are created on each load; they read the activity fields at
                    // bind time rather than copying them.
                    runOnUiThread(() -> {
                        rvBubbles.setAdapter(new BubbleAdapter());
                        rvBackgrounds.setAdapter(new BackgroundAdapter());
                        updateCustomBackgroundButton();
                    });
                } catch (Exception e) { e.printStackTrace(); }
            }
            @Override
            public void onError(String msg) {
                runOnUiThread(() -> Toast.makeText(ChatSettingsActivity.this, "装扮加载失败: " + msg, Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Non-VIP users get an upsell dialog that leads to RechargeActivity. VIP users get the system
     * document picker.
     */
    private void handleCustomBackgroundClick() {
        if (!isVip) {
            BeautifulDialog.show(this, "VIP专属背景",
                    "开通VIP后可使用手机本地图片或GIF作为聊天背景，系统角色的管理员专属背景仍会优先生效。",
                    "去开通", "取消",
                    () -> startActivity(new Intent(this, RechargeActivity.class)));
            return;
        }
        // ACTION_OPEN_DOCUMENT is used together with the persistable grant flag so the stored URI
        // can be opened again after this activity is gone.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpeg", "image/webp", "image/gif"});
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(intent, "选择聊天背景"), REQ_PICK_CUSTOM_BG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other requests, cancelled picks and empty results are ignored and change
        // nothing.
        if (requestCode != REQ_PICK_CUSTOM_BG || resultCode != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        // Only the read bit from the returned flags is persisted. If the grant cannot be
        // persisted, the exception is swallowed and the URI is still saved below.
        int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
        try {
            getContentResolver().takePersistableUriPermission(uri, takeFlags);
        } catch (Exception ignored) {}
        String mime = getContentResolver().getType(uri);
        App.getInstance().setCustomChatBackground(uri.toString());
        // When the resolver reports no MIME type or a blank one, "image" is stored as the type.
        App.getInstance().setCustomChatBackgroundType(mime == null || mime.trim().isEmpty() ? "image" : mime);
        // Setting the id to "custom" is what updateCustomBackgroundButton checks. Rebinding the
        // adapter removes the highlight from the preset card that was selected before.
        App.getInstance().setChatBackgroundId("custom");
        updateCustomBackgroundButton();
        if (rvBackgrounds.getAdapter() != null) rvBackgrounds.getAdapter().notifyDataSetChanged();
        Toast.makeText(this, "已启用自定义聊天背景", Toast.LENGTH_SHORT).show();
    }

    /**
     * There are three states. "Enabled" needs the background id to be "custom" and a non-blank
     * stored URI. Otherwise VIP users see a prompt to pick, and everyone else sees a locked label.
     * Each state uses a different alpha.
     */
    private void updateCustomBackgroundButton() {
        if (btnCustomBg == null) return;
        String custom = App.getInstance().getCustomChatBackground();
        boolean selected = "custom".equals(App.getInstance().getChatBackgroundId())
                && custom != null && !custom.trim().isEmpty();
        if (selected) {
            btnCustomBg.setText("VIP自定义背景 · 已启用（长按恢复默认）");
            btnCustomBg.setAlpha(1f);
        } else if (isVip) {
            btnCustomBg.setText("VIP自定义背景 · 选择手机图片/GIF");
            btnCustomBg.setAlpha(0.92f);
        } else {
            btnCustomBg.setText("VIP自定义背景 · 开通后可用");
            btnCustomBg.setAlpha(0.78f);
        }
    }

    /**
     * For hsl strings, every character except digits, dots, percent signs and spaces is stripped.
     * For example, "hsl(340, 80%, 60%)" becomes "340 80% 60%", giving h=340, s=0.8 and l=0.6.
     * Values with no spaces between them merge into a single token and fail. Any failure,
     * including a null input, returns #FF6B8A.
     */
    private int parseColor(String s) {
        try {
            if (s.startsWith("hsl")) {
                String inner = s.replaceAll("[^0-9.% ]", "").trim();
                String[] parts = inner.split("\\s+");
                float h = Float.parseFloat(parts[0]);
                float sat = Float.parseFloat(parts[1].replace("%", "")) / 100f;
                float l = Float.parseFloat(parts[2].replace("%", "")) / 100f;
                return hslToRgb(h, sat, l);
            }
            return Color.parseColor(s);
        } catch (Exception e) {
            return Color.parseColor("#FF6B8A");
        }
    }

    /**
     * Returns 0 when the skin has no asset name, or when getIdentifier finds no drawable with that
     * name in this package.
     */
    private int drawableResourceFromSkin(JSONObject skin) {
        String asset = skin.optString("asset", "");
        if (asset.isEmpty()) return 0;
        return getResources().getIdentifier(asset, "drawable", getPackageName());
    }

    /**
     * A selected card gets a faint pink fill and a 2dp accent stroke. Other cards get a white fill
     * and a 1dp pale stroke.
     */
    private GradientDrawable cardDrawable(boolean selected) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(selected ? 0xFFFFFBFD : Color.WHITE);
        gd.setCornerRadius(dp(16));
        gd.setStroke(dp(selected ? 2 : 1), selected ? Color.parseColor("#FF6B8A") : Color.parseColor("#F0E8F5"));
        return gd;
    }

    private GradientDrawable bubblePreviewDrawable(JSONObject skin) {
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                parseGradientColors(skin)
        );
        // Radii are given as x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners. The smaller 8dp bottom-right corner gives the preview its bubble shape.
        gd.setCornerRadii(new float[]{dp(20), dp(20), dp(20), dp(20), dp(8), dp(8), dp(20), dp(20)});
        // With no "alpha" key, 0.84 becomes 214 out of 255.
        gd.setAlpha(alphaFromSkin(skin, 0.84f));
        // The default stroke is white at strokeAlpha 0.45, which colorWithAlpha turns into 115 out
        // of 255.
        gd.setStroke(dp(1), colorWithAlpha(parseColor(skin.optString("strokeColor", "#FFFFFF")), skin.optDouble("strokeAlpha", 0.45)));
        return gd;
    }

    /**
     * Precedence is an explicit textColor first, then dark text for the skin with id "gold", then
     * white. A null skin falls through to white.
     */
    private int previewBubbleTextColor(JSONObject skin) {
        if (skin != null && skin.has("textColor")) {
            return parseColor(skin.optString("textColor", "#FFFFFF"));
        }
        if ("gold".equals(skin != null ? skin.optString("id", "") : "")) {
            return Color.parseColor("#3A2A0D");
        }
        return Color.WHITE;
    }

    private GradientDrawable backgroundPreviewDrawable(JSONObject skin) {
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                parseGradientColors(skin)
        );
        gd.setCornerRadius(dp(16));
        gd.setStroke(dp(1), Color.parseColor("#55FFFFFF"));
        return gd;
    }

    /**
     * Values above 1 are treated as 0–255 and divided by 255, then clamped to the range 0.35–1.
     * For example, 128 gives 0.502 and then 128, while 0.2 is raised to 0.35 and gives 89, so a
     * preview never fades out completely.
     */
    private int alphaFromSkin(JSONObject skin, float fallback) {
        double value = skin == null ? fallback : skin.optDouble("alpha", fallback);
        return (int) Math.round(Math.max(0.35, Math.min(1, value > 1 ? value / 255 : value)) * 255);
    }

    private int colorWithAlpha(int color, double alphaValue) {
        // Uses the same scale detection as alphaFromSkin but clamps at 0 instead of 0.35. For
        // example, 0.45 times 255 gives 114.75, which rounds to 115. The RGB channels are kept.
        int alpha = (int) Math.round(Math.max(0, Math.min(1, alphaValue > 1 ? alphaValue / 255 : alphaValue)) * 255);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Extracts each hsl(...) group from a CSS-style gradient string and returns the first two
     * colours. The inner values must be separated by spaces, because a trailing comma makes
     * parseFloat throw. With fewer than two matches or on any error, it falls back to pink to
     * violet.
     */
    private int[] parseGradientColors(String gradient) {
        try {
            Matcher matcher = Pattern.compile("hsl\\(([^)]+)\\)").matcher(gradient);
            List<Integer> colors = new ArrayList<>();
            while (matcher.find()) {
                String[] parts = matcher.group(1).trim().split("\\s+");
                float h = Float.parseFloat(parts[0]);
                float sat = Float.parseFloat(parts[1].replace("%", "")) / 100f;
                float l = Float.parseFloat(parts[2].replace("%", "")) / 100f;
                colors.add(hslToRgb(h, sat, l));
            }
            if (colors.size() >= 2) return new int[]{colors.get(0), colors.get(1)};
        } catch (Exception ignored) {}
        return new int[]{Color.parseColor("#FF6B8A"), Color.parseColor("#7C6BFF")};
    }

    /**
     * An array "gradient" with at least two entries uses its first two colours, read through
     * parseColor. Otherwise the value is read as a string and parsed for hsl() groups.
     */
    private int[] parseGradientColors(JSONObject skin) {
        JSONArray colors = skin.optJSONArray("gradient");
        if (colors != null && colors.length() >= 2) {
            return new int[]{
                    parseColor(colors.optString(0, "#FFF8F3")),
                    parseColor(colors.optString(1, "#EEF7FF"))
            };
        }
        return parseGradientColors(skin.optString("gradient", ""));
    }

    /**
     * h is in degrees, and s and l are fractions. Channels are truncated rather than rounded.
     * Example: h=0, s=1, l=0.5 gives q=1 and p=0. Red uses t=1/3 and returns q=1. Green uses t=0
     * and returns 0. Blue uses t=-1/3, which wraps to 2/3 and returns p=0. The result is pure red,
     * (255,0,0).
     */
    private int hslToRgb(float h, float s, float l) {
        float r, g, b;
        if (s == 0) { r = g = b = l; }
        else {
            float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;
            r = hueToRgb(p, q, h / 360f + 1f/3);
            g = hueToRgb(p, q, h / 360f);
            b = hueToRgb(p, q, h / 360f - 1f/3);
        }
        return Color.rgb((int)(r * 255), (int)(g * 255), (int)(b * 255));
    }

    /**
     * t is shifted into the range 0–1 once, then mapped piecewise: it rises from p to q below 1/6,
     * stays at q below 1/2, falls back toward p below 2/3, and is p after that.
     */
    private float hueToRgb(float p, float q, float t) {
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        if (t < 1f/6) return p + (q - p) * 6 * t;
        if (t < 1f/2) return q;
        if (t < 2f/3) return p + (q - p) * (2f/3 - t) * 6;
        return p;
    }

    /**
     * The result is truncated. For example, 16dp at density 1.5 gives 24px.
     */
    private int dp(int value) {
        return (int)(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Binds each entry of bubbles to a card and reads the fields at bind time. A click on a
     * VIP-only skin by a non-VIP user opens the upsell dialog; any other click stores the skin's
     * id.
     */
    private class BubbleAdapter extends RecyclerView.Adapter<BubbleAdapter.VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bubble_preview, parent, false);
            return new VH(v);
        }
        @Override
        public void onBindViewHolder(VH holder, int pos) {
            try {
                JSONObject skin = bubbles.getJSONObject(pos);
                String name = skin.optString("name", "气泡 " + (pos+1));
                String id = skin.optString("id", "");
                boolean vipOnly = skin.optBoolean("vipOnly", false);

                // 预览色块
                holder.preview.setBackground(bubblePreviewDrawable(skin));
                // The text colour is applied only when the preview view is a TextView.
                if (holder.preview instanceof TextView) {
                    ((TextView) holder.preview).setTextColor(previewBubbleTextColor(skin));
                }
                holder.tvName.setText(name);
                holder.tvVip.setVisibility(vipOnly ? View.VISIBLE : View.GONE);

                boolean selected = id.equals(App.getInstance().getChatBubbleId());
                // Locked VIP skins are dimmed to 0.58 but can still be tapped, so the upsell
                // dialog can open.
                holder.itemView.setAlpha(vipOnly && !isVip ? 0.58f : 1f);
                holder.itemView.setBackground(cardDrawable(selected));

                holder.itemView.setOnClickListener(v -> {
                    if (vipOnly && !isVip) {
                        BeautifulDialog.show(ChatSettingsActivity.this, "VIP专属",
                                "该聊天气泡为VIP会员专属，开通VIP即可使用全部气泡样式。",
                                "去开通", "取消",
                                () -> startActivity(new Intent(ChatSettingsActivity.this, RechargeActivity.class)));
                        return;
                    }
                    App.getInstance().setChatBubbleId(id);
                    // Every card is rebound so that the previous selection loses its highlight.
                    notifyDataSetChanged();
                    Toast.makeText(ChatSettingsActivity.this, "已切换气泡样式", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception ignored) {}
        }
        @Override public int getItemCount() { return bubbles.length(); }
        class VH extends RecyclerView.ViewHolder {
            View preview; TextView tvName, tvVip;
            VH(View v) { super(v);
                preview = v.findViewById(R.id.bubble_preview);
                tvName = v.findViewById(R.id.tv_bubble_name);
                tvVip = v.findViewById(R.id.tv_bubble_vip);
            }
        }
    }

    /**
     * Works the same way as BubbleAdapter, but for backgrounds. Previews can also use a bundled
     * drawable.
     */
    private class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bg_preview, parent, false);
            return new VH(v);
        }
        @Override
        public void onBindViewHolder(VH holder, int pos) {
            try {
                JSONObject skin = backgrounds.getJSONObject(pos);
                String name = skin.optString("name", "背景 " + (pos+1));
                String id = skin.optString("id", "");
                boolean vipOnly = skin.optBoolean("vipOnly", false);

                // A bundled drawable named by "asset" takes precedence over the generated gradient
                // preview.
                int assetResource = drawableResourceFromSkin(skin);
                if (assetResource != 0) {
                    holder.preview.setBackgroundResource(assetResource);
                } else {
                    holder.preview.setBackground(backgroundPreviewDrawable(skin));
                }
                holder.tvName.setText(name);
                holder.tvVip.setVisibility(vipOnly ? View.VISIBLE : View.GONE);

                // While a custom background is active, the id is "custom", so normally no preset
                // card shows as selected.
                boolean selected = id.equals(App.getInstance().getChatBackgroundId());
                holder.itemView.setAlpha(vipOnly && !isVip ? 0.58f : 1f);
                holder.itemView.setBackground(cardDrawable(selected));

                holder.itemView.setOnClickListener(v -> {
                    if (vipOnly && !isVip) {
                        BeautifulDialog.show(ChatSettingsActivity.this, "VIP专属",
                                "该聊天背景为VIP会员专属，开通VIP即可使用全部背景样式。",
                                "去开通", "取消",
                                () -> startActivity(new Intent(ChatSettingsActivity.this, RechargeActivity.class)));
                        return;
                    }
                    App.getInstance().setChatBackgroundId(id);
                    notifyDataSetChanged();
                    // Picking a preset replaces the "custom" id, so the button leaves its enabled
                    // state. The stored custom URI itself is kept.
                    updateCustomBackgroundButton();
                    Toast.makeText(ChatSettingsActivity.this, "已切换聊天背景", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception ignored) {}
        }
        @Override public int getItemCount() { return backgrounds.length(); }
        class VH extends RecyclerView.ViewHolder {
            View preview; TextView tvName, tvVip;
            VH(View v) { super(v);
                preview = v.findViewById(R.id.bg_preview);
                tvName = v.findViewById(R.id.tv_bg_name);
                tvVip = v.findViewById(R.id.tv_bg_vip);
            }
        }
    }
}
