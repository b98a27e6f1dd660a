/*
 * Drives the home tab: it shows a time-of-day greeting, the user's points and avatar, and up to
 * three recommended characters, and opens a chat when one is picked. Each load fetches /api/me,
 * then asks for recommendations matching the user's normalized gender. If that request fails it
 * falls back to /api/mobile/bootstrap, which supplies both characters and user. The last non-empty
 * recommendation list and its gender sit in static fields shared by all instances, so a later load
 * for the same gender renders without a request. Picking a character posts to /api/sessions and
 * starts ChatActivity with session and character details.
 */
package com.elveto.aisoulmate.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elveto.aisoulmate.App;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.util.BeijingTime;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Static, so it outlives this fragment's view and is shared by every instance; it is reused
     * only while non-empty and while its gender matches cachedRecommendedGender. Both fetch paths
     * trim it through firstCharacters, so it holds at most three items.
     */
    private static JSONArray cachedRecommendedCharacters;
    /**
     * Once set by a load it is always male, female or secret. The empty initial value never equals
     * a normalized gender, so the first load always goes to the network.
     */
    private static String cachedRecommendedGender = "";

    private RecyclerView rvCharacters;
    private TextView tvPoints;
    private TextView tvGreeting;
    private TextView tvHomeEmpty;
    private CircleImageView ivAvatar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        rvCharacters = view.findViewById(R.id.rv_characters);
        tvPoints = view.findViewById(R.id.tv_points);
        tvGreeting = view.findViewById(R.id.tv_greeting);
        tvHomeEmpty = view.findViewById(R.id.tv_home_empty);
        // Later code null-checks the avatar, greeting, points and empty-state views before use,
        // but not rv_characters, which is used directly below.
        ivAvatar = view.findViewById(R.id.iv_avatar);
        // Clicking the avatar switches tabs inside MainActivity; in any other host it opens
        // ProfileDetailActivity instead.
        if (ivAvatar != null) {
            ivAvatar.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).switchToMe();
                } else {
                    startActivity(new Intent(getContext(), ProfileDetailActivity.class));
                }
            });
        }
        rvCharacters.setLayoutManager(new LinearLayoutManager(getContext()));

        setGreeting();

        view.findViewById(R.id.btn_sign_in).setOnClickListener(v ->
                startActivity(new Intent(getContext(), SignInActivity.class)));
        view.findViewById(R.id.btn_recharge).setOnClickListener(v ->
                startActivity(new Intent(getContext(), CreateCharacterActivity.class)));
        view.findViewById(R.id.btn_invite).setOnClickListener(v ->
                startActivity(new Intent(getContext(), RankingActivity.class)));
        // Inside MainActivity this switches to the Discover tab; from any other host it launches
        // MainActivity.
        view.findViewById(R.id.btn_all_roles).setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).switchToDiscover();
            } else {
                startActivity(new Intent(getContext(), MainActivity.class));
            }
        });
        loadData();
        return view;
    }

    @Override
    public void onResume() {
        // Greeting and data are refreshed on every resume, including the first one right after
        // onCreateView.
        super.onResume();
        setGreeting();
        loadData();
    }

    private void setGreeting() {
        if (tvGreeting == null) return;
        // Bands are half-open ranges on the hour value. For example, hour 13 passes 12 <= 13 < 14
        // and gets the midday text, while hours 22 through 4 all fall to the final else.
        int hour = BeijingTime.currentHour();
        String greeting;
        if (hour >= 5 && hour < 9) greeting = "早上好 ☀️";
        else if (hour >= 9 && hour < 12) greeting = "上午好 🌤️";
        else if (hour >= 12 && hour < 14) greeting = "中午好 🌞";
        else if (hour >= 14 && hour < 18) greeting = "下午好 🌅";
        else if (hour >= 18 && hour < 22) greeting = "晚上好 🌙";
        else greeting = "夜深了 ✨";
        tvGreeting.setText(greeting);
    }

    private void loadData() {
        // Hides the list and shows a loading message until a render or a failure message replaces
        // it.
        showCharacterState(true, "角色加载中...");
        // 加载用户信息
        ApiClient.get("/api/me", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject user = new JSONObject(response);
                    // The raw response is stored only after it parses. viewerGender reads this
                    // copy later when a fallback is needed.
                    App.getInstance().setUserJson(response);
                    if (getActivity() != null && tvPoints != null) {
                        getActivity().runOnUiThread(() -> {
                            tvPoints.setText(user.optInt("points", 0) + "积分");
                            // Avatar keys are tried in the order avatar, avatarUrl, avatar_url,
                            // ending at an empty string, which loadAvatar turns into the launcher
                            // icon.
                            String avatar = user.optString("avatar", user.optString("avatarUrl", user.optString("avatar_url", "")));
                            loadAvatar(avatar);
                        });
                    }
                    // A missing or unrecognised gender becomes secret rather than being skipped.
                    loadRecommendedCharacters(normalizeGender(user.optString("gender", "")));
                } catch (Exception e) {
                    // If parsing fails, setUserJson was not reached, so the gender comes from
                    // whatever user JSON was stored earlier.
                    loadRecommendedCharacters(viewerGender());
                }
            }
            @Override
            public void onError(String error) {
                loadRecommendedCharacters(viewerGender());
            }
        });
    }

    private void loadRecommendedCharacters(String gender) {
        String safeGender = normalizeGender(gender);
        // A cache hit needs a non-null, non-empty list for the same gender. An empty cached list
        // therefore always triggers a fresh request.
        if (cachedRecommendedCharacters != null && safeGender.equals(cachedRecommendedGender) && cachedRecommendedCharacters.length() > 0) {
            renderRecommendedCharacters(cachedRecommendedCharacters);
            return;
        }
        // safeGender is always one of three plain words, so it is appended to the query without
        // escaping.
        ApiClient.get("/api/characters/recommended?gender=" + safeGender, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray characters = firstCharacters(new JSONArray(response), 3);
                    // An empty result is cached too, but the check above ignores empty caches, so
                    // it is fetched again next time.
                    cachedRecommendedCharacters = characters;
                    cachedRecommendedGender = safeGender;
                    renderRecommendedCharacters(characters);
                } catch (Exception e) {
                    // A response that is not a JSON array takes the same bootstrap fallback as a
                    // network error.
                    loadBootstrap();
                }
            }
            @Override
            public void onError(String error) {
                loadBootstrap();
            }
        });
    }

    private JSONArray firstCharacters(JSONArray source, int limit) {
        JSONArray result = new JSONArray();
        if (source == null) return result;
        // Non-object entries are skipped but still use up an index. For example, [obj, 5, obj,
        // obj] with limit 3 yields two objects, from indices 0 and 2.
        for (int i = 0; i < source.length() && i < limit; i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null) result.put(item);
        }
        return result;
    }

    private void renderRecommendedCharacters(JSONArray characters) {
        if (rvCharacters == null || getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            // The same array goes to createSession so it can look up the chosen character's name,
            // avatar and background.
            rvCharacters.setAdapter(new CharacterAdapter(characters, characterId -> createSession(characterId, characters)));
            showCharacterState(characters.length() == 0, characters.length() == 0 ? "暂无推荐角色，去发现页看看更多AI角色吧" : "");
        });
    }

    /**
     * Returns secret when no user JSON is stored, when it is blank, or when it fails to parse.
     */
    private String viewerGender() {
        try {
            String userJson = App.getInstance().getUserJson();
            if (userJson == null || userJson.trim().isEmpty()) return "secret";
            JSONObject user = new JSONObject(userJson);
            return normalizeGender(user.optString("gender", ""));
        } catch (Exception e) {
            return "secret";
        }
    }

    /**
     * Latin values are compared lower-cased and the Chinese ones as trimmed. For example, " M "
     * trims to "M", lowers to "m" and gives male, "女性" gives female, and anything else gives
     * secret.
     */
    private String normalizeGender(String gender) {
        String value = gender == null ? "" : gender.trim();
        String lower = value.toLowerCase();
        if ("male".equals(lower) || "m".equals(lower) || "男".equals(value) || "男性".equals(value)) return "male";
        if ("female".equals(lower) || "f".equals(lower) || "女".equals(value) || "女性".equals(value)) return "female";
        return "secret";
    }

    private void loadBootstrap() {
        ApiClient.get("/api/mobile/bootstrap", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject bootstrap = new JSONObject(response);
                    // getJSONArray throws when "characters" is absent; the catch then shows the
                    // same failure as onError.
                    JSONArray characters = firstCharacters(bootstrap.getJSONArray("characters"), 3);
                    cachedRecommendedCharacters = characters;
                    // This reads the user JSON stored before this response, because the bootstrap
                    // user is only saved later inside the runOnUiThread block below.
                    cachedRecommendedGender = viewerGender();
                    renderRecommendedCharacters(characters);
                    JSONObject user = bootstrap.optJSONObject("user");
                    if (user != null && tvPoints != null && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            tvPoints.setText(user.optInt("points", 0) + "积分");
                            String avatar = user.optString("avatar", user.optString("avatarUrl", user.optString("avatar_url", "")));
                            loadAvatar(avatar);
                            App.getInstance().setUserJson(user.toString());
                        });
                    }
                } catch (Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> showCharacterState(true, "角色加载失败，请稍后重试"));
                    }
                }
            }
            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> showCharacterState(true, "角色加载失败，请稍后重试"));
                }
            }
        });
    }

    /**
     * The list and the message are shown exclusively. A null or empty text leaves the previous
     * message in place.
     */
    private void showCharacterState(boolean showEmpty, String emptyText) {
        if (tvHomeEmpty == null || rvCharacters == null) return;
        tvHomeEmpty.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        rvCharacters.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
        if (showEmpty && emptyText != null && !emptyText.isEmpty()) {
            tvHomeEmpty.setText(emptyText);
        }
    }

    private void loadAvatar(String avatar) {
        if (ivAvatar == null) return;
        // An empty result shows the launcher icon directly; otherwise Glide loads the image with
        // that icon as placeholder and error image, cropped to a circle.
        String avatarUrl = ApiClient.absoluteUrl(avatar);
        if (avatarUrl.isEmpty()) {
            ivAvatar.setImageResource(R.mipmap.ic_launcher);
            return;
        }
        Glide.with(this)
                .load(avatarUrl)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .circleCrop()
                .into(ivAvatar);
    }

    /**
     * Opens a chat by creating a session on the server. Failures while building the body or
     * handling the reply are swallowed, so nothing opens and no message is shown.
     */
    private void createSession(String characterId, JSONArray characters) {
        try {
            JSONObject body = new JSONObject();
            body.put("characterId", characterId);
            ApiClient.post("/api/sessions", body, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject session = new JSONObject(response);
                        Intent intent = new Intent(getContext(), ChatActivity.class);
                        // getString throws when the session has no id; the catch below then drops
                        // the navigation silently.
                        intent.putExtra("session_id", session.getString("id"));
                        intent.putExtra("title", session.optString("title", "对话"));
                        intent.putExtra("character_id", characterId);
                        // A matching character overrides the session title with its name and
                        // supplies background values, preferring the chatBackground keys over the
                        // backgroundMedia keys.
                        for (int i = 0; i < characters.length(); i++) {
                            JSONObject character = characters.getJSONObject(i);
                            if (characterId.equals(character.optString("id"))) {
                                intent.putExtra("character_avatar", character.optString("avatar", ""));
                                intent.putExtra("title", character.optString("name", "对话"));
                                intent.putExtra("chat_background_url", character.optString("chatBackgroundUrl", character.optString("backgroundMediaUrl", "")));
                                intent.putExtra("chat_background_type", character.optString("chatBackgroundType", character.optString("backgroundMediaType", "")));
                                break;
                            }
                        }
                        // Background values from the session win when present; otherwise the
                        // character-derived extras set above are kept.
                        intent.putExtra("chat_background_url", session.optString("chatBackgroundUrl", intent.getStringExtra("chat_background_url")));
                        intent.putExtra("chat_background_type", session.optString("chatBackgroundType", intent.getStringExtra("chat_background_type")));
                        startActivity(intent);
                    } catch (Exception ignored) {}
                }
                @Override
                public void onError(String error) {
                    // Errors are only shown while the fragment still has a context.
                    if (getContext() != null) Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ignored) {}
    }
}
