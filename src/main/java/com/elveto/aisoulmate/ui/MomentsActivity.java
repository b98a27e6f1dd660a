/*
 * Shows a feed of posts fetched from the community posts endpoint in a RecyclerView, and lets the
 * user publish a post, like a post and comment on one. Every successful load replaces the shared
 * moments array and installs a fresh MomentAdapter, which reads its rows straight from that array.
 * A successful post or comment triggers a full reload. The publish dialog and the image picker
 * share state through pendingImageUris and the three dialog view fields: picking adds to the list,
 * onActivityResult rebuilds the preview, and publishing reads a copy of the list. Picked images
 * are decoded, downscaled and sent as base64 JPEG data URIs from a worker thread.
 */
package com.elveto.aisoulmate.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.ui.dialog.BeautifulFormDialog;
import com.elveto.aisoulmate.util.BeijingTime;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** 朋友圈页：展示动态，支持发布、点赞和评论。 */
public class MomentsActivity extends AppCompatActivity {
    /**
     * Request code that ties pickImage's chooser to the branch in onActivityResult; results with
     * any other code are ignored there.
     */
    private static final int REQ_PICK_IMAGE = 2201;
    private RecyclerView rvMoments;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tvEmpty;
    /**
     * Current feed as parsed from the server. It is replaced wholesale on each successful load and
     * read by the adapter for both the row count and the row data. It starts empty, so the count
     * is zero before the first response.
     */
    private JSONArray moments = new JSONArray();
    /**
     * Images chosen for the post being composed, at most three and with no duplicates, as
     * addPendingImage enforces. The list is cleared each time the publish dialog opens.
     */
    private final ArrayList<Uri> pendingImageUris = new ArrayList<>();
    /**
     * These three views belong to the publish dialog opened most recently and are reassigned each
     * time it opens; updateSelectedImagesPreview does nothing while any of them is null.
     */
    private LinearLayout dialogPreviewList;
    private HorizontalScrollView dialogPreviewScroll;
    private TextView dialogImageHint;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments);
        rvMoments = findViewById(R.id.rv_moments);
        swipeRefresh = findViewById(R.id.swipe_refresh_moments);
        tvEmpty = findViewById(R.id.tv_empty);
        rvMoments.setLayoutManager(new LinearLayoutManager(this));
        // The refresh layout is treated as optional; when it is absent there is no pull-to-refresh
        // and stopRefreshing does nothing.
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeResources(R.color.primary, R.color.accent);
            // Pull-to-refresh keeps the current list visible instead of swapping in the loading
            // message.
            swipeRefresh.setOnRefreshListener(() -> loadMoments(true));
        }
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_publish_moment).setOnClickListener(v -> showPublishDialog());
        loadMoments();
    }

    private void loadMoments() {
        loadMoments(false);
    }

    /**
     * When keepContent is false, the list is hidden behind a loading message until the response
     * arrives. On success the whole feed and adapter are replaced, and a body that is not a JSON
     * array is reported as a parse failure. Both outcomes end the refresh spinner.
     */
    private void loadMoments(boolean keepContent) {
        if (!keepContent) showMomentState("正在同步朋友圈动态...", true);
        ApiClient.get("/api/community/posts", new ApiClient.ApiCallback() {
            @Override public void onSuccess(String response) {
                try {
                    moments = new JSONArray(response);
                    rvMoments.setAdapter(new MomentAdapter());
                    // The empty-state text is set even when the list has items, but it stays
                    // hidden then because empty is false.
                    showMomentState("还没有朋友圈动态\n发布一条或稍后再来看看", moments.length() == 0);
                } catch (Exception e) {
                    showMomentState("朋友圈加载失败\n请稍后重试", true);
                    Toast.makeText(MomentsActivity.this, "朋友圈数据解析失败", Toast.LENGTH_SHORT).show();
                } finally { stopRefreshing(); }
            }
            @Override public void onError(String message) {
                showMomentState("朋友圈加载失败\n请检查网络后重试", true);
                Toast.makeText(MomentsActivity.this, message, Toast.LENGTH_SHORT).show();
                stopRefreshing();
            }
        });
    }

    private void stopRefreshing() {
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    /**
     * Toggles between the message and the list, so exactly one of the two is visible after each
     * call.
     */
    private void showMomentState(String message, boolean empty) {
        tvEmpty.setText(message);
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        rvMoments.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the publish form in code: a text field, a clickable title that opens the picker, a
     * hint line, and a horizontal preview strip hidden until images are picked. The pending list
     * is cleared first so that images from an earlier, abandoned dialog are not sent.
     */
    private void showPublishDialog() {
        pendingImageUris.clear();
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // dp converts to pixels; at density 2.75, dp(16) is 44.0, which rounds to 44 px.
        int padding = dp(16);
        form.setPadding(padding, dp(4), padding, 0);
        EditText input = new EditText(this);
        input.setHint("分享此刻的心情，可只发文字、图片或图文一起发布");
        input.setMinLines(3); input.setMaxLines(6);
        input.setTextColor(0xFF2D1B3E); input.setHintTextColor(0xFFA89BB5);
        input.setBackgroundResource(R.drawable.bg_input);
        input.setPadding(dp(14), dp(10), dp(14), dp(10));
        form.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView imageTitle = new TextView(this);
        imageTitle.setText("选择图片（最多3张）");
        imageTitle.setTextColor(0xFF7B61FF);
        imageTitle.setTextSize(15);
        imageTitle.setPadding(0, dp(12), 0, dp(8));
        form.addView(imageTitle);

        dialogImageHint = new TextView(this);
        dialogImageHint.setText("未选择图片");
        dialogImageHint.setTextColor(0xFFC0B0D8);
        dialogImageHint.setTextSize(12);
        form.addView(dialogImageHint);

        dialogPreviewScroll = new HorizontalScrollView(this);
        dialogPreviewScroll.setHorizontalScrollBarEnabled(false);
        dialogPreviewScroll.setVisibility(View.GONE);
        dialogPreviewList = new LinearLayout(this);
        dialogPreviewList.setOrientation(LinearLayout.HORIZONTAL);
        dialogPreviewScroll.addView(dialogPreviewList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollParams.topMargin = dp(8);
        form.addView(dialogPreviewScroll, scrollParams);
        imageTitle.setOnClickListener(v -> pickImage());
        // The positive handler delegates to publishMoment, which dismisses the dialog itself only
        // after the server accepts the post; empty input or a failure leaves the dialog open.
        BeautifulFormDialog.show(this, "发布朋友圈", form, "发布", "取消", dialog -> {
            publishMoment(input.getText().toString().trim(), dialog);
            return false;
        });
    }

    /**
     * Asks for images through a chooser with multiple selection allowed; the result arrives in
     * onActivityResult under REQ_PICK_IMAGE.
     */
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, "选择朋友圈图片"), REQ_PICK_IMAGE);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            // Multi-select results arrive in ClipData, while a single pick may set only the data
            // URI, so both forms are handled. Each URI passes through addPendingImage, so picking
            // five images adds the first three and shows the limit toast twice.
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) addPendingImage(clipData.getItemAt(i).getUri());
            } else addPendingImage(data.getData());
            updateSelectedImagesPreview();
        }
    }

    /**
     * Requires text or at least one image, and either one alone is accepted. The caller has
     * already trimmed the content, so text made only of whitespace counts as empty.
     */
    private void publishMoment(String content, Dialog dialog) {
        if (content.isEmpty() && pendingImageUris.isEmpty()) {
            Toast.makeText(this, "请输入文字或选择图片", Toast.LENGTH_SHORT).show();
            return;
        }
        TextView publishButton = BeautifulFormDialog.positiveButton(dialog);
        setDialogButtonLoading(publishButton, true, "发布中...");
        // The images are decoded and encoded on a worker thread, so the screen does not freeze;
        // it works on a copy of the list, which the dialog can still change.
        ArrayList<Uri> imageUris = new ArrayList<>(pendingImageUris);
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("content", content);
                // The images key is left out for text-only posts rather than sent as an empty
                // array.
                if (!imageUris.isEmpty()) {
                    JSONArray images = new JSONArray();
                    // Each image is decoded and re-encoded in order. Any failure aborts the whole
                    // post and is handled by the catch below, so a partial set of images is never
                    // sent.
                    for (Uri imageUri : imageUris) images.put(uriToBase64(imageUri));
                    body.put("images", images);
                }
                ApiClient.post("/api/community/posts", body, new ApiClient.ApiCallback() {
                    @Override public void onSuccess(String result) {
                        Toast.makeText(MomentsActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        // Reloads with the loading message, since the feed is replaced after a
                        // post.
                        loadMoments();
                    }
                    @Override public void onError(String message) {
                        setDialogButtonLoading(publishButton, false, "发布");
                        Toast.makeText(MomentsActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                // The catch runs on the worker thread, so the button and toast updates are posted
                // to the UI thread.
                runOnUiThread(() -> {
                    setDialogButtonLoading(publishButton, false, "发布");
                    Toast.makeText(this, "图片处理失败，请重试", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Ignores null URIs and URIs already picked, comparing them with Uri.equals. Once three are
     * held, each further URI only shows a toast.
     */
    private void addPendingImage(Uri uri) {
        if (uri == null) return;
        if (pendingImageUris.contains(uri)) return;
        if (pendingImageUris.size() >= 3) {
            Toast.makeText(this, "最多选择3张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        pendingImageUris.add(uri);
    }

    /**
     * Rebuilds the whole preview strip from pendingImageUris on every call rather than patching
     * it.
     */
    private void updateSelectedImagesPreview() {
        if (dialogPreviewScroll == null || dialogPreviewList == null || dialogImageHint == null) return;
        dialogPreviewList.removeAllViews();
        if (pendingImageUris.isEmpty()) {
            dialogPreviewScroll.setVisibility(View.GONE);
            dialogImageHint.setText("未选择图片");
            return;
        }
        dialogPreviewScroll.setVisibility(View.VISIBLE);
        dialogImageHint.setText("已选择 " + pendingImageUris.size() + " 张，点图片可移除");
        // Iterates over a snapshot of the list. Each thumbnail's click removes its URI and calls
        // this method again, which rebuilds the strip and updates the count, or returns to the
        // empty hint when no images remain.
        for (Uri uri : new ArrayList<>(pendingImageUris)) {
            ImageView preview = new ImageView(this);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setBackgroundResource(R.drawable.bg_input);
            preview.setPadding(dp(1), dp(1), dp(1), dp(1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(92), dp(92));
            params.setMargins(0, 0, dp(8), 0);
            dialogPreviewList.addView(preview, params);
            Glide.with(this).load(uri).centerCrop().into(preview);
            preview.setOnClickListener(v -> {
                pendingImageUris.remove(uri);
                updateSelectedImagesPreview();
            });
        }
    }

    /**
     * Decodes the image, scales it so its longer side is at most 1280 px while keeping the aspect
     * ratio, and returns it as a JPEG data URI at quality 82. ImageDecoder is used from API 28 on,
     * and the MediaStore call below that.
     */
    private String uriToBase64(Uri uri) throws Exception {
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), uri);
            bitmap = ImageDecoder.decodeBitmap(source);
        } else {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int maxSide = 1280;
        // For a 4000x3000 image the ratio is 1280/4000 = 0.32, which gives 1280x960. An image
        // whose long side is 1280 px or less is encoded at its own size.
        if (Math.max(width, height) > maxSide) {
            float ratio = (float) maxSide / Math.max(width, height);
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * ratio), Math.round(height * ratio), true);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output);
        // NO_WRAP keeps the base64 output on one line, so the result is a single unbroken data URI
        // string.
        return "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * liked is a one-element array shared with the row's click listener, so the state learned from
     * one response carries over to the next tap on the same binding. The view is disabled while
     * the request is in flight, which blocks repeated taps.
     */
    private void likePost(String postId, TextView tvLikes, boolean[] liked) {
        tvLikes.setEnabled(false);
        tvLikes.setAlpha(0.7f);
        ApiClient.post("/api/community/posts/" + postId + "/like", new JSONObject(), new ApiClient.ApiCallback() {
            @Override public void onSuccess(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // If the response lacks liked, the previous state is flipped. If it lacks both
                    // count keys, likes is -1, which updateLikeView shows as 0.
                    liked[0] = result.optBoolean("liked", !liked[0]);
                    int likes = result.optInt("likes", result.optInt("likesCount", -1));
                    runOnUiThread(() -> {
                        updateLikeView(tvLikes, likes, liked[0]);
                        tvLikes.setEnabled(true);
                        tvLikes.setAlpha(1f);
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        tvLikes.setEnabled(true);
                        tvLikes.setAlpha(1f);
                    });
                }
            }
            @Override public void onError(String message) {
                runOnUiThread(() -> {
                    tvLikes.setEnabled(true);
                    tvLikes.setAlpha(1f);
                    Toast.makeText(MomentsActivity.this, message, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Negative counts are clamped to 0 in both the visible text and the accessibility description.
     */
    private void updateLikeView(TextView view, int likes, boolean liked) {
        view.setSelected(liked);
        view.setTextColor(liked ? 0xFFFF6B8A : 0xFF6B5A7A);
        view.setContentDescription((liked ? "已点赞，当前 " : "点赞，当前 ") + Math.max(likes, 0) + " 个赞");
        view.setText((liked ? "♥ 已赞 " : "♡ 点赞 ") + Math.max(likes, 0));
    }

    private String absoluteUrl(String value) {
        String url = value == null ? "" : value.trim();
        if (url.isEmpty() || url.startsWith("content://")) return url;
        return ApiClient.absoluteUrl(url);
    }

    /**
     * Opens a one-field comment dialog for the given post. Empty input keeps the dialog open and
     * shows a toast. Otherwise the send button stays in its loading state until the server
     * answers, and success closes the dialog and reloads the whole feed.
     */
    private void commentPost(String postId) {
        EditText input = new EditText(this);
        input.setHint("写下你的评论...");
        input.setPadding(dp(14), dp(10), dp(14), dp(10));
        input.setTextColor(0xFF2D1B3E);
        input.setHintTextColor(0xFFA89BB5);
        input.setBackgroundResource(R.drawable.bg_input);
        BeautifulFormDialog.show(this, "发表评论", input, "发送", "取消", dialog -> {
            String content = input.getText().toString().trim();
            if (content.isEmpty()) {
                Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show();
                return false;
            }
            TextView sendButton = BeautifulFormDialog.positiveButton(dialog);
            setDialogButtonLoading(sendButton, true, "发送中...");
            try {
                JSONObject body = new JSONObject();
                body.put("content", content);
                ApiClient.post("/api/community/posts/" + postId + "/comments", body, new ApiClient.ApiCallback() {
                    @Override public void onSuccess(String result) {
                        Toast.makeText(MomentsActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        loadMoments();
                    }
                    @Override public void onError(String message) {
                        setDialogButtonLoading(sendButton, false, "发送");
                        Toast.makeText(MomentsActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                // Reached if building the JSON body throws; the button is restored so the user can
                // retry.
                setDialogButtonLoading(sendButton, false, "发送");
            }
            return false;
        });
    }

    /**
     * A null button is tolerated, so callers can pass whatever positiveButton returns.
     */
    private void setDialogButtonLoading(TextView button, boolean loading, String text) {
        if (button == null) return;
        button.setEnabled(!loading);
        button.setAlpha(loading ? 0.65f : 1f);
        button.setText(text);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Binds rows straight from the outer moments array. A new instance is created for each load,
     * so the count always matches the freshly parsed array.
     */
    private class MomentAdapter extends RecyclerView.Adapter<MomentAdapter.VH> {
        @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment, parent, false);
            return new VH(view);
        }

        /**
         * Row fields fall back to defaults when keys are missing: a placeholder nickname, the
         * launcher icon as the avatar, and empty content. When there is no avatar URL, the Glide
         * request is cleared before the icon is set, so an earlier load for a recycled view cannot
         * overwrite it.
         */
        @Override public void onBindViewHolder(VH holder, int position) {
            try {
                JSONObject item = moments.getJSONObject(position);
                JSONObject author = item.optJSONObject("author");
                String nickname = author != null ? author.optString("nickname", "AI角色") : "AI角色";
                String avatarUrl = author != null ? author.optString("avatarUrl", "") : "";
                holder.tvAuthor.setText(nickname);
                holder.tvContent.setText(item.optString("content", ""));
                holder.tvTime.setText(BeijingTime.relative(item.optString("createdAt", "")));
                if (!avatarUrl.isEmpty()) {
                    Glide.with(holder.itemView).load(absoluteUrl(avatarUrl)).placeholder(R.drawable.ic_launcher_foreground).error(R.drawable.ic_launcher_foreground).into(holder.ivAvatar);
                } else {
                    Glide.with(holder.itemView).clear(holder.ivAvatar);
                    holder.ivAvatar.setImageResource(R.drawable.ic_launcher_foreground);
                }

                JSONArray images = item.optJSONArray("images");
                // Only the first image is shown in the list, and only when it is a non-empty
                // string.
                if (images != null && images.length() > 0 && !images.optString(0, "").isEmpty()) {
                    holder.ivImage.setVisibility(View.VISIBLE);
                    Glide.with(holder.itemView).load(absoluteUrl(images.optString(0))).centerCrop().into(holder.ivImage);
                } else {
                    holder.ivImage.setVisibility(View.GONE);
                }

                // Names are joined with the Chinese enumeration comma, so two names A and B read
                // AI好友：A、B 觉得很赞.
                JSONArray likeNames = item.optJSONArray("likeNames");
                if (likeNames != null && likeNames.length() > 0) {
                    StringBuilder sb = new StringBuilder("AI好友：");
                    for (int i = 0; i < likeNames.length(); i++) {
                        if (i > 0) sb.append("、");
                        sb.append(likeNames.optString(i));
                    }
                    sb.append(" 觉得很赞");
                    holder.tvLikeNames.setVisibility(View.VISIBLE);
                    holder.tvLikeNames.setText(sb.toString());
                } else {
                    holder.tvLikeNames.setVisibility(View.GONE);
                }

                JSONArray comments = item.optJSONArray("commentList");
                if (comments != null && comments.length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    // At most two comments are previewed. With five comments, the first two are
                    // listed and a line says 3 more remain. Null entries are skipped, but the
                    // remaining count still uses the full array length.
                    int max = Math.min(2, comments.length());
                    for (int i = 0; i < max; i++) {
                        JSONObject comment = comments.optJSONObject(i);
                        if (comment == null) continue;
                        if (sb.length() > 0) sb.append("\n");
                        sb.append(comment.optString("nickname", "用户")).append("：").append(comment.optString("content", ""));
                    }
                    if (comments.length() > max) sb.append("\n还有 ").append(comments.length() - max).append(" 条评论");
                    // If the previewed entries were null and nothing more remains, the builder is
                    // empty and the preview stays hidden.
                    holder.tvCommentPreview.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
                    holder.tvCommentPreview.setText(sb.toString());
                } else {
                    holder.tvCommentPreview.setVisibility(View.GONE);
                }

                int likes = item.optInt("likes", 0);
                int commentCount = item.optInt("comments", 0);
                // The liked flag is read from liked, then falls back to userLiked, then to false.
                boolean liked = item.optBoolean("liked", item.optBoolean("userLiked", false));
                updateLikeView(holder.tvLikes, likes, liked);
                holder.tvComments.setText("💬 评论 " + commentCount);
                String postId = item.optString("id", "");
                // A fresh array on each bind resets the like state to the server's value every
                // time the row is rebound.
                boolean[] likedState = new boolean[]{liked};
                holder.tvLikes.setOnClickListener(v -> likePost(postId, holder.tvLikes, likedState));
                holder.tvComments.setOnClickListener(v -> commentPost(postId));
                // Each bind fades and slides the row in. The delay grows by 40 ms per position and
                // is capped at 320 ms, so position 5 waits 200 ms and position 8 or later waits
                // 320 ms.
                holder.itemView.setAlpha(0f);
                holder.itemView.setTranslationY(20f);
                holder.itemView.animate().alpha(1f).translationY(0f).setDuration(300).setStartDelay(Math.min(position * 40L, 320L)).start();
            } catch (Exception ignored) {}
        }

        @Override public int getItemCount() { return moments.length(); }

        /**
         * Looks up the row's views once per inflated item_moment layout, so binding does not
         * repeat the lookups.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView tvAuthor, tvContent, tvTime, tvLikes, tvComments, tvLikeNames, tvCommentPreview;
            ImageView ivImage, ivAvatar;
            VH(View view) {
                super(view);
                tvAuthor = view.findViewById(R.id.tv_moment_author);
                tvContent = view.findViewById(R.id.tv_moment_content);
                tvTime = view.findViewById(R.id.tv_moment_time);
                tvLikes = view.findViewById(R.id.tv_moment_likes);
                tvComments = view.findViewById(R.id.tv_moment_comments);
                tvLikeNames = view.findViewById(R.id.tv_moment_like_names);
                tvCommentPreview = view.findViewById(R.id.tv_moment_comment_preview);
                ivImage = view.findViewById(R.id.iv_moment_image);
                ivAvatar = view.findViewById(R.id.iv_moment_avatar);
            }
        }
    }
}
