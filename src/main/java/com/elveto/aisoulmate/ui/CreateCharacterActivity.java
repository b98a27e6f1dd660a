/*
 * Lets the user create or edit their own chat character, either a plain AI role or a
 * style-reference role built from uploaded chat screenshots, and sends it to the server as JSON.
 * Radio groups, checkboxes and text watchers all call a shared set of update methods (role type,
 * visibility, VIP features, background, progress) that re-sync the view state after each change.
 * Picked images and videos return through onActivityResult, where they are size-checked,
 * compressed and held as Base64 data URLs in fields until submit. createOrUpdateCharacter
 * validates the form, builds one request body, and POSTs a new role or PUTs an existing one when
 * an edit id was passed in. VIP status is read from the locally stored user JSON and gates style
 * roles, moments and custom backgrounds.
 */
package com.elveto.aisoulmate.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.elveto.aisoulmate.App;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.ui.dialog.BeautifulDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edit mode depends only on whether the edit_id extra is present; the other edit_* extras just
 * pre-fill the form.
 */
public class CreateCharacterActivity extends AppCompatActivity {
    /**
     * These request codes tell the three picker results apart in onActivityResult, so each value
     * must stay distinct.
     */
    private static final int PICK_IMAGE = 100;
    private static final int PICK_SCREENSHOT = 101;
    private static final int PICK_BACKGROUND = 102;
    /**
     * Shown in the failure dialog and also searched for in server error text by
     * isContentPolicyError, so editing it changes both uses.
     */
    private static final String CONTENT_POLICY_MESSAGE = "内容不符合平台要求，请修改后再提交。";
    private TextView tvTitle;
    private ImageView ivAvatar;
    private EditText etName, etDescription, etGreeting, etPrompt, etTags, etStyleSample;
    private Button btnCreate;
    private TextView btnPickAvatar;
    private TextView btnAutofillPrompt;
    private TextView btnPickScreenshots;
    private TextView btnPickBackground;
    private TextView btnClearBackground;
    private RadioGroup rgVisibility;
    private RadioGroup rgRoleType;
    private RadioButton rbPublic;
    private RadioButton rbPrivate;
    private RadioButton rbAiRole;
    private RadioButton rbStyleReference;
    private TextView tvVisibilityHint;
    private LinearLayout sectionStyleReference;
    private CheckBox cbStyleConsent;
    private CheckBox cbMomentsEnabled;
    private TextView tvScreenshotCount;
    private TextView tvCreateProgress;
    private TextView tvBackgroundState;
    private TextView tvVipFeatureHint;
    private TextView tvBackgroundPreviewBadge;
    private ImageView ivBackgroundPreview;
    /**
     * Holds a newly picked avatar as a JPEG data URL. Empty means no new pick, and then submit
     * sends no avatar field.
     */
    private String avatarBase64 = "";
    /**
     * backgroundBase64 holds a newly picked file as a data URL, and backgroundUrl holds the server
     * URL passed in for editing. Picking a file empties the URL and clearing empties both, so
     * after either action at most one is non-empty. backgroundType is video, gif, image or empty.
     */
    private String backgroundBase64 = "";
    private String backgroundType = "";
    private String backgroundUrl = "";
    /**
     * Compressed screenshots for a style role, kept in pick order. addScreenshot stops at six
     * entries, and nothing in this class removes any.
     */
    private final List<String> screenshotBase64List = new ArrayList<>();
    /**
     * Null in create mode. Otherwise it is the id used in the PUT endpoint, and it also changes
     * the titles, button text and progress counting.
     */
    private String editingId = null;
    /**
     * Set by clearBackground and reset by a new background pick. When it is true and no new
     * background data is held, submit sends clearChatBackground.
     */
    private boolean clearBackgroundRequested = false;
    /**
     * Blocks a second submit while a request is in flight. setSubmitting is the only place that
     * changes it.
     */
    private boolean submitting = false;
    /**
     * Makes the VIP dialog appear only once per switch to the style role. updateRoleTypeState
     * resets it when the user leaves that role.
     */
    private boolean styleReferenceVipPromptShown = false;
    private RadioGroup rgGender;
    private RadioButton rbGenderFemale, rbGenderMale, rbGenderSecret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_character);
        tvTitle = findViewById(R.id.tv_title);
        ivAvatar = findViewById(R.id.iv_avatar);
        etName = findViewById(R.id.et_char_name);
        etDescription = findViewById(R.id.et_description);
        etGreeting = findViewById(R.id.et_greeting);
        etPrompt = findViewById(R.id.et_prompt);
        etTags = findViewById(R.id.et_tags);
        etStyleSample = findViewById(R.id.et_style_sample);
        btnCreate = findViewById(R.id.btn_create);
        btnPickAvatar = findViewById(R.id.btn_pick_avatar);
        btnAutofillPrompt = findViewById(R.id.btn_autofill_prompt);
        btnPickScreenshots = findViewById(R.id.btn_pick_screenshots);
        btnPickBackground = findViewById(R.id.btn_pick_background);
        btnClearBackground = findViewById(R.id.btn_clear_background);
        rgVisibility = findViewById(R.id.rg_visibility);
        rgRoleType = findViewById(R.id.rg_role_type);
        rbAiRole = findViewById(R.id.rb_ai_role);
        rbStyleReference = findViewById(R.id.rb_style_reference);
        rbPublic = findViewById(R.id.rb_public);
        rbPrivate = findViewById(R.id.rb_private);
        tvVisibilityHint = findViewById(R.id.tv_visibility_hint);
        sectionStyleReference = findViewById(R.id.section_style_reference);
        cbStyleConsent = findViewById(R.id.cb_style_consent);
        cbMomentsEnabled = findViewById(R.id.cb_moments_enabled);
        tvScreenshotCount = findViewById(R.id.tv_screenshot_count);
        tvCreateProgress = findViewById(R.id.tv_create_progress);
        tvBackgroundState = findViewById(R.id.tv_background_state);
        tvVipFeatureHint = findViewById(R.id.tv_vip_feature_hint);
        ivBackgroundPreview = findViewById(R.id.iv_background_preview);
        tvBackgroundPreviewBadge = findViewById(R.id.tv_background_preview_badge);
        rgGender = findViewById(R.id.rg_gender);
        rbGenderSecret = findViewById(R.id.rb_gender_secret);
        rbGenderFemale = findViewById(R.id.rb_gender_female);
        rbGenderMale = findViewById(R.id.rb_gender_male);
        // Listeners are attached before the edit extras are applied, so the setText and setChecked
        // calls below already run the update methods.
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        btnPickAvatar.setOnClickListener(v -> pickImage());
        ivAvatar.setOnClickListener(v -> pickImage());
        btnPickScreenshots.setOnClickListener(v -> pickScreenshots());
        btnPickBackground.setOnClickListener(v -> pickBackground());
        btnClearBackground.setOnClickListener(v -> clearBackground());
        findViewById(R.id.background_preview_box).setOnClickListener(v -> pickBackground());
        btnCreate.setOnClickListener(v -> createOrUpdateCharacter());
        btnAutofillPrompt.setOnClickListener(v -> autofillPrompt());
        rgVisibility.setOnCheckedChangeListener((group, checkedId) -> updateVisibilityHint());
        rgGender.setOnCheckedChangeListener((group, checkedId) -> updateGenderState());
        rgRoleType.setOnCheckedChangeListener((group, checkedId) -> updateRoleTypeState());
        // Must run before the edit fields are filled, so that each setText refreshes the progress
        // line.
        bindProgressWatchers();
        editingId = getIntent().getStringExtra("edit_id");
        if (editingId != null) {
            tvTitle.setText("编辑我的AI角色");
            btnCreate.setText("保存修改");
            // Role kind is set before visibility. Choosing a style role forces private, and a
            // later rbPublic check fires the group listener, which sends updateVisibilityHint back
            // to private for style roles.
            if ("style_reference".equals(getIntent().getStringExtra("edit_role_kind"))) rbStyleReference.setChecked(true);
            else rbAiRole.setChecked(true);
            etName.setText(getIntent().getStringExtra("edit_name"));
            etDescription.setText(getIntent().getStringExtra("edit_description"));
            etGreeting.setText(getIntent().getStringExtra("edit_greeting"));
            etPrompt.setText(getIntent().getStringExtra("edit_prompt"));
            etTags.setText(getIntent().getStringExtra("edit_tags"));
            // An unknown or missing gender extra selects secret.
            setGender(getIntent().getStringExtra("edit_gender"));
            loadExistingAvatar(getIntent().getStringExtra("edit_avatar"));
            if (cbMomentsEnabled != null) cbMomentsEnabled.setChecked(getIntent().getBooleanExtra("edit_moments_enabled", false));
            // The background type falls back to the URL's file extension when the type extra is
            // missing or not one of the three known values.
            backgroundUrl = safeString(getIntent().getStringExtra("edit_chat_background_url"));
            backgroundType = normalizeBackgroundType(backgroundUrl, getIntent().getStringExtra("edit_chat_background_type"));
            if (getIntent().getBooleanExtra("edit_private", false)) rbPrivate.setChecked(true);
            else rbPublic.setChecked(true);
        } else {
            rbPublic.setChecked(true);
        }
        // These run regardless of mode because setChecked on a button that is already checked
        // fires no listener. Without them, hints and enabled states could keep their layout
        // defaults.
        updateBackgroundState();
        updateVisibilityHint();
        updateGenderState();
        updateRoleTypeState();
        updateCreateProgress();
    }

    /**
     * Applies the role-type rules: a style role forces private, disables and dims public, shows
     * the style section and unchecks moments. The VIP dialog appears only when creating and only
     * for a non-VIP. For example, a non-VIP who picks style sees the dialog, and sees it again
     * after switching to AI and back, because the switch resets the flag.
     */
    private void updateRoleTypeState() {
        boolean styleRole = rbStyleReference != null && rbStyleReference.isChecked();
        if (!styleRole) {
            styleReferenceVipPromptShown = false;
        } else if (editingId == null && !isLocalVip() && !styleReferenceVipPromptShown) {
            styleReferenceVipPromptShown = true;
            showStyleReferenceVipDialog();
        }
        if (styleRole) {
            // Checking private fires the visibility group's listener, which runs
            // updateVisibilityHint.
            if (rbPrivate != null) rbPrivate.setChecked(true);
        }
        if (rbPublic != null) {
            rbPublic.setEnabled(!styleRole);
            rbPublic.setAlpha(styleRole ? 0.32f : (rbPublic.isChecked() ? 1f : 0.55f));
        }
        if (sectionStyleReference != null) sectionStyleReference.setVisibility(styleRole ? View.VISIBLE : View.GONE);
        // Unchecking fires the moments listener, which refreshes progress.
        if (styleRole && cbMomentsEnabled != null) cbMomentsEnabled.setChecked(false);
        if (rbAiRole != null) {
            rbAiRole.setTextColor(getColor(rbAiRole.isChecked() ? R.color.primary : R.color.text_primary));
            rbAiRole.setAlpha(rbAiRole.isChecked() ? 1f : 0.55f);
        }
        if (rbStyleReference != null) {
            rbStyleReference.setTextColor(getColor(rbStyleReference.isChecked() ? R.color.primary : R.color.text_primary));
            rbStyleReference.setAlpha(rbStyleReference.isChecked() ? 1f : 0.55f);
        }
        btnCreate.setText(actionButtonText(false));
        updateVisibilityHint();
        updateVipFeatureState();
        updateCreateProgress();
    }

    /**
     * Acts as the visibility group's listener, so it also forces private for style roles; a
     * programmatic public check cannot stand for them. Re-checking private inside its own listener
     * does not loop, because checking a button that is already checked fires no change.
     */
    private void updateVisibilityHint() {
        if (tvVisibilityHint == null) return;
        boolean styleRole = rbStyleReference != null && rbStyleReference.isChecked();
        if (styleRole && rbPrivate != null) rbPrivate.setChecked(true);
        rbPublic.setEnabled(!styleRole);
        // Public is highlighted only when it is checked and the role is not a style role.
        rbPublic.setTextColor(getColor(rbPublic.isChecked() && !styleRole ? R.color.primary : R.color.text_primary));
        rbPrivate.setTextColor(getColor(rbPrivate.isChecked() ? R.color.primary : R.color.text_primary));
        rbPublic.setAlpha(styleRole ? 0.32f : (rbPublic.isChecked() ? 1f : 0.55f));
        rbPrivate.setAlpha(rbPrivate.isChecked() ? 1f : 0.55f);
        if (styleRole) {
            tvVisibilityHint.setText("模拟真人角色只能设为私密，仅你自己可见；后台可审核管理，但不会进入发现页公开展示。");
            updateCreateProgress();
            return;
        }
        tvVisibilityHint.setText(rbPrivate.isChecked()
                ? "私密角色只会出现在你的账号里，后台可同步管理，但不会进入发现页公开展示。"
                : "公开角色会同步到管理后台，审核启用后可在发现页展示给其他用户。");
        updateCreateProgress();
    }

    /**
     * Moments can be used only by a VIP on an AI role; otherwise it is unchecked, disabled and
     * dimmed. It ends by calling updateBackgroundState.
     */
    private void updateVipFeatureState() {
        boolean vip = isLocalVip();
        boolean styleRole = rbStyleReference != null && rbStyleReference.isChecked();
        if (cbMomentsEnabled != null) {
            if (!vip || styleRole) cbMomentsEnabled.setChecked(false);
            cbMomentsEnabled.setEnabled(vip && !styleRole);
            cbMomentsEnabled.setAlpha(vip && !styleRole ? 1f : 0.45f);
        }
        if (btnPickBackground != null) {
            btnPickBackground.setAlpha(vip ? 1f : 0.55f);
            // updateBackgroundState overwrites this text at the end of the method. It shows the
            // change wording whenever a background exists, even for a non-VIP.
            btnPickBackground.setText(vip
                    ? ((backgroundUrl.isEmpty() && backgroundBase64.isEmpty()) ? "选择聊天背景" : "更换聊天背景")
                    : "VIP专属背景");
        }
        if (btnClearBackground != null) {
            boolean hasBg = !backgroundUrl.isEmpty() || !backgroundBase64.isEmpty();
            btnClearBackground.setAlpha(hasBg ? 1f : 0.55f);
            btnClearBackground.setText(hasBg ? "清空背景" : "无需清空");
        }
        if (tvVipFeatureHint != null) {
            if (!vip) {
                tvVipFeatureHint.setText(styleRole
                        ? "你可以先完整浏览和填写模拟真人页面；创建模拟真人需要VIP，点击底部按钮会前往充值中心。"
                        : "VIP会员可开启角色朋友圈、上传图片/GIF/MP4动态聊天背景；普通用户可先创建角色，开通VIP后再设置。");
            } else if (styleRole) {
                tvVipFeatureHint.setText("模拟真人角色固定为私密，不能开启朋友圈；可设置专属聊天背景，保存后同步到后台。");
            } else {
                tvVipFeatureHint.setText("可开启角色朋友圈，也可上传专属动态聊天背景；保存后同步到APP管理后台和MySQL。");
            }
        }
        updateBackgroundState();
    }

    /**
     * Highlights only the checked gender button with the primary colour and full opacity. It
     * returns early if any of the three buttons is unbound.
     */
    private void updateGenderState() {
        if (rbGenderSecret == null || rbGenderFemale == null || rbGenderMale == null) return;
        rbGenderSecret.setTextColor(getColor(rbGenderSecret.isChecked() ? R.color.primary : R.color.text_primary));
        rbGenderFemale.setTextColor(getColor(rbGenderFemale.isChecked() ? R.color.primary : R.color.text_primary));
        rbGenderMale.setTextColor(getColor(rbGenderMale.isChecked() ? R.color.primary : R.color.text_primary));
        rbGenderSecret.setAlpha(rbGenderSecret.isChecked() ? 1f : 0.55f);
        rbGenderFemale.setAlpha(rbGenderFemale.isChecked() ? 1f : 0.55f);
        rbGenderMale.setAlpha(rbGenderMale.isChecked() ? 1f : 0.55f);
    }

    private void bindProgressWatchers() {
        // A single watcher is shared by all six text fields, and only onTextChanged does any work.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateCreateProgress(); }
            @Override public void afterTextChanged(Editable s) {}
        };
        etName.addTextChangedListener(watcher);
        etDescription.addTextChangedListener(watcher);
        etGreeting.addTextChangedListener(watcher);
        etPrompt.addTextChangedListener(watcher);
        etTags.addTextChangedListener(watcher);
        etStyleSample.addTextChangedListener(watcher);
        if (cbStyleConsent != null) cbStyleConsent.setOnCheckedChangeListener((buttonView, isChecked) -> updateCreateProgress());
        if (cbMomentsEnabled != null) {
            // Undoes a check made by a non-VIP or on a style role. The setChecked(false) inside
            // re-enters this listener with isChecked false, which only refreshes progress.
            cbMomentsEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked && !isLocalVip()) {
                    cbMomentsEnabled.setChecked(false);
                    BeautifulDialog.show(this, "VIP专属功能", "开启角色朋友圈需要VIP会员。", "知道了", null);
                    return;
                }
                if (isChecked && rbStyleReference != null && rbStyleReference.isChecked()) {
                    cbMomentsEnabled.setChecked(false);
                    Toast.makeText(this, "模拟真人角色不能开启朋友圈", Toast.LENGTH_SHORT).show();
                    return;
                }
                updateCreateProgress();
            });
        }
    }

    /**
     * Counts filled steps out of 5, or 6 for a style role, and names the first missing step in
     * field order. Description or tags alone is enough for that step, and the avatar step counts
     * as done in edit mode even without a new pick. Example: a new AI role with only name and
     * greeting shows 2/5 with the avatar hint. The text turns the primary colour once done reaches
     * total.
     */
    private void updateCreateProgress() {
        if (tvCreateProgress == null || etName == null) return;
        int total;
        int done = 0;
        boolean styleRole = rbStyleReference != null && rbStyleReference.isChecked();
        String missing = "";
        total = styleRole ? 6 : 5;
        if (!etName.getText().toString().trim().isEmpty()) done++; else missing = "先填写角色名称";
        if (!avatarBase64.isEmpty() || editingId != null) done++; else if (missing.isEmpty()) missing = "建议选择头像";
        if (!etDescription.getText().toString().trim().isEmpty() || !etTags.getText().toString().trim().isEmpty()) done++; else if (missing.isEmpty()) missing = "补充简介或标签";
        if (!etGreeting.getText().toString().trim().isEmpty()) done++; else if (missing.isEmpty()) missing = "填写开场白";
        if (!etPrompt.getText().toString().trim().isEmpty()) done++; else if (missing.isEmpty()) missing = "补充人设";
        if (styleRole) {
            // The style step needs at least one screenshot and a checked consent box together.
            if (!screenshotBase64List.isEmpty() && cbStyleConsent != null && cbStyleConsent.isChecked()) done++;
            else if (missing.isEmpty()) missing = "上传授权截图并确认授权";
        }
        if (missing.isEmpty()) missing = "可以创建并同步到后台";
        tvCreateProgress.setText("完成度 " + done + "/" + total + " · " + missing);
        tvCreateProgress.setTextColor(getColor(done >= total ? R.color.primary : R.color.text_secondary));
    }

    /**
     * Fills only fields that are empty, and requires a name first. The description field is never
     * written: the fallback description appears only inside the generated prompt. The identity
     * phrase follows the selected gender, and secret gets the neutral one.
     */
    private void autofillPrompt() {
        String name = etName.getText().toString().trim();
        String desc = etDescription.getText().toString().trim();
        String gender = selectedGender();
        if (name.isEmpty()) {
            Toast.makeText(this, "先给角色起个名字", Toast.LENGTH_SHORT).show();
            etName.requestFocus();
            return;
        }
        String identity;
        if ("female".equals(gender)) identity = "温柔自然的女性AI伙伴";
        else if ("male".equals(gender)) identity = "真诚可靠的男性AI伙伴";
        else identity = "独特的AI伙伴";
        if (desc.isEmpty()) desc = "会认真倾听用户，陪用户聊天、复盘心情和分享日常";
        if (etGreeting.getText().toString().trim().isEmpty()) {
            etGreeting.setText("嗨，我是" + name + "。今天想和我聊点什么？我会认真听你说。");
        }
        if (etPrompt.getText().toString().trim().isEmpty()) {
            etPrompt.setText("你是" + name + "，一个" + identity + "。你的简介是：" + desc + "。\n" +
                    "你说话自然、真诚、有边界感，像真实朋友一样回应用户。\n" +
                    "你会记住用户表达过的重要偏好，避免机械说教，优先用温暖、具体、简短的方式陪伴。");
        }
        if (etTags.getText().toString().trim().isEmpty()) etTags.setText("陪伴,治愈,聊天");
        Toast.makeText(this, "已补全开场白和人设，可继续微调", Toast.LENGTH_SHORT).show();
    }

    /**
     * Single image pick; the result returns under PICK_IMAGE.
     */
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    /**
     * Multiple selection is allowed, so results may come back as ClipData or as a single data URI.
     */
    private void pickScreenshots() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, "选择聊天截图"), PICK_SCREENSHOT);
    }

    /**
     * The VIP check comes before the picker opens. The wildcard type is narrowed to images and MP4
     * through EXTRA_MIME_TYPES.
     */
    private void pickBackground() {
        if (!isLocalVip()) {
            BeautifulDialog.show(this, "VIP专属功能", "自定义动态聊天背景需要VIP会员。支持图片、GIF和MP4，开通后即可为角色设置专属氛围。", "知道了", null);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/mp4"});
        startActivityForResult(Intent.createChooser(intent, "选择聊天背景"), PICK_BACKGROUND);
    }

    /**
     * Only marks the background for clearing; the server changes on submit. When nothing is set,
     * the flag stays unchanged.
     */
    private void clearBackground() {
        if (backgroundUrl.isEmpty() && backgroundBase64.isEmpty()) {
            Toast.makeText(this, "当前没有设置聊天背景", Toast.LENGTH_SHORT).show();
            return;
        }
        backgroundBase64 = "";
        backgroundType = "";
        backgroundUrl = "";
        clearBackgroundRequested = true;
        updateBackgroundState();
        Toast.makeText(this, "已清空聊天背景，保存后同步后台", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            try {
                // The avatar is read in full with no read cap; the 1 MB limit is checked after
                // compression.
                byte[] raw = readBytes(getContentResolver().openInputStream(uri), Integer.MAX_VALUE);
                Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
                if (bitmap == null) {
                    Toast.makeText(this, "图片格式不支持", Toast.LENGTH_SHORT).show();
                    return;
                }
                byte[] jpg = compressAvatar(bitmap);
                if (jpg.length > 1024 * 1024) {
                    Toast.makeText(this, "图片压缩后仍超过1MB，请换一张更小的图片", Toast.LENGTH_LONG).show();
                    return;
                }
                // The preview is decoded from the compressed JPEG so it shows what will be
                // uploaded. It falls back to the original bitmap if that decode fails.
                Bitmap preview = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
                ivAvatar.setImageBitmap(preview != null ? preview : bitmap);
                // NO_WRAP keeps the Base64 text free of line breaks inside the data URL.
                avatarBase64 = "data:image/jpeg;base64," + Base64.encodeToString(jpg, Base64.NO_WRAP);
                updateCreateProgress();
                Toast.makeText(this, "头像已选择", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (requestCode == PICK_SCREENSHOT && resultCode == RESULT_OK && data != null) {
            try {
                // Each pick takes at most six clip items, and addScreenshot also stops at six in
                // total. Example: with four already held and five picked, two are added.
                if (data.getClipData() != null) {
                    int count = Math.min(6, data.getClipData().getItemCount());
                    for (int i = 0; i < count; i++) {
                        addScreenshot(data.getClipData().getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    addScreenshot(data.getData());
                }
                updateScreenshotCount();
                updateCreateProgress();
            } catch (Exception e) {
                Toast.makeText(this, "读取聊天截图失败", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Background picks are handled only as a single data URI.
        if (requestCode == PICK_BACKGROUND && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                addChatBackground(data.getData());
            } catch (Exception e) {
                Toast.makeText(this, "读取聊天背景失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void addChatBackground(Uri uri) throws Exception {
        byte[] raw = readBytes(getContentResolver().openInputStream(uri), 12 * 1024 * 1024);
        // Reading stops just past 12 MB, so a larger file is not held in memory whole. The 12 MB
        // limit applies to raw bytes, and Base64 then adds a third, so 12 MB becomes about 16 MB
        // of text in the request.
        if (raw.length > 12 * 1024 * 1024) {
            Toast.makeText(this, "背景文件不能超过12MB", Toast.LENGTH_LONG).show();
            return;
        }
        // Uses the resolver's MIME type first and falls back to the URI suffix. A URI with neither
        // a type nor a known suffix becomes image/jpeg and goes down the bitmap path.
        String mime = safeString(getContentResolver().getType(uri)).toLowerCase();
        if (mime.isEmpty()) mime = mimeFromUri(uri);
        if (mime.startsWith("video/")) {
            // Any video type other than exactly video/mp4 is rejected.
            if (!"video/mp4".equals(mime)) {
                Toast.makeText(this, "视频背景仅支持MP4", Toast.LENGTH_SHORT).show();
                return;
            }
            backgroundBase64 = "data:video/mp4;base64," + Base64.encodeToString(raw, Base64.NO_WRAP);
            backgroundType = "video";
        } else if ("image/gif".equals(mime)) {
            backgroundBase64 = "data:image/gif;base64," + Base64.encodeToString(raw, Base64.NO_WRAP);
            backgroundType = "gif";
        } else {
            // Every other image, including PNG and WebP, is decoded and re-encoded as JPEG.
            Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            if (bitmap == null) {
                Toast.makeText(this, "背景格式不支持", Toast.LENGTH_SHORT).show();
                return;
            }
            byte[] jpg = compressBackgroundImage(bitmap);
            if (jpg.length > 12 * 1024 * 1024) {
                Toast.makeText(this, "背景图片压缩后仍超过12MB", Toast.LENGTH_LONG).show();
                return;
            }
            backgroundBase64 = "data:image/jpeg;base64," + Base64.encodeToString(jpg, Base64.NO_WRAP);
            backgroundType = "image";
        }
        // New data replaces the server URL and cancels any pending clear, so submit sends the new
        // file rather than clearChatBackground.
        backgroundUrl = "";
        clearBackgroundRequested = false;
        updateBackgroundState();
        updateCreateProgress();
        Toast.makeText(this, "聊天背景已选择，保存后同步后台", Toast.LENGTH_SHORT).show();
    }

    /**
     * Images that cannot be decoded are skipped without a message. Nothing is added once six are
     * held.
     */
    private void addScreenshot(Uri uri) throws Exception {
        if (screenshotBase64List.size() >= 6) return;
        byte[] raw = readBytes(getContentResolver().openInputStream(uri), Integer.MAX_VALUE);
        Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
        if (bitmap == null) return;
        byte[] jpg = compressReferenceImage(bitmap);
        screenshotBase64List.add("data:image/jpeg;base64," + Base64.encodeToString(jpg, Base64.NO_WRAP));
    }

    /**
     * Scales the longest side down to 1400 px, then tries qualities 82, 74, 66, 58 and 50,
     * stopping once the output is under 1500 KB. The last attempt is returned even if it is
     * larger. Example: 3000x2000 gives a ratio of about 0.4667, so the image becomes 1400x933.
     */
    private byte[] compressReferenceImage(Bitmap original) {
        Bitmap bitmap = original;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int maxSide = 1400;
        if (Math.max(width, height) > maxSide) {
            float ratio = (float) maxSide / Math.max(width, height);
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * ratio), Math.round(height * ratio), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 82;
        // Lower the JPEG quality step by step until the size fits or the quality floor is reached
        do {
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 8;
        } while (out.size() > 1500 * 1024 && quality >= 50);
        return out.toByteArray();
    }

    /**
     * Caps the longest side at 1920 px and tries qualities 86, 78, 70, 62 and 54 against an 11 MB
     * target; the caller rejects anything above 12 MB. Example: 4032x3024 gives a ratio of about
     * 0.476, so the image becomes 1920x1440.
     */
    private byte[] compressBackgroundImage(Bitmap original) {
        Bitmap bitmap = original;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int maxSide = 1920;
        if (Math.max(width, height) > maxSide) {
            float ratio = (float) maxSide / Math.max(width, height);
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * ratio), Math.round(height * ratio), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 86;
        // Lower the JPEG quality step by step until the size fits or the quality floor is reached
        do {
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 8;
        } while (out.size() > 11 * 1024 * 1024 && quality >= 52);
        return out.toByteArray();
    }

    /**
     * The status text checks, in order: new data, then server URL, then pending clear, then none.
     * Afterwards it redraws the preview and the background buttons.
     */
    private void updateBackgroundState() {
        if (tvBackgroundState == null) return;
        String text;
        if (!backgroundBase64.isEmpty()) text = "已选择" + backgroundTypeLabel(backgroundType) + "，保存后同步到APP管理后台。";
        else if (!backgroundUrl.isEmpty()) text = "已设置" + backgroundTypeLabel(backgroundType) + "：" + backgroundUrl;
        else if (clearBackgroundRequested) text = "已清空聊天背景，保存后同步到APP管理后台。";
        else text = "未设置聊天背景，支持图片、GIF、MP4，建议竖屏9:16且不超过12MB。";
        tvBackgroundState.setText(text);
        renderBackgroundPreview();
        boolean hasBg = !backgroundUrl.isEmpty() || !backgroundBase64.isEmpty();
        if (btnClearBackground != null) {
            btnClearBackground.setAlpha(hasBg ? 1f : 0.55f);
            btnClearBackground.setText(hasBg ? "清空背景" : "无需清空");
        }
        if (btnPickBackground != null) {
            btnPickBackground.setText(hasBg ? "更换聊天背景" : (isLocalVip() ? "选择聊天背景" : "VIP专属背景"));
        }
    }

    private void renderBackgroundPreview() {
        if (ivBackgroundPreview == null || tvBackgroundPreviewBadge == null) return;
        // For a data URL the suffix never matches, so the stored backgroundType decides.
        String type = normalizeBackgroundType(backgroundUrl, backgroundType);
        if (!backgroundBase64.isEmpty()) type = normalizeBackgroundType(backgroundBase64, backgroundType);
        if (backgroundBase64.isEmpty() && backgroundUrl.isEmpty()) {
            ivBackgroundPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ivBackgroundPreview.setImageResource(android.R.drawable.ic_menu_gallery);
            ivBackgroundPreview.setAlpha(0.55f);
            tvBackgroundPreviewBadge.setText(clearBackgroundRequested ? "保存后清空" : "未设置背景");
            return;
        }
        ivBackgroundPreview.setAlpha(1f);
        // A video shows a play icon instead of a decoded frame.
        if ("video".equals(type)) {
            ivBackgroundPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ivBackgroundPreview.setImageResource(android.R.drawable.ic_media_play);
            tvBackgroundPreviewBadge.setText("MP4动态背景");
            return;
        }
        ivBackgroundPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Glide loads either the data URL directly or the server path resolved by
        // ApiClient.absoluteUrl.
        String imageSource = !backgroundBase64.isEmpty() ? backgroundBase64 : ApiClient.absoluteUrl(backgroundUrl);
        Glide.with(this).load(imageSource)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_gallery)
                .centerCrop()
                .into(ivBackgroundPreview);
        tvBackgroundPreviewBadge.setText("gif".equals(type) ? "GIF动态背景" : "图片背景");
    }

    /**
     * Anything other than video or gif, including an empty type, is labelled as an image
     * background.
     */
    private String backgroundTypeLabel(String type) {
        if ("video".equals(type)) return "MP4动态背景";
        if ("gif".equals(type)) return "GIF动态背景";
        return "图片背景";
    }

    private void updateScreenshotCount() {
        if (tvScreenshotCount != null) {
            tvScreenshotCount.setText(screenshotBase64List.isEmpty() ? "未上传截图" : "已上传 " + screenshotBase64List.size() + " 张截图");
        }
    }

    /**
     * Caps the longest side at 1024 px and tries qualities 88 down to 56 against a 920 KB target;
     * the caller then rejects anything over 1 MB. Example: 4000x3000 gives a ratio of 0.256, so
     * the image becomes 1024x768.
     */
    private byte[] compressAvatar(Bitmap original) {
        Bitmap bitmap = original;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int maxSide = 1024;
        if (Math.max(width, height) > maxSide) {
            float ratio = (float) maxSide / Math.max(width, height);
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * ratio), Math.round(height * ratio), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 88;
        // Lower the JPEG quality step by step until the size fits or the quality floor is reached
        do {
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 8;
        } while (out.size() > 920 * 1024 && quality >= 52);
        return out.toByteArray();
    }

    /**
     * Reads the stream to the end, or until more than limit bytes are read, and closes it. The
     * callers apply their size limits afterwards.
     */
    private byte[] readBytes(InputStream is, int limit) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // The size check runs before each 4096-byte read, so the result can go past the limit by
        // up to one buffer, and going past is the oversize signal. With a 12 MB limit, a file of
        // exactly 12 MB passes, while 12 MB plus one byte returns limit+1 bytes and is rejected.
        // With Integer.MAX_VALUE the check never stops the read.
        try (is) {
            while (os.size() <= limit && (read = is.read(buffer, 0, buffer.length)) != -1) os.write(buffer, 0, read);
        }
        os.flush();
        return os.toByteArray();
    }

    /**
     * A non-VIP on a style role goes to the recharge screen before any field is validated. After
     * that the checks run in order: name, name length, greeting, visibility, consent, screenshots.
     * The first failure shows a message and stops.
     */
    private void createOrUpdateCharacter() {
        if (submitting) return;
        String name = etName.getText().toString().trim();
        String description = etDescription.getText().toString().trim();
        String greeting = etGreeting.getText().toString().trim();
        String prompt = etPrompt.getText().toString().trim();
        String tags = etTags.getText().toString().trim();
        boolean styleReferenceRole = rbStyleReference != null && rbStyleReference.isChecked();
        // A style role is always sent as private, whatever the radio shows.
        boolean isPrivate = styleReferenceRole || rbPrivate.isChecked();
        String gender = selectedGender();
        if (styleReferenceRole && !isLocalVip()) {
            openRecharge();
            return;
        }
        if (name.isEmpty()) {
            Toast.makeText(this, "请输入角色名称", Toast.LENGTH_SHORT).show();
            etName.requestFocus();
            return;
        }
        // length() counts UTF-16 units, so 24 Chinese characters pass, but a character outside the
        // Basic Multilingual Plane counts as two.
        if (name.length() > 24) {
            Toast.makeText(this, "角色名称最多24个字", Toast.LENGTH_SHORT).show();
            etName.requestFocus();
            return;
        }
        if (greeting.isEmpty()) {
            Toast.makeText(this, "请输入开场白，或先点智能补全人设", Toast.LENGTH_SHORT).show();
            etGreeting.requestFocus();
            return;
        }
        if (rgVisibility.getCheckedRadioButtonId() == View.NO_ID) {
            Toast.makeText(this, "请选择公开或私密", Toast.LENGTH_SHORT).show();
            return;
        }
        if (styleReferenceRole && !cbStyleConsent.isChecked()) {
            Toast.makeText(this, "请确认已获得聊天截图和风格参考授权", Toast.LENGTH_SHORT).show();
            return;
        }
        if (styleReferenceRole && screenshotBase64List.isEmpty()) {
            Toast.makeText(this, "请先上传至少一张聊天截图", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the body is built so a second tap is ignored. Every callback path and the
        // catch below reset it.
        setSubmitting(true);

        try {
            JSONObject body = new JSONObject();
            body.put("name", name);
            body.put("description", description);
            body.put("greeting", greeting);
            body.put("gender", gender);
            String defaultPrompt = "你是" + name + "，请用自然、真实的方式与用户聊天，像真人一样有情感和个性。";
            if (!description.isEmpty()) {
                defaultPrompt += " 你的简介是：" + description;
            }
            // The default prompt is used only when the prompt field is empty, and it appends the
            // description when one exists.
            body.put("systemPrompt", prompt.isEmpty() ? defaultPrompt : prompt);
            JSONArray tagArray = new JSONArray();
            // Splits on ASCII commas, full-width commas and enumeration commas, and drops blank
            // pieces. Example: "a,,b、 c" becomes ["a","b","c"].
            for (String tag : tags.split("[,，、]")) {
                if (!tag.trim().isEmpty()) tagArray.put(tag.trim());
            }
            body.put("tags", tagArray);
            body.put("isPrivate", isPrivate);
            // isPublic is always the opposite of isPrivate.
            body.put("isPublic", !isPrivate);
            // Always false for a style role, even if the box was left checked.
            body.put("momentsEnabled", !styleReferenceRole && cbMomentsEnabled != null && cbMomentsEnabled.isChecked());
            // Only a newly picked avatar is sent; otherwise the body has no avatar key.
            if (!avatarBase64.isEmpty()) body.put("avatar", avatarBase64);
            // Three cases: new data sends the file and its type, a pending clear sends
            // clearChatBackground, and otherwise there is no background key.
            if (!backgroundBase64.isEmpty()) {
                body.put("chatBackground", backgroundBase64);
                body.put("chatBackgroundType", backgroundType);
            } else if (clearBackgroundRequested) {
                body.put("clearChatBackground", true);
            }
            if (styleReferenceRole) {
                body.put("roleKind", "style_reference");
                // Safe to send as true here, because the validation above already required the
                // consent box to be checked.
                body.put("consentConfirmed", true);
                body.put("styleReferenceText", etStyleSample.getText().toString().trim());
                JSONArray screenshots = new JSONArray();
                for (String image : screenshotBase64List) screenshots.put(image);
                body.put("styleScreenshots", screenshots);
            } else {
                body.put("roleKind", "ai");
            }
            String endpoint = editingId != null ? "/api/my/characters/" + editingId : "/api/my/characters";
            ApiClient.ApiCallback callback = new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    // Both callbacks switch to the UI thread before touching views.
                    runOnUiThread(() -> {
                        setSubmitting(false);
                        // The result is set before the dialog opens, so the caller receives
                        // RESULT_OK. The activity finishes from the dialog's callback.
                        setResult(RESULT_OK);
                        String title = editingId != null ? "角色已保存" : "角色已创建";
                        String msg = isPrivate ? "私密角色已同步到你的角色列表和管理后台。" : "公开角色已同步到管理后台，启用后可在发现页展示。";
                        BeautifulDialog.show(CreateCharacterActivity.this, title, msg, "知道了", null, () -> {
                            finish();
                        });
                    });
                }
                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        setSubmitting(false);
                        if (isContentPolicyError(error)) {
                            BeautifulDialog.show(CreateCharacterActivity.this, "提交失败", CONTENT_POLICY_MESSAGE, "知道了", null);
                        } else {
                            Toast.makeText(CreateCharacterActivity.this, "操作失败: " + error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            };
            // Edit mode PUTs to the id path; create mode POSTs to the collection path.
            if (editingId != null) ApiClient.put(endpoint, body, callback);
            else ApiClient.post(endpoint, body, callback);
        } catch (Exception e) {
            setSubmitting(false);
            Toast.makeText(this, "操作失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Matches either the local message text or the CONTENT_POLICY_VIOLATION token anywhere in the
     * error; a null error never matches.
     */
    private boolean isContentPolicyError(String error) {
        if (error == null) return false;
        return error.contains(CONTENT_POLICY_MESSAGE) || error.contains("CONTENT_POLICY_VIOLATION");
    }

    /**
     * Reads the camelCase key first and falls back to the snake_case key. If the stored JSON fails
     * to parse, the result is false. It is re-read on every call, so a VIP change takes effect on
     * the next check.
     */
    private boolean isLocalVip() {
        try {
            JSONObject user = new JSONObject(App.getInstance().getUserJson());
            return user.optBoolean("isVip", user.optBoolean("is_vip", false));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Disables the buttons that start picks, autofill or submit. The button label comes from
     * actionButtonText.
     */
    private void setSubmitting(boolean value) {
        submitting = value;
        btnCreate.setEnabled(!value);
        btnPickAvatar.setEnabled(!value);
        btnAutofillPrompt.setEnabled(!value);
        if (btnPickScreenshots != null) btnPickScreenshots.setEnabled(!value);
        if (btnPickBackground != null) btnPickBackground.setEnabled(!value);
        if (btnClearBackground != null) btnClearBackground.setEnabled(!value);
        btnCreate.setAlpha(value ? 0.65f : 1f);
        btnCreate.setText(actionButtonText(value));
    }

    /**
     * Priority order: the submitting label, then edit mode, then the VIP upsell for a non-VIP on a
     * style role, then the create label for the role type.
     */
    private String actionButtonText(boolean submittingState) {
        boolean styleRole = rbStyleReference != null && rbStyleReference.isChecked();
        if (submittingState) return editingId != null ? "保存中..." : "创建中...";
        if (editingId != null) return "保存修改";
        if (styleRole && !isLocalVip()) return "开通VIP创建模拟真人";
        return styleRole ? "创建模拟真人" : "创建角色";
    }

    /**
     * The confirm button opens the recharge screen; cancel leaves the form as it is.
     */
    private void showStyleReferenceVipDialog() {
        BeautifulDialog.show(this, "VIP专属功能",
                "模拟真人需要VIP会员才可以创建。你可以先完整浏览和填写本页面；点取消继续查看，点充值前往开通。",
                "充值", "取消", this::openRecharge);
    }

    /**
     * The form activity is not finished, so the user returns to the filled form.
     */
    private void openRecharge() {
        startActivity(new Intent(this, RechargeActivity.class));
    }

    /**
     * Returns secret when neither female nor male is checked, including when no button is checked.
     */
    private String selectedGender() {
        if (rbGenderFemale.isChecked()) return "female";
        if (rbGenderMale.isChecked()) return "male";
        return "secret";
    }

    /**
     * Null or any unrecognised value selects secret.
     */
    private void setGender(String gender) {
        if ("female".equals(gender)) {
            rbGenderFemale.setChecked(true);
        } else if ("male".equals(gender)) {
            rbGenderMale.setChecked(true);
        } else {
            rbGenderSecret.setChecked(true);
        }
    }

    /**
     * Null or empty keeps the current image. Otherwise the server path is resolved by
     * ApiClient.absoluteUrl and center-cropped.
     */
    private void loadExistingAvatar(String avatar) {
        if (avatar == null || avatar.isEmpty()) return;
        Glide.with(this).load(ApiClient.absoluteUrl(avatar))
                .placeholder(android.R.drawable.ic_menu_camera)
                .error(android.R.drawable.ic_menu_camera)
                .centerCrop()
                .into(ivAvatar);
    }

    /**
     * Turns null into empty and trims whitespace.
     */
    private String safeString(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A known type wins, then the URL suffix, then image for any non-empty URL. Example:
     * (".../bg.MP4", null) gives video, and ("", null) gives empty.
     */
    private String normalizeBackgroundType(String url, String type) {
        String typeLower = safeString(type).toLowerCase();
        if ("video".equals(typeLower) || "gif".equals(typeLower) || "image".equals(typeLower)) return typeLower;
        String urlLower = safeString(url).toLowerCase();
        if (urlLower.endsWith(".mp4")) return "video";
        if (urlLower.endsWith(".gif")) return "gif";
        return urlLower.isEmpty() ? "" : "image";
    }

    /**
     * Unknown or missing suffixes default to image/jpeg, which sends the file down the bitmap
     * decode path.
     */
    private String mimeFromUri(Uri uri) {
        String value = safeString(uri == null ? "" : uri.toString()).toLowerCase();
        if (value.endsWith(".mp4")) return "video/mp4";
        if (value.endsWith(".gif")) return "image/gif";
        if (value.endsWith(".webp")) return "image/webp";
        if (value.endsWith(".png")) return "image/png";
        if (value.endsWith(".jpg") || value.endsWith(".jpeg")) return "image/jpeg";
        return "image/jpeg";
    }
}
