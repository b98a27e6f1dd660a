/*
 * Fills character cards from a JSON array: each row shows name, greeting, a gender label and
 * colour, a Glide-loaded avatar and up to three tags, and fades in when bound. A tap plays a short
 * shrink-and-restore animation and then passes the character's id to the listener. The adapter
 * keeps the array reference it was given and reads it on every count and bind, so the caller must
 * notify it after changing that array. Gender strings go through normalizeGender before
 * genderLabel and genderAccentColor, so those two see one of three values.
 */
package com.elveto.aisoulmate.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 角色列表 RecyclerView 适配器
 */
public class CharacterAdapter extends RecyclerView.Adapter<CharacterAdapter.VH> {

    /**
     * Held as given; the row count follows this array's current length.
     */
    private final JSONArray characters;
    private final OnCharacterClickListener listener;

    public interface OnCharacterClickListener {
        void onClick(String characterId);
    }

    public CharacterAdapter(JSONArray characters, OnCharacterClickListener listener) {
        this.characters = characters;
        this.listener = listener;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_character, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        try {
            JSONObject character = characters.getJSONObject(position);
            holder.tvName.setText(character.optString("name", "角色"));
            holder.tvGreeting.setText(character.optString("greeting", ""));

            // A missing gender defaults to "secret", which is labelled 保密.
            String gender = normalizeGender(character.optString("gender", "secret"));
            holder.tvGender.setText(genderLabel(gender));
            holder.tvGender.setTextColor(genderAccentColor(gender, 0xFF6C63FF));

            // 默认色
            int[] colors = {0xFFFF6B9D, 0xFF6C63FF, 0xFF4ECDC4, 0xFFFFBE76, 0xFFAE8EFF, 0xFF5DADE2, 0xFFFF8A65};
            // The palette index cycles with position; position 9 uses 9 % 7 = 2, the third colour,
            // which the tags below also use.
            holder.ivAvatar.setCircleBackgroundColor(genderAccentColor(gender, colors[position % colors.length]));

            // Glide 加载头像
            String avatar = character.optString("avatar", "");
            // Relative or bundled avatar values are resolved by absoluteUrl; the launcher icon
            // shows while loading and on failure.
            if (!avatar.isEmpty()) {
                Glide.with(holder.itemView.getContext())
                        .load(ApiClient.absoluteUrl(avatar))
                        .circleCrop()
                        .placeholder(R.mipmap.ic_launcher)
                        .error(R.mipmap.ic_launcher)
                        .into(holder.ivAvatar);
            } else {
                // A recycled row may still have another character's avatar loading.
                Glide.with(holder.itemView.getContext()).clear(holder.ivAvatar);
                holder.ivAvatar.setImageResource(R.mipmap.ic_launcher);
            }

            // 标签（最多 3 个）
            holder.llTags.removeAllViews();
            // Tags from an earlier bind were removed just above, since a recycled row still holds
            // them.
            JSONArray tags = character.optJSONArray("tags");
            if (tags != null) {
                for (int i = 0; i < Math.min(tags.length(), 3); i++) {
                    TextView tagView = new TextView(holder.itemView.getContext());
                    tagView.setText(tags.getString(i));
                    tagView.setTextSize(11);
                    tagView.setTextColor(colors[position % colors.length]);
                    tagView.setBackgroundResource(R.drawable.bg_tag);
                    // Padding and margin here are raw pixels, while the text size of 11 is in sp.
                    tagView.setPadding(20, 6, 20, 6);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMarginEnd(8);
                    tagView.setLayoutParams(lp);
                    holder.llTags.addView(tagView);
                }
            }

            // 点击事件 + 缩放动画，动画结束后回调
            String characterId = character.optString("id", "");
            // The id is captured at bind time, and the listener fires only after the 100ms shrink
            // ends, as the 100ms restore begins.
            holder.itemView.setOnClickListener(v -> v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100)
                    .withEndAction(() -> {
                        v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                        if (listener != null) listener.onClick(characterId);
                    })
                    .start());

            // 入场动画
            holder.itemView.setAlpha(0f);
            // Alpha and offset are reset before animating, so a recycled row starts hidden instead
            // of showing its old state.
            holder.itemView.setTranslationY(30f);
            // The delay grows by 80ms per position up to position 4 (320ms), so rows bound later
            // while scrolling do not stay hidden. This runs on every bind, including rebinds of
            // recycled rows.
            holder.itemView.animate().alpha(1f).translationY(0f).setDuration(300).setStartDelay(Math.min(position * 80L, 320L)).start();
        } catch (Exception e) {
            // Any error leaves the row partly bound and only logs the stack trace.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() { return characters.length(); }

    static class VH extends RecyclerView.ViewHolder {
        CircleImageView ivAvatar;
        TextView tvName, tvGreeting, tvGender;
        LinearLayout llTags;
        VH(View v) {
            super(v);
            ivAvatar = v.findViewById(R.id.iv_avatar);
            tvName = v.findViewById(R.id.tv_name);
            tvGreeting = v.findViewById(R.id.tv_greeting);
            tvGender = v.findViewById(R.id.tv_gender);
            llTags = v.findViewById(R.id.ll_tags);
        }
    }

    private String normalizeGender(String raw) {
        String value = raw == null ? "" : raw.trim();
        String lower = value.toLowerCase();
        // English values are matched ignoring case and Chinese values exactly after trimming, so "
        // M " gives male and "other" gives secret.
        if ("male".equals(lower) || "m".equals(lower) || "男".equals(value) || "男性".equals(value)) return "male";
        if ("female".equals(lower) || "f".equals(lower) || "女".equals(value) || "女性".equals(value)) return "female";
        return "secret";
    }

    private String genderLabel(String gender) {
        if ("male".equals(gender)) return "男";
        if ("female".equals(gender)) return "女";
        return "保密";
    }

    private int genderAccentColor(String gender, int fallback) {
        if ("male".equals(gender)) return 0xFF5DADE2;
        if ("female".equals(gender)) return 0xFFFF6B9D;
        if ("secret".equals(gender)) return 0xFFAE8EFF;
        return fallback;
    }
}
