/*
 * Shows and edits one user's chat settings for a single character: an emotion picked from a fixed
 * row of chips plus two free-text prompts. onCreate needs a character id from the intent, wires
 * the buttons, draws the chips and then fetches the saved values with a GET. The response fills
 * the fields and sets canEdit, which gates both saving and resetting. Save posts the emotion and
 * the trimmed texts to the same path, and reset sends a DELETE there after confirmation. Every
 * network callback goes through runOnUiThread before it touches views.
 */
package com.elveto.aisoulmate.ui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.ui.dialog.BeautifulDialog;

import org.json.JSONObject;

public class CharacterSettingsActivity extends AppCompatActivity {

    private EditText etPlotSystem;
    private EditText etCustomSystemPrompt;
    private LinearLayout llEmotions;
    private TextView btnSave;
    private TextView btnReset;
    private TextView tvVipHint;
    private String characterId;
    /**
     * Starts as "auto", the first chip. loadSettings replaces it with the server's value, and if
     * that value matches no chip, none is highlighted.
     */
    private String currentEmotion = "auto";
    /**
     * Stays false unless a load succeeds and reports true, so a failed or unparsable load leaves
     * editing blocked.
     */
    private boolean canEdit = false;

    /**
     * Array order is the on-screen chip order, and the raw string is what gets saved as emotion,
     * even for "auto", which is only labelled differently.
     */
    private final String[] emotions = {"auto", "开心", "想念", "撒娇", "平静", "认真", "害羞", "吃醋", "担心", "兴奋", "疲惫"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_character_settings);

        // Every request path ends with this id, so without it the screen closes right away.
        characterId = getIntent().getStringExtra("character_id");
        if (characterId == null) {
            finish();
            return;
        }

        String characterName = getIntent().getStringExtra("character_name");

        TextView tvTitle = findViewById(R.id.tv_title);
        if (characterName != null) {
            tvTitle.setText(characterName + " - 个性设定");
        } else {
            tvTitle.setText("角色设定");
        }

        etPlotSystem = findViewById(R.id.et_plot_system);
        etCustomSystemPrompt = findViewById(R.id.et_custom_system_prompt);
        llEmotions = findViewById(R.id.ll_emotions);
        btnSave = findViewById(R.id.btn_save);
        btnReset = findViewById(R.id.btn_reset);
        tvVipHint = findViewById(R.id.tv_vip_hint);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> saveSettings());
        btnReset.setOnClickListener(v -> resetToDefault());

        // Chips are drawn with the default selection first so the row is not empty while the
        // request runs; the load callback redraws them with the saved emotion.
        setupEmotionButtons();
        loadSettings();
    }

    private void setupEmotionButtons() {
        // The whole row is rebuilt on each call so that only the chip equal to currentEmotion gets
        // the highlight colour.
        llEmotions.removeAllViews();
        for (String emotion : emotions) {
            TextView chip = new TextView(this);
            chip.setText(emotion.equals("auto") ? "自动" : emotion);
            chip.setTextSize(13);
            chip.setPadding(dp(16), dp(8), dp(16), dp(8));
            chip.setBackgroundResource(R.drawable.bg_tag);
            // Selected emotion is highlighted in pink, the rest in gray
            chip.setTextColor(emotion.equals(currentEmotion)
                    ? 0xFFFF6B8A : 0xFF6B5A7A);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(dp(8));
            params.bottomMargin = dp(8);
            chip.setLayoutParams(params);

            // A tap stores this chip's raw string and redraws the row; nothing is sent to the
            // server until Save.
            chip.setOnClickListener(v -> {
                currentEmotion = emotion;
                setupEmotionButtons();
            });
            llEmotions.addView(chip);
        }
    }

    private void loadSettings() {
        ApiClient.get("/api/me/settings/" + characterId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject data = new JSONObject(body);
                    // Missing keys fall back to "auto", empty text and no edit rights.
                    currentEmotion = data.optString("emotion", "auto");
                    final String plotSystem = data.optString("plotSystem", "");
                    final String customSystemPrompt = data.optString("customSystemPrompt", "");
                    canEdit = data.optBoolean("canEdit", false);

                    runOnUiThread(() -> {
                        etPlotSystem.setText(plotSystem);
                        etCustomSystemPrompt.setText(customSystemPrompt);
                        setEditState(canEdit);
                        setupEmotionButtons();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(CharacterSettingsActivity.this,
                            "设定数据解析失败", Toast.LENGTH_SHORT).show());
                }
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> Toast.makeText(CharacterSettingsActivity.this,
                        "设定加载失败: " + error, Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void saveSettings() {
        // setEditState only dims the buttons, so taps still reach this check, which shows the VIP
        // dialog instead of saving.
        if (!canEdit) {
            BeautifulDialog.show(this, "VIP专属功能",
                    "只有VIP用户可以编辑AI角色设定。开通会员后，保存的设定只对你自己的聊天生效。",
                    "知道了", null);
            return;
        }
        // Blocks repeat taps while a request is pending; the button is re-enabled only by
        // resetSaveButton in either callback or in the catch below.
        if (btnSave != null && !btnSave.isEnabled()) return;
        if (btnSave != null) {
            btnSave.setEnabled(false);
            btnSave.setAlpha(0.6f);
            btnSave.setText("保存中");
        }

        try {
            JSONObject body = new JSONObject();
            body.put("emotion", currentEmotion);
            body.put("plotSystem", etPlotSystem.getText().toString().trim());
            body.put("customSystemPrompt", etCustomSystemPrompt.getText().toString().trim());

            ApiClient.post("/api/me/settings/" + characterId, body, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String resp) {
                    runOnUiThread(() -> {
                        resetSaveButton();
                        BeautifulDialog.show(CharacterSettingsActivity.this,
                                "保存成功", "角色个性设定已更新，下次聊天时将生效。", "好的", null);
                    });
                }

                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        resetSaveButton();
                        Toast.makeText(CharacterSettingsActivity.this, error, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } catch (Exception e) {
            // Reached when building the JSON body or calling post throws before any callback runs,
            // so the button must be restored here.
            resetSaveButton();
            Toast.makeText(this, "保存失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void resetSaveButton() {
        if (btnSave == null) return;
        btnSave.setEnabled(true);
        btnSave.setAlpha(1.0f);
        btnSave.setText("保存");
    }

    private void resetToDefault() {
        if (!canEdit) {
            BeautifulDialog.show(this, "VIP专属功能",
                    "只有VIP用户可以恢复或编辑AI角色设定。", "知道了", null);
            return;
        }
        BeautifulDialog.show(this, "恢复默认设定",
                "确定清空你的专属设定，并恢复管理员默认角色设定吗？", "恢复默认", "取消", () -> {
                    ApiClient.delete("/api/me/settings/" + characterId, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(String body) {
                            runOnUiThread(() -> {
                                // The local fields are cleared to match the defaults instead of
                                // fetching the admin settings again, so the edit boxes show empty
                                // text after a reset.
                                currentEmotion = "auto";
                                etPlotSystem.setText("");
                                etCustomSystemPrompt.setText("");
                                setupEmotionButtons();
                                Toast.makeText(CharacterSettingsActivity.this,
                                        "已恢复默认设定", Toast.LENGTH_SHORT).show();
                            });
                        }

                        @Override
                        public void onError(String error) {
                            runOnUiThread(() -> Toast.makeText(CharacterSettingsActivity.this,
                                    error, Toast.LENGTH_SHORT).show());
                        }
                    });
                });
    }

    /**
     * Toggles only the text fields and the buttons' alpha, for example 0.5 when editing is off,
     * and leaves the buttons clickable so they can explain the restriction.
     */
    private void setEditState(boolean enabled) {
        if (tvVipHint != null) {
            tvVipHint.setText(enabled
                    ? "VIP专属：这里保存的设定只影响你自己的聊天，不会改变其他用户的系统角色。"
                    : "当前账号不是VIP，只能查看默认设定。开通VIP后可编辑并恢复默认。");
        }
        etPlotSystem.setEnabled(enabled);
        etCustomSystemPrompt.setEnabled(enabled);
        btnSave.setAlpha(enabled ? 1.0f : 0.5f);
        btnReset.setAlpha(enabled ? 1.0f : 0.5f);
    }

    private int dp(int value) {
        // The cast truncates, so 8 dp at density 1.33 gives 10.64 and becomes 10 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
