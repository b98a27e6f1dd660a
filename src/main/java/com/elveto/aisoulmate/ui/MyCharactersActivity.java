/*
 * Shows the characters returned by /api/my/characters in a swipe-to-refresh list, and lets the
 * user create, edit, delete or start a chat with each one. Every change goes through ApiClient: a
 * GET fills the shared characters list, a confirmed DELETE removes one entry, and a POST to
 * /api/sessions opens ChatActivity with the new session. Create and edit both open
 * CreateCharacterActivity for a result, and any RESULT_OK triggers a full reload. The inner
 * adapter reads characters directly by position, so the list must change only alongside the
 * matching notify call and a call to updateListState, which switches between the list and the
 * empty/status panel.
 */
package com.elveto.aisoulmate.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.ui.dialog.BeautifulDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCharactersActivity extends AppCompatActivity {

    /**
     * Both request codes are passed to startActivityForResult, but onActivityResult never checks
     * requestCode, so a successful create and a successful edit both just reload the list.
     */
    private static final int REQUEST_CREATE = 200;
    private static final int REQUEST_EDIT = 201;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private View emptyView;
    private Button btnCreate;
    private TextView tvEmptyTitle;
    private TextView tvEmptySubtitle;
    private MyCharAdapter adapter;
    /**
     * Single source of truth for the adapter: adapter positions index straight into this list, and
     * it is refilled by loadMyCharacters and shrunk by doDeleteCharacter.
     */
    private final List<JSONObject> characters = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_characters);

        swipeRefresh = findViewById(R.id.swipe_refresh_my_chars);
        recyclerView = findViewById(R.id.rv_my_chars);
        emptyView = findViewById(R.id.empty_view);
        btnCreate = findViewById(R.id.btn_create_new);
        tvEmptyTitle = findViewById(R.id.tv_empty_title);
        tvEmptySubtitle = findViewById(R.id.tv_empty_subtitle);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        btnCreate.setOnClickListener(v -> openCreatePage());
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.accent);
        // A swipe calls the same loader as the first load; the spinner is switched off again in
        // finishRefresh on every outcome.
        swipeRefresh.setOnRefreshListener(this::loadMyCharacters);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyCharAdapter();
        recyclerView.setAdapter(adapter);

        loadMyCharacters();
    }

    private void openCreatePage() {
        Intent intent = new Intent(this, CreateCharacterActivity.class);
        startActivityForResult(intent, REQUEST_CREATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is ignored, so any child activity that returns RESULT_OK causes a fresh GET.
        if (resultCode == RESULT_OK) {
            loadMyCharacters();
        }
    }

    private void loadMyCharacters() {
        // During a swipe the spinner already shows progress, so the loading text in the empty
        // panel is shown only for non-swipe loads (first open and returns from create/edit); it
        // also hides the list until the response arrives.
        if (swipeRefresh == null || !swipeRefresh.isRefreshing()) {
            showEmptyState("正在加载角色...", "正在同步管理后台里的角色数据");
        }
        ApiClient.get("/api/my/characters", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    // The response must be a top-level JSON array; an object or malformed body
                    // throws here and lands in the parse-failure branch below.
                    JSONArray list = new JSONArray(json);
                    characters.clear();
                    for (int i = 0; i < list.length(); i++) characters.add(list.getJSONObject(i));
                    // View and adapter updates are posted to the main thread.
                    runOnUiThread(() -> {
                        finishRefresh();
                        adapter.notifyDataSetChanged();
                        // Chooses between the empty-state message and the list after the new data
                        // is in place.
                        updateListState();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        finishRefresh();
                        showEmptyState("角色加载失败", "数据解析失败，请稍后重试");
                    });
                }
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    finishRefresh();
                    showEmptyState("角色加载失败", "请检查网络后重试，下拉可重新同步");
                    // The error text from ApiClient is appended to the toast so the user sees the
                    // cause, while the panel offers a retry hint.
                    Toast.makeText(MyCharactersActivity.this, "加载失败: " + error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void finishRefresh() {
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    private void deleteCharacter(String id, String name) {
        // A row with no id cannot be deleted by path, so the user is asked to refresh instead of
        // sending a request.
        if (id == null || id.isEmpty()) {
            Toast.makeText(this, "角色信息异常，请刷新后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        // A null or empty name falls back to a generic phrase so the confirmation message never
        // reads with an empty name.
        String targetName = name == null || name.isEmpty() ? "这个角色" : name;
        BeautifulDialog.show(
                this,
                "删除角色",
                "确定删除「" + targetName + "」吗？\n删除后会同步到管理后台，且不可恢复。",
                "删除",
                "取消",
                () -> doDeleteCharacter(id)
        );
    }

    private void doDeleteCharacter(String id) {
        ApiClient.delete("/api/my/characters/" + id, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                runOnUiThread(() -> {
                    // The row is found again by id when the response arrives, not by the position
                    // it had when tapped, because a reload may have replaced or reordered the list
                    // in the meantime.
                    int position = findCharacterPosition(id);
                    if (position >= 0) {
                        characters.remove(position);
                        adapter.notifyItemRemoved(position);
                        updateListState();
                    } else {
                        // If the id is no longer in the list (for example a reload replaced it), a
                        // full reload keeps the screen in step with the server.
                        loadMyCharacters();
                    }
                    Toast.makeText(MyCharactersActivity.this, "角色已删除", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> Toast.makeText(
                        MyCharactersActivity.this,
                        "删除失败: " + error,
                        Toast.LENGTH_SHORT
                ).show());
            }
        });
    }

    private void editCharacter(JSONObject ch) {
        Intent intent = new Intent(this, CreateCharacterActivity.class);
        // Each extra prefers the camelCase field and falls back to the snake_case name, so both
        // server shapes fill the edit form the same way.
        intent.putExtra("edit_id", ch.optString("id"));
        intent.putExtra("edit_name", ch.optString("name"));
        intent.putExtra("edit_description", ch.optString("description"));
        intent.putExtra("edit_greeting", ch.optString("greeting"));
        // Prompt lookup order: systemPrompt, then system_prompt, then an empty string.
        intent.putExtra("edit_prompt", ch.optString("systemPrompt", ch.optString("system_prompt", "")));
        // Tags go to the edit screen already flattened to comma-separated text by tagsToText.
        intent.putExtra("edit_tags", tagsToText(ch));
        intent.putExtra("edit_gender", ch.optString("gender", "secret"));
        intent.putExtra("edit_avatar", ch.optString("avatar"));
        intent.putExtra("edit_private", ch.optBoolean("isPrivate", false));
        intent.putExtra("edit_role_kind", ch.optString("roleKind", ch.optString("role_kind", "ai")));
        // momentsEnabled may be a boolean or the integer field moments_enabled; only the value 1
        // counts as true, so moments_enabled 2 gives false.
        intent.putExtra("edit_moments_enabled", ch.optBoolean("momentsEnabled", ch.optInt("moments_enabled", 0) == 1));
        // Background fields likewise fall back from the chatBackground names to the
        // backgroundMedia names, defaulting to empty.
        intent.putExtra("edit_chat_background_url", ch.optString("chatBackgroundUrl", ch.optString("backgroundMediaUrl", "")));
        intent.putExtra("edit_chat_background_type", ch.optString("chatBackgroundType", ch.optString("backgroundMediaType", "")));
        startActivityForResult(intent, REQUEST_EDIT);
    }

    // Tags may arrive as a JSON array, a JSON array encoded in a string, or plain text.
    private String tagsToText(JSONObject ch) {
        try {
            // opt returns the raw value, so a real JSONArray is caught here before optString would
            // turn it into text.
            Object tagsRaw = ch.opt("tags");
            if (tagsRaw instanceof JSONArray) {
                JSONArray tagsArray = (JSONArray) tagsRaw;
                List<String> tags = new ArrayList<>();
                for (int i = 0; i < tagsArray.length(); i++) {
                    // Blank entries are dropped: ["a", " b ", ""] becomes "a, b".
                    String tag = tagsArray.optString(i, "").trim();
                    if (!tag.isEmpty()) tags.add(tag);
                }
                return joinTags(tags);
            }

            // A string such as "[\"x\",\"y\"]" is parsed as an array and becomes "x, y"; plain
            // text like "x, y" is returned trimmed and unchanged.
            String tags = ch.optString("tags", "").trim();
            if (tags.startsWith("[") && tags.endsWith("]")) {
                JSONArray tagsArray = new JSONArray(tags);
                List<String> parsed = new ArrayList<>();
                for (int i = 0; i < tagsArray.length(); i++) {
                    String tag = tagsArray.optString(i, "").trim();
                    if (!tag.isEmpty()) parsed.add(tag);
                }
                tags = joinTags(parsed);
            }
            return tags;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Linear scan returning the first entry whose id matches, or -1 when none does; id must be
     * non-null here.
     */
    private int findCharacterPosition(String id) {
        for (int i = 0; i < characters.size(); i++) {
            if (id.equals(characters.get(i).optString("id"))) return i;
        }
        return -1;
    }

    /**
     * The title and subtitle views are null-checked, but emptyView and recyclerView are used
     * directly, so those must exist in the layout.
     */
    private void showEmptyState(String title, String subtitle) {
        if (tvEmptyTitle != null) tvEmptyTitle.setText(title);
        if (tvEmptySubtitle != null) tvEmptySubtitle.setText(subtitle);
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Must run after every change to characters so the empty message appears when the last
     * character is deleted.
     */
    private void updateListState() {
        if (characters.isEmpty()) {
            showEmptyState(
                    "还没有创建角色",
                    "创建属于你的专属AI伙伴，可以设定性格、头像、开场白和公开范围。"
            );
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Joins with ", " and no trailing separator; an empty list gives "".
     */
    private String joinTags(List<String> tags) {
        StringBuilder builder = new StringBuilder();
        for (String tag : tags) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(tag);
        }
        return builder.toString();
    }

    /**
     * trigger is the row's chat button, which doubles as a progress indicator while the session
     * request is in flight.
     */
    private void openChatWithCharacter(JSONObject ch, TextView trigger) {
        if (ch == null) return;
        String characterId = ch.optString("id", "");
        if (characterId.isEmpty()) {
            Toast.makeText(this, "角色信息异常，请刷新后重试", Toast.LENGTH_SHORT).show();
            return;
        }

        // The label is saved so it can be restored on every exit path; an empty label is later
        // replaced by the default chat text.
        String oldText = trigger == null ? "" : trigger.getText().toString();
        if (trigger != null) {
            // Disabling the button keeps repeated taps from posting several session requests for
            // the same character.
            trigger.setEnabled(false);
            trigger.setAlpha(0.72f);
            trigger.setText("同步中...");
        }

        try {
            JSONObject body = new JSONObject();
            body.put("characterId", characterId);
            // A new session is requested from the server before opening the chat screen, which
            // needs its id.
            ApiClient.post("/api/sessions", body, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String json) {
                    if (trigger != null) {
                        trigger.setEnabled(true);
                        trigger.setAlpha(1f);
                        trigger.setText(oldText.isEmpty() ? "进入聊天" : oldText);
                    }
                    try {
                        JSONObject session = new JSONObject(json);
                        Intent intent = new Intent(MyCharactersActivity.this, ChatActivity.class);
                        String fallbackBackgroundUrl = ch.optString("chatBackgroundUrl", ch.optString("backgroundMediaUrl", ""));
                        String fallbackBackgroundType = ch.optString("chatBackgroundType", ch.optString("backgroundMediaType", ""));
                        // The session id may come back as id or sessionId; if both are missing an
                        // empty id is passed on.
                        intent.putExtra("session_id", session.optString("id", session.optString("sessionId", "")));
                        intent.putExtra("character_id", characterId);
                        // Title order: the session's characterName, then its title, then the
                        // character's name, then a default label.
                        intent.putExtra("title", session.optString("characterName", session.optString("title", ch.optString("name", "AI角色"))));
                        intent.putExtra("character_avatar", session.optString("characterAvatar", ch.optString("avatar", "")));
                        // Backgrounds from the session win; the character's own background fields,
                        // resolved above, are the fallback.
                        intent.putExtra("chat_background_url", session.optString("chatBackgroundUrl", session.optString("backgroundMediaUrl", fallbackBackgroundUrl)));
                        intent.putExtra("chat_background_type", session.optString("chatBackgroundType", session.optString("backgroundMediaType", fallbackBackgroundType)));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(MyCharactersActivity.this, "会话同步失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(String error) {
                    if (trigger != null) {
                        trigger.setEnabled(true);
                        trigger.setAlpha(1f);
                        trigger.setText(oldText.isEmpty() ? "进入聊天" : oldText);
                    }
                    Toast.makeText(MyCharactersActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            if (trigger != null) {
                trigger.setEnabled(true);
                trigger.setAlpha(1f);
                trigger.setText(oldText.isEmpty() ? "进入聊天" : oldText);
            }
            Toast.makeText(this, "会话同步失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    private class MyCharAdapter extends RecyclerView.Adapter<MyCharAdapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_character, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            // ch is captured by the click listeners below, so each listener acts on the character
            // bound at this moment.
            JSONObject ch = characters.get(pos);
            String name = ch.optString("name", "未命名角色");
            h.tvName.setText(name);
            h.tvGreeting.setText(ch.optString("greeting", "点击进入聊天，和TA继续互动"));

            String avatar = ch.optString("avatar", "");
            // Avatar paths go through ApiClient.absoluteUrl before Glide loads them; the launcher
            // icon stands in while loading and on failure.
            if (!avatar.isEmpty())
                Glide.with(h.itemView).load(ApiClient.absoluteUrl(avatar))
                        .placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).centerCrop().into(h.ivAvatar);
            else {
                // A recycled row may still have another character's avatar loading.
                Glide.with(h.itemView).clear(h.ivAvatar);
                h.ivAvatar.setImageResource(R.mipmap.ic_launcher);
            }

            boolean isPrivate = ch.optBoolean("isPrivate", false);
            h.tvVisibility.setText(isPrivate ? "私密" : "公开");
            h.tvVisibility.setTextColor(getColor(isPrivate ? R.color.text_hint : R.color.primary));

            String tags = tagsToText(ch);
            if (!tags.isEmpty()) {
                h.tvTags.setVisibility(View.VISIBLE);
                // Commas from tagsToText are swapped for a middle-dot separator for display only;
                // the edit screen still gets commas.
                h.tvTags.setText(tags.replace(",", " · "));
            } else {
                h.tvTags.setVisibility(View.GONE);
            }

            String backgroundUrl = ch.optString("chatBackgroundUrl", ch.optString("backgroundMediaUrl", ""));
            String backgroundType = ch.optString("chatBackgroundType", ch.optString("backgroundMediaType", ""));
            String roleKind = ch.optString("roleKind", ch.optString("role_kind", "ai"));
            boolean momentsEnabled = ch.optBoolean("momentsEnabled", ch.optInt("moments_enabled", 0) == 1);
            // style_reference marks a simulated-person character, which always shows moments as
            // off whatever momentsEnabled says.
            String roleKindLabel = "style_reference".equals(roleKind) ? "模拟真人" : "AI角色";
            String momentsLabel = "style_reference".equals(roleKind) ? "朋友圈关闭" : (momentsEnabled ? "朋友圈已开启" : "朋友圈未开启");
            // A blank or whitespace URL counts as unset; otherwise the label names the kind, e.g.
            // type "gif" gives the GIF background label.
            String backgroundLabel = backgroundUrl == null || backgroundUrl.trim().isEmpty()
                    ? "未设置专属背景"
                    : "已设置" + backgroundTypeLabel(backgroundType, backgroundUrl);
            h.tvImmersionStatus.setText(roleKindLabel + " · " + momentsLabel + " · " + backgroundLabel);
            // The preview and its badge use the same fallback fields as the status line, so the
            // two always agree.
            bindBackgroundPreview(h, backgroundUrl, backgroundType);

            h.btnEdit.setOnClickListener(v -> editCharacter(ch));
            h.btnDelete.setOnClickListener(v -> deleteCharacter(ch.optString("id"), name));
            // Both the button and the whole row open the chat, and both pass the button so it
            // shows the syncing state either way.
            h.btnChat.setOnClickListener(v -> openChatWithCharacter(ch, h.btnChat));
            h.itemView.setOnClickListener(v -> openChatWithCharacter(ch, h.btnChat));
        }

        private void bindBackgroundPreview(VH h, String backgroundUrl, String backgroundType) {
            boolean hasBackground = backgroundUrl != null && !backgroundUrl.trim().isEmpty();
            // The preview area is hidden for rows without a background, matching the unset label
            // in the status line.
            h.backgroundPreviewContainer.setVisibility(hasBackground ? View.VISIBLE : View.GONE);
            if (!hasBackground) return;

            h.tvBackgroundBadge.setText(backgroundTypeLabel(backgroundType, backgroundUrl));
            String typeLower = backgroundType == null ? "" : backgroundType.toLowerCase();
            String urlLower = backgroundUrl == null ? "" : backgroundUrl.toLowerCase();
            // A video is recognised by the type field or by a .mp4 suffix, both compared in lower
            // case.
            boolean isVideo = "video".equals(typeLower) || urlLower.endsWith(".mp4");
            if (isVideo) {
                // Videos are not decoded here; show a play icon on the gradient instead, after
                // cancelling an image load still pending for the row's earlier character.
                Glide.with(h.itemView).clear(h.ivBackgroundPreview);
                h.ivBackgroundPreview.setImageResource(android.R.drawable.ic_media_play);
                h.ivBackgroundPreview.setBackgroundResource(R.drawable.bg_gradient_primary);
                h.ivBackgroundPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                return;
            }

            // Clears the gradient and centre-inside scale a recycled row may keep from an earlier
            // video binding before loading an image.
            h.ivBackgroundPreview.setBackground(null);
            h.ivBackgroundPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(h.itemView)
                    .load(ApiClient.absoluteUrl(backgroundUrl))
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .centerCrop()
                    .into(h.ivBackgroundPreview);
        }

        /**
         * Video is tested before GIF, so type "video" with a .gif URL is labelled MP4; anything
         * else, including an empty type, counts as a still image.
         */
        private String backgroundTypeLabel(String backgroundType, String backgroundUrl) {
            String typeLower = backgroundType == null ? "" : backgroundType.toLowerCase();
            String urlLower = backgroundUrl == null ? "" : backgroundUrl.toLowerCase();
            if ("video".equals(typeLower) || urlLower.endsWith(".mp4")) return "MP4动态背景";
            if ("gif".equals(typeLower) || urlLower.endsWith(".gif")) return "GIF动态背景";
            return "图片背景";
        }

        @Override
        public int getItemCount() { return characters.size(); }

        /**
         * Looks up every child view once per inflated row so binding does no findViewById calls.
         */
        class VH extends RecyclerView.ViewHolder {
            ImageView ivAvatar;
            ImageView ivBackgroundPreview;
            TextView tvName, tvGreeting, tvVisibility, tvTags, tvImmersionStatus, tvBackgroundBadge, btnChat;
            View backgroundPreviewContainer;
            ImageButton btnEdit, btnDelete;

            VH(View v) {
                super(v);
                ivAvatar = v.findViewById(R.id.iv_char_avatar);
                ivBackgroundPreview = v.findViewById(R.id.iv_background_preview);
                tvName = v.findViewById(R.id.tv_char_name);
                tvGreeting = v.findViewById(R.id.tv_char_greeting);
                tvVisibility = v.findViewById(R.id.tv_visibility);
                tvTags = v.findViewById(R.id.tv_tags);
                tvImmersionStatus = v.findViewById(R.id.tv_immersion_status);
                tvBackgroundBadge = v.findViewById(R.id.tv_background_badge);
                btnChat = v.findViewById(R.id.btn_chat);
                backgroundPreviewContainer = v.findViewById(R.id.background_preview_container);
                btnEdit = v.findViewById(R.id.btn_edit);
                btnDelete = v.findViewById(R.id.btn_delete);
            }
        }
    }
}
