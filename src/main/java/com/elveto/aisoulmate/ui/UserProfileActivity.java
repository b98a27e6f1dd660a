/*
 * Shows another user's profile screen. The `user_id` extra from the launching intent picks the
 * profile that is fetched through `ApiClient`, and the JSON reply fills the header views, a rank
 * line, an achievement summary and a list of intimacy entries. The screen closes at once if the id
 * is missing or blank. The parsed `intimacyList` array is the only state shared with the inner
 * adapter, which reads it by position on each bind. `onSuccess` replaces that array and then calls
 * `notifyDataSetChanged` so the list redraws, and free-text fields pass through `safeText` so
 * blank or garbled values give way to a fallback.
 */
package com.elveto.aisoulmate.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfileActivity extends AppCompatActivity {

    private CircleImageView ivAvatar;
    private TextView tvNickname;
    private TextView tvGender;
    private TextView tvVipBadge;
    private TextView tvTitle;
    private TextView tvRank;
    private TextView tvBio;
    private TextView tvAchievements;
    private TextView tvEmptyIntimacy;
    private RecyclerView rvIntimacy;
    private IntimacyAdapter adapter;
    /**
     * Starts as an empty array, not null, so `getItemCount` returns 0 while the request is
     * pending; the shown code only ever replaces it, never changes it in place.
     */
    private JSONArray intimacyList = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        ivAvatar = findViewById(R.id.iv_avatar);
        tvNickname = findViewById(R.id.tv_nickname);
        tvGender = findViewById(R.id.tv_gender);
        tvVipBadge = findViewById(R.id.tv_vip_badge);
        tvTitle = findViewById(R.id.tv_user_title);
        tvRank = findViewById(R.id.tv_rank);
        tvBio = findViewById(R.id.tv_bio);
        tvAchievements = findViewById(R.id.tv_achievements);
        tvEmptyIntimacy = findViewById(R.id.tv_empty_intimacy);

        rvIntimacy = findViewById(R.id.rv_intimacy);
        rvIntimacy.setLayoutManager(new LinearLayoutManager(this));
        adapter = new IntimacyAdapter();
        rvIntimacy.setAdapter(adapter);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        String userId = getIntent().getStringExtra("user_id");
        // A null, empty or whitespace-only id such as "  " counts as no profile: a toast shows and
        // the screen closes without a request. The `return` is needed because `finish()` does not
        // stop this method, so `loadUserProfile` would still run.
        if (userId == null || userId.trim().isEmpty()) {
            Toast.makeText(this, "用户资料不存在", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        loadUserProfile(userId);
    }

    private void loadUserProfile(String userId) {
        // Sets the pending state before the request: the rank line shows a computing message, and
        // the empty-list hint stays hidden until the reply decides whether the list is empty.
        tvRank.setText("亲密度排行计算中...");
        tvEmptyIntimacy.setVisibility(View.GONE);

        ApiClient.get("/api/users/" + userId + "/profile", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject profile = new JSONObject(body);
                    // A missing, blank or garbled nickname is replaced by a generic user label
                    // through `safeText`.
                    tvNickname.setText(safeText(profile.optString("nickname", ""), "用户"));
                    // When the key is absent the default "secret" is passed, which `setGender`
                    // maps to the undisclosed label like any other unknown value.
                    setGender(profile.optString("gender", "secret"));
                    tvVipBadge.setVisibility(profile.optBoolean("isVip", false) ? View.VISIBLE : View.GONE);

                    // The `avatarUrl` key is preferred, and `avatar` is read only when `avatarUrl`
                    // is absent. An empty result sets the launcher icon directly and skips Glide.
                    String avatarUrl = profile.optString("avatarUrl", profile.optString("avatar", ""));
                    if (avatarUrl.isEmpty()) {
                        ivAvatar.setImageResource(R.mipmap.ic_launcher);
                    } else {
                        // The value goes through `ApiClient.absoluteUrl` before Glide loads it,
                        // and the launcher icon serves as both placeholder and error image.
                        Glide.with(UserProfileActivity.this)
                                .load(ApiClient.absoluteUrl(avatarUrl))
                                .placeholder(R.mipmap.ic_launcher)
                                .error(R.mipmap.ic_launcher)
                                .circleCrop()
                                .into(ivAvatar);
                    }

                    String title = profile.optString("title", "");
                    // A title that `safeText` rejects becomes empty, which hides the view instead
                    // of leaving a blank line.
                    String safeTitle = safeText(title, "");
                    tvTitle.setText(safeTitle);
                    tvTitle.setVisibility(safeTitle.isEmpty() ? View.GONE : View.VISIBLE);

                    // Unlike nickname and title, bio is shown without `safeText` filtering; only
                    // an empty string hides it.
                    String bio = profile.optString("bio", "");
                    tvBio.setText(bio);
                    tvBio.setVisibility(bio.isEmpty() ? View.GONE : View.VISIBLE);

                    double totalIntimacy = profile.optDouble("totalIntimacy", 0);
                    // `intimacyRank` is preferred, then `rankPosition`, then 0.
                    int rank = profile.optInt("intimacyRank", profile.optInt("rankPosition", 0));
                    // Only ranks 1 to 998 count as a placing; 0 (absent), negatives and 999 or
                    // more take the not-ranked text. Both texts show the total to one decimal, so
                    // rank 3 with 12.345 shows place 3 and a total of 12.3.
                    if (rank > 0 && rank < 999) {
                        tvRank.setText("亲密度排行 第 " + rank + " 名 · 累计 " + String.format("%.1f", totalIntimacy));
                    } else {
                        tvRank.setText("暂未进入亲密度排行榜 · 累计 " + String.format("%.1f", totalIntimacy));
                    }

                    JSONArray achievements = profile.optJSONArray("achievements");
                    if (achievements != null && achievements.length() > 0) {
                        StringBuilder sb = new StringBuilder("成就 ");
                        // At most the first four entries are summarized, and entries that are not
                        // JSON objects are skipped. The two-space separator depends on the index,
                        // not on how many entries were written.
                        int shownCount = Math.min(achievements.length(), 4);
                        for (int i = 0; i < shownCount; i++) {
                            JSONObject achievement = achievements.optJSONObject(i);
                            if (achievement != null) {
                                if (i > 0) sb.append("  ");
                                sb.append(achievement.optString("icon", "★")).append(" ").append(achievement.optString("name", "成就"));
                            }
                        }
                        tvAchievements.setText(sb.toString());
                        tvAchievements.setVisibility(View.VISIBLE);
                    } else {
                        tvAchievements.setVisibility(View.GONE);
                    }

                    // A missing list becomes an empty array so the adapter never reads null.
                    // Afterwards exactly one of the empty hint and the list is visible.
                    JSONArray list = profile.optJSONArray("intimacyList");
                    intimacyList = list == null ? new JSONArray() : list;
                    tvEmptyIntimacy.setVisibility(intimacyList.length() == 0 ? View.VISIBLE : View.GONE);
                    rvIntimacy.setVisibility(intimacyList.length() == 0 ? View.GONE : View.VISIBLE);
                    // Must follow the field swap, because the adapter reads `intimacyList`
                    // directly on each bind.
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Toast.makeText(UserProfileActivity.this, "用户资料解析失败", Toast.LENGTH_SHORT).show();
                    tvRank.setText("资料暂时无法显示");
                }
            }

            @Override
            public void onError(String error) {
                // The error string from `ApiClient` is shown as given. The empty-list hint is
                // reused to carry the failure text and the list is hidden.
                Toast.makeText(UserProfileActivity.this, error, Toast.LENGTH_SHORT).show();
                tvRank.setText("资料加载失败");
                tvEmptyIntimacy.setText("资料加载失败，请稍后重试");
                tvEmptyIntimacy.setVisibility(View.VISIBLE);
                rvIntimacy.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Only the exact lowercase values "male" and "female" get a symbol; anything else, including
     * "secret", shows the undisclosed label.
     */
    private void setGender(String gender) {
        if ("male".equals(gender)) {
            tvGender.setText("♂ 男");
        } else if ("female".equals(gender)) {
            tvGender.setText("♀ 女");
        } else {
            tvGender.setText("保密");
        }
    }

    /**
     * Returns the trimmed value, or `fallback` when the value is null, empty after trimming, made
     * up only of whitespace, ASCII or full-width question marks and the Unicode replacement
     * character, or judged garbled by `looksGarbled`. For example, "  ??  " trims to "??", matches
     * the pattern, and returns `fallback`.
     */
    private String safeText(String value, String fallback) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()
                || text.matches("[\\s?？\uFFFD]+")
                || looksGarbled(text)) {
            return fallback;
        }
        return text;
    }

    /**
     * Counts how many of the listed characters occur in `text`. Every listed string is one char
     * long, so each hit adds 1 and two different markers are needed to return true; repeats of one
     * marker count once because `contains` is checked per marker.
     */
    private boolean looksGarbled(String text) {
        String[] markers = new String[]{
                "\u9422", "\u3126", "\u57db", "\u6d7c", "\u6b02", "\u6b0e", "\u93b4", "\u6220", "\u74a7",
                "\u52ec", "\u67a1", "\u935a", "\u5c7e", "\ue11e", "\u7ef1", "\ue21d", "\u6769", "\u70b5", "\u7edb",
                "\u60e7", "\u95ad", "\u7487", "\u98ce", "\u721c", "\u93c6", "\u509b", "\u68e4", "\u7039", "\u590e"
        };
        int score = 0;
        for (String marker : markers) {
            if (text.contains(marker)) score += marker.length() > 1 ? 2 : 1;
        }
        return score >= 2;
    }

    /**
     * Binds entries of the outer `intimacyList` by position and keeps no data of its own, so the
     * activity must call `notifyDataSetChanged` after replacing that field.
     */
    private class IntimacyAdapter extends RecyclerView.Adapter<IntimacyAdapter.VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_intimacy, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            try {
                // `getJSONObject` throws when the entry is not an object, which falls into the
                // catch and shows the default name with 0.0.
                JSONObject item = intimacyList.getJSONObject(position);
                holder.tvCharName.setText(item.optString("characterName", "AI角色"));
                // The `value` key is preferred over `intimacy`, and 0 is used if both are absent.
                // `%.1f` uses the default locale, so the decimal mark can be a comma.
                double value = item.optDouble("value", item.optDouble("intimacy", 0));
                holder.tvIntimacy.setText(String.format("%.1f", value) + " 亲密度");
            } catch (Exception e) {
                holder.tvCharName.setText("AI角色");
                holder.tvIntimacy.setText("0.0 亲密度");
            }
        }

        @Override
        public int getItemCount() {
            return intimacyList.length();
        }

        /**
         * Holds the two text views of one `item_intimacy` row, looked up once when the row is
         * created.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView tvCharName;
            TextView tvIntimacy;

            VH(View v) {
                super(v);
                tvCharName = v.findViewById(R.id.tv_char_name);
                tvIntimacy = v.findViewById(R.id.tv_intimacy_value);
            }
        }
    }
}
