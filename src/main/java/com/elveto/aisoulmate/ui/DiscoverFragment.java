/*
 * Shows a discover screen with three lists: system roles, roles that users have shared, and a gift
 * ranking. Each list comes from its own endpoint and is kept as a raw JSON array. The search box
 * and the gender toggle both feed applyFilters, which rebuilds the visible arrays that the three
 * RecyclerView adapters read at bind time. showList then sets the adapter for the active tab, and
 * updateEmptyState chooses between showing the list and a status message. Loading flags and a
 * pending-request counter control the pull-to-refresh spinner. User-share rows post likes and
 * comments, and tapping a row in any list creates a chat session and opens the chat screen.
 */
package com.elveto.aisoulmate.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.elveto.aisoulmate.App;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.ui.dialog.BeautifulFormDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All screen state lives in fields that the click handlers, network callbacks and inner adapters
 * share. The adapters read the visible arrays through these fields when each row binds, so
 * applyFilters must rebuild them before showList sets a new adapter.
 */
public class DiscoverFragment extends Fragment {

    /**
     * Views from fragment_discover; the search box, gender bar, gender buttons and summary may be
     * absent, and the code checks them for null before use.
     */
    private TextView tabSystem, tabUserShare, tabGiftRank, tvEmpty, tvSummary;
    private EditText etSearch;
    private LinearLayout genderFilterBar;
    private TextView btnGenderMale, btnGenderFemale, btnGenderSecret;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvList;
    /**
     * Raw arrays exactly as each endpoint last returned them. A successful response replaces the
     * whole array; a failed request or an unparsable body leaves it as it was.
     */
    private JSONArray systemRoles = new JSONArray();
    private JSONArray userShares = new JSONArray();
    private JSONArray giftRankings = new JSONArray();
    /**
     * Filtered views of the raw arrays; the first two are also sorted by gender. They hold the
     * same JSONObject instances as the raw arrays, so an in-place edit to a share, such as a like
     * count, shows up in both.
     */
    private JSONArray visibleSystemRoles = new JSONArray();
    private JSONArray visibleUserShares = new JSONArray();
    private JSONArray visibleGiftRankings = new JSONArray();
    /**
     * Two flags encode three tabs: system is isSystemTab true; user shares has both false; gift
     * ranking has isGiftRankTab true and isSystemTab false.
     */
    private boolean isSystemTab = true;
    private boolean isGiftRankTab = false;
    /**
     * Each flag is true only while a request runs for an array that was empty when the load began.
     * A refresh over existing data therefore keeps showing the old list instead of a loading
     * message.
     */
    private boolean loadingSystem = false;
    private boolean loadingUserShares = false;
    private boolean loadingGiftRank = false;
    /**
     * onCreateView already starts a load, so the first onResume returns early and does not start a
     * second round at once.
     */
    private boolean firstResume = true;
    /**
     * Requests still outstanding across all load rounds; the swipe spinner is stopped only when
     * this count returns to zero.
     */
    private int pendingLoads = 0;
    /**
     * Trimmed search text; an empty string means no keyword filter.
     */
    private String searchKeyword = "";
    /**
     * Holds "male", "female", "secret", or an empty string when no gender filter is set.
     */
    private String genderFilter = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover, container, false);

        tabSystem = view.findViewById(R.id.tab_system);
        tabUserShare = view.findViewById(R.id.tab_user_share);
        tabGiftRank = view.findViewById(R.id.tab_gift_rank);
        tvEmpty = view.findViewById(R.id.tv_discover_empty);
        tvSummary = view.findViewById(R.id.tv_discover_summary);
        etSearch = view.findViewById(R.id.et_discover_search);
        genderFilterBar = view.findViewById(R.id.gender_filter_bar);
        btnGenderMale = view.findViewById(R.id.btn_gender_male);
        btnGenderFemale = view.findViewById(R.id.btn_gender_female);
        btnGenderSecret = view.findViewById(R.id.btn_gender_secret);
        swipeRefresh = view.findViewById(R.id.swipe_refresh_discover);
        rvList = view.findViewById(R.id.rv_discover_list);
        // The list is a plain vertical list; each tab swaps only the adapter, never the layout
        // manager.
        rvList.setLayoutManager(new LinearLayoutManager(getContext()));
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.accent);
        // A pull passes true so the spinner is turned on explicitly; finishOneLoad turns it off
        // once every request has answered.
        swipeRefresh.setOnRefreshListener(() -> loadData(true));

        // Switching tabs only changes the flags and redraws from data already held; it starts no
        // request.
        tabSystem.setOnClickListener(v -> {
            isSystemTab = true;
            isGiftRankTab = false;
            updateTabUI();
            showList();
            updateEmptyState();
        });
        tabUserShare.setOnClickListener(v -> {
            isSystemTab = false;
            isGiftRankTab = false;
            updateTabUI();
            showList();
            updateEmptyState();
        });
        tabGiftRank.setOnClickListener(v -> {
            isSystemTab = false;
            isGiftRankTab = true;
            updateTabUI();
            showList();
            updateEmptyState();
        });

        // Without a search box in the layout, the keyword stays empty and only the gender filter
        // applies.
        if (etSearch != null) {
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke re-filters all three arrays and rebuilds the adapter for the
                    // current tab, so a keyword typed on one tab also applies on the others.
                    searchKeyword = s == null ? "" : s.toString().trim();
                    applyFilters();
                    updateSummary();
                    showList();
                    updateEmptyState();
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }
        setupGenderFilters();

        // applyFilters runs before loadData so the visible arrays match the current filters from
        // the start, even while the raw arrays are still empty.
        updateTabUI();
        applyFilters();
        loadData(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes, such as returning from a chat or the gift shop, reload all three lists to
        // pick up changes.
        if (firstResume) {
            firstResume = false;
            return;
        }
        loadData(false);
    }

    private void updateTabUI() {
        // Any valid flag pair selects exactly one of the three tabs.
        updateTab(tabSystem, isSystemTab && !isGiftRankTab);
        updateTab(tabUserShare, !isSystemTab && !isGiftRankTab);
        updateTab(tabGiftRank, isGiftRankTab);
        updateGenderFilterUI();
    }

    /**
     * A selected tab gets the selected segment background, white text and a size one point larger;
     * alpha is reset to fully opaque in both cases.
     */
    private void updateTab(TextView tab, boolean selected) {
        tab.setSelected(selected);
        tab.setBackgroundResource(selected ? R.drawable.bg_segment_selected : R.drawable.bg_segment_unselected);
        tab.setTextColor(getResources().getColor(selected ? R.color.white : R.color.text_secondary));
        tab.setTextSize(selected ? 16 : 15);
        tab.setAlpha(1f);
    }

    private void setupGenderFilters() {
        // The three buttons share one handler. Passing the fixed keys lets selectGenderFilter
        // compare them directly with genderFilter.
        if (btnGenderMale != null) btnGenderMale.setOnClickListener(v -> selectGenderFilter("male"));
        if (btnGenderFemale != null) btnGenderFemale.setOnClickListener(v -> selectGenderFilter("female"));
        if (btnGenderSecret != null) btnGenderSecret.setOnClickListener(v -> selectGenderFilter("secret"));
        updateGenderFilterUI();
    }

    private void selectGenderFilter(String gender) {
        // Tapping the active gender again clears the filter. For example, with genderFilter
        // "male", tapping male gives "" and tapping female gives "female". A null argument also
        // clears it, because the null check is OR-ed after the equality test.
        genderFilter = gender != null && gender.equals(genderFilter) || gender == null ? "" : gender;
        applyFilters();
        updateGenderFilterUI();
        showList();
        updateEmptyState();
    }

    private void updateGenderFilterUI() {
        if (genderFilterBar != null) {
            // The bar is hidden on the gift tab because applyFilters never applies the gender
            // filter to gift rankings.
            genderFilterBar.setVisibility(isGiftRankTab ? View.GONE : View.VISIBLE);
        }
        updateGenderFilterButton(btnGenderMale, "male");
        updateGenderFilterButton(btnGenderFemale, "female");
        updateGenderFilterButton(btnGenderSecret, "secret");
    }

    private void updateGenderFilterButton(TextView button, String gender) {
        if (button == null) return;
        // A button counts as selected only when its key equals genderFilter exactly, so an empty
        // filter leaves all three unselected.
        boolean selected = gender != null && gender.equals(genderFilter);
        button.setSelected(selected);
        button.setBackgroundResource(selected ? R.drawable.bg_segment_selected : R.drawable.bg_segment_unselected);
        button.setTextColor(getResources().getColor(selected ? R.color.white : R.color.text_secondary));
        // Unselected buttons are drawn slightly faded so the active choice stands out.
        button.setAlpha(selected ? 1f : 0.92f);
    }

    private void loadData(boolean showSwipeRefresh) {
        // Each flag is recomputed from whether its array is empty. On a first load all three
        // become true; on a refresh with data already present they stay false.
        loadingSystem = systemRoles.length() == 0;
        loadingUserShares = userShares.length() == 0;
        loadingGiftRank = giftRankings.length() == 0;
        // Three requests follow; a round still in flight keeps its own count. Each one reaches
        // finishOneLoad once, from finally on success or at the end of onError.
        pendingLoads += 3;
        if (showSwipeRefresh && swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        // Run before the requests go out so the loading message appears at once on a first load.
        updateSummary();
        updateEmptyState();

        // The three requests run independently. Each success replaces its raw array, re-filters,
        // clears its loading flag and redraws only when its own tab is the one shown.
        ApiClient.get("/api/discover/system-roles", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // A body that is not a JSON array throws here, which leaves systemRoles
                    // unchanged and falls into the catch.
                    systemRoles = new JSONArray(response);
                    applyFilters();
                    loadingSystem = false;
                    // Redraws are posted to the main thread and skipped when the fragment is no
                    // longer attached to an activity.
                    if (isSystemTab && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            showList();
                            updateEmptyState();
                        });
                    }
                } catch (Exception ignored) {
                    loadingSystem = false;
                    updateEmptyState();
                } finally {
                    finishOneLoad();
                }
            }

            @Override
            public void onError(String error) {
                // On failure the previous array is kept, and the toast appears only while the
                // failing list's tab is visible.
                loadingSystem = false;
                if (isSystemTab && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                        updateEmptyState();
                    });
                }
                finishOneLoad();
            }
        });

        ApiClient.get("/api/discover/user-shares", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    userShares = new JSONArray(response);
                    applyFilters();
                    loadingUserShares = false;
                    // !isSystemTab is also true on the gift tab. showList builds the adapter for
                    // whatever tab is current, so the redraw still matches that tab.
                    if (!isSystemTab && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            showList();
                            updateEmptyState();
                        });
                    }
                } catch (Exception ignored) {
                    loadingUserShares = false;
                    updateEmptyState();
                } finally {
                    finishOneLoad();
                }
            }

            @Override
            public void onError(String error) {
                loadingUserShares = false;
                // Same tab test as the success path: the error toast also shows on the gift tab.
                if (!isSystemTab && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                        updateEmptyState();
                    });
                }
                finishOneLoad();
            }
        });

        ApiClient.get("/api/discover/gift-ranking", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    giftRankings = new JSONArray(response);
                    applyFilters();
                    loadingGiftRank = false;
                    // Only the gift tab redraws for this response; the other tabs pick up the new
                    // visible array the next time showList runs.
                    if (isGiftRankTab && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            showList();
                            updateEmptyState();
                        });
                    }
                } catch (Exception ignored) {
                    loadingGiftRank = false;
                    updateEmptyState();
                } finally {
                    finishOneLoad();
                }
            }

            @Override
            public void onError(String error) {
                loadingGiftRank = false;
                if (isGiftRankTab && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                        updateEmptyState();
                    });
                }
                finishOneLoad();
            }
        });
    }

    private void finishOneLoad() {
        // Clamped at zero, so the count never goes negative.
        pendingLoads = Math.max(0, pendingLoads - 1);
        // The count is lowered even when detached, so a later round still starts from the right
        // total.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            updateSummary();
            // Only the last outstanding request stops the spinner. For example, one pull takes the
            // count from 0 to 3; after one answer it is 2, and a second pull raises it to 5, so
            // the spinner stays on until all five answer.
            if (pendingLoads == 0 && swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Hides the summary view in every case; it is called at each load step but never fills in
     * text.
     */
    private void updateSummary() {
        if (tvSummary == null) return;
        tvSummary.setVisibility(View.GONE);
    }

    /**
     * Rebuilds all three visible arrays from the raw ones. System and user-share lists are
     * filtered by keyword and gender and then sorted for the signed-in user's gender. Gift
     * rankings are filtered by keyword only and keep the server's order.
     */
    private void applyFilters() {
        String userGender = currentUserGender();
        visibleSystemRoles = sortRolesForUserGender(filterRoles(systemRoles, searchKeyword, genderFilter), userGender);
        visibleUserShares = sortRolesForUserGender(filterRoles(userShares, searchKeyword, genderFilter), userGender);
        visibleGiftRankings = filterRoles(giftRankings, searchKeyword, "");
    }

    /**
     * A null source gives an empty array. Otherwise the order is kept, and entries that are not
     * objects are dropped.
     */
    private JSONArray filterRoles(JSONArray source, String keyword, String gender) {
        if (source == null) return new JSONArray();
        String normalizedKeyword = keyword == null ? "" : keyword.trim().toLowerCase();
        String normalizedGenderFilter = normalizeGender(gender);
        // hasGenderFilter is judged on the raw argument because normalizeGender maps an empty
        // string to "secret", which would otherwise limit the list to secret roles.
        boolean hasGenderFilter = gender != null && !gender.trim().isEmpty();
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject role = source.optJSONObject(i);
            if (role == null) continue;
            // A role with no gender field counts as "secret". Any unrecognised value also
            // normalises to "secret", so the secret filter collects both kinds.
            String roleGender = role.optString("gender", "secret");
            if (hasGenderFilter && !normalizedGenderFilter.equals(normalizeGender(roleGender))) continue;
            // Gender is checked first and the keyword second; a role must pass both to be kept.
            if (!normalizedKeyword.isEmpty() && !matchesRole(role, normalizedKeyword)) continue;
            // The same JSONObject goes into the result, not a copy.
            filtered.put(role);
        }
        return filtered;
    }

    /**
     * The keyword arrives already trimmed and lower-cased. A keyword that is exactly a gender word
     * matches by gender alone, so typing "male" does not also match female roles whose joined text
     * contains "female".
     */
    private boolean matchesRole(JSONObject role, String keyword) {
        if (isGenderKeyword(keyword)) {
            return genderMatchesKeyword(role.optString("gender", "secret"), keyword);
        }
        // Any other keyword is searched as a substring of one string built from the name,
        // description, category, both gender forms, the tags and the sharer's nickname. For
        // example, "fem" matches every female role through the normalised key "female".
        StringBuilder searchable = new StringBuilder();
        searchable.append(role.optString("name", "")).append(' ');
        searchable.append(role.optString("description", "")).append(' ');
        searchable.append(role.optString("category", "")).append(' ');
        searchable.append(genderLabel(role.optString("gender", "secret"))).append(' ');
        searchable.append(normalizeGender(role.optString("gender", "secret"))).append(' ');

        JSONArray tags = role.optJSONArray("tags");
        if (tags != null) {
            for (int i = 0; i < tags.length(); i++) {
                searchable.append(tags.optString(i, "")).append(' ');
            }
        }

        JSONObject sharer = role.optJSONObject("sharer");
        if (sharer != null) {
            searchable.append(sharer.optString("nickname", ""));
        }
        // Lower-casing the joined text here and the keyword in filterRoles makes the search ignore
        // case for Latin letters.
        return searchable.toString().toLowerCase().contains(keyword);
    }

    /**
     * Only exact matches count. Because the input is trimmed and lower-cased first, a typed "Male
     * " arrives as "male" and is treated as a gender keyword.
     */
    private boolean isGenderKeyword(String keyword) {
        return "男".equals(keyword) || "男性".equals(keyword) || "male".equals(keyword)
                || "女".equals(keyword) || "女性".equals(keyword) || "female".equals(keyword)
                || "保密".equals(keyword) || "未知".equals(keyword) || "secret".equals(keyword);
    }

    /**
     * Every gender word other than the male and female groups falls through to "secret", so
     * searching "未知" lists roles whose gender is missing, unrecognised or secret.
     */
    private boolean genderMatchesKeyword(String roleGender, String keyword) {
        String normalized = normalizeGender(roleGender);
        if ("男".equals(keyword) || "男性".equals(keyword) || "male".equals(keyword)) return "male".equals(normalized);
        if ("女".equals(keyword) || "女性".equals(keyword) || "female".equals(keyword)) return "female".equals(normalized);
        return "secret".equals(normalized);
    }

    /**
     * The objects are copied into a list because a JSONArray cannot be sorted in place.
     * Collections.sort is stable, so roles with equal priority keep the server's order; entries
     * that are not objects are dropped.
     */
    private JSONArray sortRolesForUserGender(JSONArray source, String userGender) {
        List<JSONObject> roles = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject role = source.optJSONObject(i);
            if (role != null) roles.add(role);
        }
        Collections.sort(roles, (a, b) -> Integer.compare(
                roleGenderPriority(a.optString("gender", "secret"), userGender),
                roleGenderPriority(b.optString("gender", "secret"), userGender)
        ));
        JSONArray sorted = new JSONArray();
        for (JSONObject role : roles) sorted.put(role);
        return sorted;
    }

    /**
     * Lower numbers sort first. A male user sees female, then secret, then male roles; a female
     * user sees male, then secret, then female; any other user sees secret, then male, then
     * female.
     */
    private int roleGenderPriority(String roleGender, String userGender) {
        String gender = normalizeGender(roleGender);
        String userGenderKey = normalizeGender(userGender);
        if ("male".equals(userGenderKey)) {
            if ("female".equals(gender)) return 0;
            if ("secret".equals(gender)) return 1;
            return 2;
        }
        if ("female".equals(userGenderKey)) {
            if ("male".equals(gender)) return 0;
            if ("secret".equals(gender)) return 1;
            return 2;
        }
        if ("secret".equals(gender)) return 0;
        if ("male".equals(gender)) return 1;
        return 2;
    }

    /**
     * Reads the gender from the stored user JSON. A missing app instance, unparsable JSON or any
     * other exception gives "secret", so the sort falls back to the neutral order.
     */
    private String currentUserGender() {
        try {
            App app = App.getInstance();
            if (app == null) return "secret";
            JSONObject user = new JSONObject(app.getUserJson());
            return normalizeGender(user.optString("gender", "secret"));
        } catch (Exception ignored) {
            return "secret";
        }
    }

    /**
     * Accepts the English keys in any case, plus the Chinese words for male and female. Null,
     * empty and every other value become "secret".
     */
    private String normalizeGender(String gender) {
        String value = gender == null ? "" : gender.trim().toLowerCase();
        if ("male".equals(value) || "男".equals(value) || "男性".equals(value)) return "male";
        if ("female".equals(value) || "女".equals(value) || "女性".equals(value)) return "female";
        return "secret";
    }

    /**
     * Display label for the normalised gender; the male and female labels are one character and
     * the secret label is two, which roleMeta's length check counts on.
     */
    private String genderLabel(String gender) {
        String normalized = normalizeGender(gender);
        if ("male".equals(normalized)) return "男";
        if ("female".equals(normalized)) return "女";
        return "保密";
    }

    /**
     * Builds the small meta line: the gender label, then each non-blank tag after a dot separator,
     * and the category only when no tag was added.
     */
    private String roleMeta(JSONObject role) {
        StringBuilder meta = new StringBuilder(genderLabel(role.optString("gender", "secret")));
        JSONArray tags = role.optJSONArray("tags");
        if (tags != null) {
            for (int i = 0; i < tags.length(); i++) {
                String tag = tags.optString(i, "").trim();
                if (!tag.isEmpty()) meta.append(" · ").append(tag);
            }
        }
        // meta still holds only the gender label, one or two characters, when no tag was added,
        // since each tag adds at least four characters. For example, a female role with no tags
        // and category "companion" gives "女 · companion".
        if (meta.length() <= 2) {
            String category = role.optString("category", "").trim();
            if (!category.isEmpty()) meta.append(" · ").append(category);
        }
        return meta.toString();
    }

    /**
     * A new adapter is set on every call, so the RecyclerView rebinds every row from the current
     * visible array.
     */
    private void showList() {
        if (rvList == null) return;
        if (isGiftRankTab) {
            rvList.setAdapter(new GiftRankingAdapter());
        } else if (isSystemTab) {
            rvList.setAdapter(new SystemRoleAdapter());
        } else {
            rvList.setAdapter(new UserShareAdapter());
        }
        updateEmptyState();
    }

    private void updateEmptyState() {
        if (rvList == null || tvEmpty == null) return;
        // All three lookups use the same flag order as showList, so the message always describes
        // the tab whose adapter is shown.
        JSONArray current = isGiftRankTab ? visibleGiftRankings : (isSystemTab ? visibleSystemRoles : visibleUserShares);
        JSONArray source = isGiftRankTab ? giftRankings : (isSystemTab ? systemRoles : userShares);
        boolean loading = isGiftRankTab ? loadingGiftRank : (isSystemTab ? loadingSystem : loadingUserShares);
        // Loading wins over emptiness, so during a first fetch the message names the list being
        // loaded.
        if (loading) {
            rvList.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(isGiftRankTab ? "正在加载礼物排行...\n按角色收到的礼物值实时排序"
                    : (isSystemTab ? "正在加载系统角色...\n后台启用后会自动同步" : "正在加载用户分享...\n下拉可以重新同步"));
        } else if (current.length() == 0) {
            rvList.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
            // The no-match message is used only when data exists but the filters hide all of it.
            // When both a keyword and a gender are set, the quoted keyword is shown instead of the
            // gender label.
            if ((!searchKeyword.isEmpty() || !genderFilter.isEmpty()) && source.length() > 0) {
                String filterLabel = !searchKeyword.isEmpty() ? ("“" + searchKeyword + "”") : genderLabel(genderFilter);
                tvEmpty.setText("没有找到匹配 " + filterLabel + " 的角色\n可以换个关键词或取消性别筛选");
            } else {
                // Shown when the server returned nothing for this tab, or when no filter is set
                // and the list is empty.
                tvEmpty.setText(isGiftRankTab ? "暂无礼物排行，送礼后这里会出现高人气AI角色"
                        : (isSystemTab ? "暂无系统角色，请在后台启用角色" : "暂无用户公开角色，去创建并公开你的AI角色吧"));
            }
        } else {
            rvList.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        }
    }

    // ===== 适配器 =====
    private class SystemRoleAdapter extends RecyclerView.Adapter<SystemRoleAdapter.VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discover_role, parent, false);
            return new VH(v);
        }

        /**
         * Reads visibleSystemRoles at bind time. Any exception, such as a position past the
         * array's end, is swallowed, and the row keeps whatever its views already held.
         */
        @Override
        public void onBindViewHolder(VH holder, int pos) {
            try {
                JSONObject role = visibleSystemRoles.getJSONObject(pos);
                holder.tvName.setText(role.optString("name", "AI角色"));
                String desc = role.optString("description", "");
                holder.tvDesc.setText(desc.isEmpty() ? "正在等待与你开始一段新的对话。" : desc);
                holder.tvCategory.setText(roleMeta(role));
                holder.tvName.setText("TOP " + (pos + 1) + " · " + role.optString("name", "AI角色"));
                holder.tvCategory.setText("礼物值 0 · 收礼 0 件");
                holder.tvDesc.setText("亲密度加成 +0 · " + roleMeta(role));
                // The values each view ends with are the plain name, the roleMeta line in the
                // primary colour on the tag background, and the description or its placeholder in
                // the secondary colour.
                holder.tvName.setText(role.optString("name", "AI角色"));
                holder.tvCategory.setText(roleMeta(role));
                holder.tvCategory.setTextColor(getResources().getColor(R.color.primary));
                holder.tvCategory.setBackgroundResource(R.drawable.bg_tag);
                holder.tvDesc.setText(desc.isEmpty() ? "正在等待与你开始一段新的对话。" : desc);
                holder.tvDesc.setTextColor(getResources().getColor(R.color.text_secondary));

                // 加载头像：用 Glide + circleCrop 裁成圆形
                String avatar = role.optString("avatar", "");
                // A non-empty avatar path is made absolute and loaded with a circle crop, using
                // the launcher icon as both placeholder and error image. An empty path first
                // clears any pending Glide load, so a recycled row cannot later receive another
                // role's image.
                if (!avatar.isEmpty()) {
                    Glide.with(holder.itemView.getContext())
                            .load(ApiClient.absoluteUrl(avatar))
                            .placeholder(R.mipmap.ic_launcher)
                            .error(R.mipmap.ic_launcher)
                            .circleCrop()
                            .into(holder.ivAvatar);
                } else {
                    Glide.with(holder.itemView.getContext()).clear(holder.ivAvatar);
                    holder.ivAvatar.setImageResource(R.mipmap.ic_launcher);
                }

                // The click captures this row's role object, so a recycled row always opens the
                // role it was last bound to.
                holder.itemView.setOnClickListener(v -> startChatWithCharacter(role));
            } catch (Exception ignored) {}
        }

        /**
         * The count is read from the field on every call, so replacing visibleSystemRoles without
         * a new adapter would change the count the adapter reports.
         */
        @Override
        public int getItemCount() { return visibleSystemRoles.length(); }

        class VH extends RecyclerView.ViewHolder {
            CircleImageView ivAvatar;
            TextView tvName, tvDesc, tvCategory;

            /**
             * Views come from item_discover_role, the same layout the gift adapter uses.
             */
            VH(View v) {
                super(v);
                // 头像是 CircleImageView（hdodenhof/circleimageview 自带圆形裁剪）
                ivAvatar = v.findViewById(R.id.iv_role_avatar);
                tvName = v.findViewById(R.id.tv_role_name);
                tvDesc = v.findViewById(R.id.tv_role_desc);
                tvCategory = v.findViewById(R.id.tv_role_category);
            }
        }
    }

    private class GiftRankingAdapter extends RecyclerView.Adapter<GiftRankingAdapter.VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discover_role, parent, false);
            return new VH(v);
        }

        /**
         * Rows bind from visibleGiftRankings. Missing numeric fields become 0, and a failure
         * anywhere leaves the row partly bound.
         */
        @Override
        public void onBindViewHolder(VH holder, int pos) {
            try {
                JSONObject role = visibleGiftRankings.getJSONObject(pos);
                // Rank falls back to position plus one when the server omits it. Because a keyword
                // filter shifts positions, the server's rank is what keeps the numbering right.
                int rank = role.optInt("rank", pos + 1);
                int giftValue = role.optInt("giftValue", 0);
                int giftCount = role.optInt("giftCount", 0);
                int intimacyValue = role.optInt("intimacyValue", 0);

                holder.tvName.setText("#" + rank + "  " + role.optString("name", "AI角色"));
                holder.tvCategory.setText("礼物值 " + giftValue + " · 收礼 " + giftCount + " 件");
                holder.tvDesc.setText("累计亲密加成 +" + intimacyValue + " · " + roleMeta(role));

                String avatar = role.optString("avatar", "");
                if (!avatar.isEmpty()) {
                    Glide.with(holder.itemView.getContext())
                            .load(ApiClient.absoluteUrl(avatar))
                            .placeholder(R.mipmap.ic_launcher)
                            .error(R.mipmap.ic_launcher)
                            .circleCrop()
                            .into(holder.ivAvatar);
                } else {
                    Glide.with(holder.itemView.getContext()).clear(holder.ivAvatar);
                    holder.ivAvatar.setImageResource(R.mipmap.ic_launcher);
                }

                // The card background, chip and text colours depend on rank. Ranks 1 to 3 get a
                // coloured gradient, white chip text and light description text; other ranks get a
                // pale card and darker text.
                holder.itemView.setBackground(giftRankCardBackground(rank));
                // These assignments replace the ones just above: the name ends as "TOP n · name",
                // and the description uses the shorter intimacy prefix.
                holder.tvName.setText("TOP " + rank + " · " + role.optString("name", "AI角色"));
                holder.tvCategory.setText("礼物值 " + giftValue + " · 收礼 " + giftCount + " 件");
                holder.tvCategory.setTextColor(rank <= 3 ? Color.WHITE : Color.parseColor("#FF6B8A"));
                holder.tvCategory.setBackground(rank <= 3
                        ? roundedRankChip(0x33FFFFFF, 0x44FFFFFF)
                        : roundedRankChip(0xFFFFF0F3, 0x33FF6B8A));
                holder.tvDesc.setText("亲密度加成 +" + intimacyValue + " · " + roleMeta(role));
                holder.tvDesc.setTextColor(Color.parseColor(rank <= 3 ? "#FBE8EF" : "#7C6B86"));
                holder.itemView.setOnClickListener(v -> startChatWithCharacter(role));
            } catch (Exception ignored) {}
        }

        @Override
        public int getItemCount() { return visibleGiftRankings.length(); }

        /**
         * Same view ids as the system adapter's holder, since both inflate the same row layout.
         */
        class VH extends RecyclerView.ViewHolder {
            CircleImageView ivAvatar;
            TextView tvName, tvDesc, tvCategory;

            VH(View v) {
                super(v);
                ivAvatar = v.findViewById(R.id.iv_role_avatar);
                tvName = v.findViewById(R.id.tv_role_name);
                tvDesc = v.findViewById(R.id.tv_role_desc);
                tvCategory = v.findViewById(R.id.tv_role_category);
            }
        }
    }

    // ===== 用户分享角色 =====
    private class UserShareAdapter extends RecyclerView.Adapter<UserShareAdapter.VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_share, parent, false);
            return new VH(v);
        }

        /**
         * Rows bind from visibleUserShares. The click handlers capture this row's share object and
         * holder, and a failure anywhere is swallowed.
         */
        @Override
        public void onBindViewHolder(VH holder, int pos) {
            try {
                JSONObject share = visibleUserShares.getJSONObject(pos);
                holder.tvName.setText(share.optString("name", "用户角色"));
                String desc = share.optString("description", "");
                holder.tvDesc.setText(desc.isEmpty() ? "这个角色还没有写简介，点开聊聊看。" : desc);
                holder.tvMeta.setText(roleMeta(share));

                // 分享者信息
                JSONObject sharer = share.optJSONObject("sharer");
                // With no sharer object, a generic sharer name is shown and the VIP badge is
                // hidden.
                if (sharer != null) {
                    String nickname = sharer.optString("nickname", "用户");
                    boolean isVip = sharer.optBoolean("isVip", false);
                    holder.tvSharer.setText("由 " + nickname + " 分享");
                    holder.tvVipBadge.setVisibility(isVip ? View.VISIBLE : View.GONE);
                } else {
                    holder.tvSharer.setText("由 用户 分享");
                    holder.tvVipBadge.setVisibility(View.GONE);
                }

                // 点赞/评论数
                holder.tvLikes.setTag(share);
                // The tag set just above marks which share the row currently shows, so a like
                // response that returns after the row was recycled can tell. liked falls back to
                // userLiked and then to false.
                updateLikeView(holder.tvLikes, share.optInt("likes", 0), share.optBoolean("liked", share.optBoolean("userLiked", false)));
                updateCommentView(holder.tvComments, share.optInt("comments", 0));

                // 头像
                String avatar = share.optString("avatar", "");
                if (!avatar.isEmpty()) {
                    Glide.with(holder.itemView.getContext())
                            .load(ApiClient.absoluteUrl(avatar))
                            .placeholder(R.mipmap.ic_launcher)
                            .error(R.mipmap.ic_launcher)
                            .circleCrop()
                            .into(holder.ivAvatar);
                } else {
                    Glide.with(holder.itemView.getContext()).clear(holder.ivAvatar);
                    holder.ivAvatar.setImageResource(R.mipmap.ic_launcher);
                }

                // 点赞
                holder.tvLikes.setOnClickListener(v -> {
                    // The like button is disabled until the request answers, so a second toggle
                    // cannot start while one is still in flight.
                    holder.tvLikes.setEnabled(false);
                    holder.tvLikes.setAlpha(0.7f);
                    ApiClient.post("/api/discover/user-shares/" + share.optString("id", "") + "/like", new JSONObject(),
                            new ApiClient.ApiCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    if (getActivity() != null) getActivity().runOnUiThread(() -> {
                                        try {
                                            JSONObject result = new JSONObject(response);
                                            // The server's values win. A missing likes field keeps
                                            // the cached count, and a missing liked field falls
                                            // back to userLiked and then to false.
                                            int likes = result.optInt("likes", share.optInt("likes", 0));
                                            boolean liked = result.optBoolean("liked", result.optBoolean("userLiked", false));
                                            // This share object is shared with userShares and
                                            // visibleUserShares, so the stored values survive
                                            // re-filtering and rebinding.
                                            share.put("likes", likes);
                                            share.put("liked", liked);
                                            // The row may show another share by now.
                                            if (holder.tvLikes.getTag() == share) updateLikeView(holder.tvLikes, likes, liked);
                                            // The button is re-enabled even when the row now shows
                                            // another share, so a recycled row is never left
                                            // disabled.
                                            holder.tvLikes.setEnabled(true);
                                            holder.tvLikes.setAlpha(1f);
                                        } catch (Exception ignored) {
                                            holder.tvLikes.setEnabled(true);
                                            holder.tvLikes.setAlpha(1f);
                                        }
                                    });
                                }

                                @Override
                                public void onError(String error) {
                                    if (getActivity() != null) getActivity().runOnUiThread(() -> {
                                        // A failed like restores the button and shows the error,
                                        // but changes neither the count nor the stored state.
                                        holder.tvLikes.setEnabled(true);
                                        holder.tvLikes.setAlpha(1f);
                                        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                                    });
                                }
                            });
                });

                holder.tvGift.setOnClickListener(v -> {
                    // The share's id is passed as character_id, with an empty string when the id
                    // is missing.
                    Intent intent = new Intent(getContext(), GiftShopActivity.class);
                    intent.putExtra("character_id", share.optString("id", ""));
                    startActivity(intent);
                });

                // The row's comment view is passed along so the dialog can update its count live
                // after posting or loading.
                holder.tvComments.setOnClickListener(v -> showCommentDialog(share, holder.tvComments));

                // 聊天（与系统角色同样的 startChatWithCharacter 逻辑）
                holder.itemView.setOnClickListener(v -> startChatWithCharacter(share));
            } catch (Exception ignored) {}
        }

        @Override
        public int getItemCount() { return visibleUserShares.length(); }

        class VH extends RecyclerView.ViewHolder {
            CircleImageView ivAvatar;
            TextView tvName, tvDesc, tvMeta, tvSharer, tvVipBadge, tvLikes, tvComments, tvGift;

            VH(View v) {
                super(v);
                ivAvatar = v.findViewById(R.id.iv_role_avatar);
                tvName = v.findViewById(R.id.tv_role_name);
                tvMeta = v.findViewById(R.id.tv_role_meta);
                tvDesc = v.findViewById(R.id.tv_role_desc);
                tvSharer = v.findViewById(R.id.tv_sharer);
                tvVipBadge = v.findViewById(R.id.tv_vip_badge);
                tvLikes = v.findViewById(R.id.tv_likes);
                tvComments = v.findViewById(R.id.tv_comments);
                tvGift = v.findViewById(R.id.tv_gift);
            }
        }
    }

    /**
     * Builds a card with a gradient from top-left to bottom-right, 14dp corners and a 1dp border.
     * Ranks 1, 2 and 3 each get their own two-colour gradient and share one translucent border;
     * every other rank gets a near-white gradient with a faint border.
     */
    private GradientDrawable giftRankCardBackground(int rank) {
        int[] colors;
        int strokeColor;
        if (rank == 1) {
            colors = new int[]{Color.parseColor("#FF7A95"), Color.parseColor("#7B61FF")};
            strokeColor = 0x44FFFFFF;
        } else if (rank == 2) {
            colors = new int[]{Color.parseColor("#5F6FEA"), Color.parseColor("#2DC3B6")};
            strokeColor = 0x44FFFFFF;
        } else if (rank == 3) {
            colors = new int[]{Color.parseColor("#F18F5A"), Color.parseColor("#E85D75")};
            strokeColor = 0x44FFFFFF;
        } else {
            colors = new int[]{Color.WHITE, Color.parseColor("#FFF7FA")};
            strokeColor = 0x18FF6B8A;
        }
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        drawable.setCornerRadius(dp(14));
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * A plain rounded chip with 12dp corners and a 1dp border, in the fill and border colours the
     * caller chooses.
     */
    private GradientDrawable roundedRankChip(int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(12));
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    // ===== 公共：从发现页面发起聊天 =====
    private void startChatWithCharacter(JSONObject role) {
        // A missing id is sent as an empty string. The JSON put can throw only a checked
        // JSONException, which the outer catch absorbs.
        String characterId = role.optString("id", "");
        try {
            JSONObject body = new JSONObject();
            body.put("characterId", characterId);
            // On success, the new session id and the role's display fields go to ChatActivity. The
            // background URL and type fall back to backgroundMediaUrl and backgroundMediaType,
            // then to empty.
            ApiClient.post("/api/sessions", body, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // A response that is not a JSON object is swallowed here and no chat
                        // opens.
                        JSONObject session = new JSONObject(response);
                        Intent intent = new Intent(getContext(), ChatActivity.class);
                        intent.putExtra("session_id", session.optString("id", ""));
                        intent.putExtra("character_id", characterId);
                        intent.putExtra("title", role.optString("name", ""));
                        intent.putExtra("character_avatar", role.optString("avatar", ""));
                        intent.putExtra("chat_background_url", role.optString("chatBackgroundUrl", role.optString("backgroundMediaUrl", "")));
                        intent.putExtra("chat_background_type", role.optString("chatBackgroundType", role.optString("backgroundMediaType", "")));
                        startActivity(intent);
                    } catch (Exception ignored) {}
                }

                @Override
                public void onError(String error) {
                    // The error toast is posted to the main thread, and skipped when the fragment
                    // is no longer attached.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show());
                    }
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * The text shows the raw count, while the accessibility description clamps negatives to 0.
     * Selected state and colour follow the liked flag.
     */
    private void updateLikeView(TextView textView, int likes, boolean liked) {
        textView.setSelected(liked);
        textView.setText((liked ? "♥ 已赞 " : "♡ 赞 ") + likes);
        textView.setContentDescription((liked ? "已点赞，当前 " : "点赞，当前 ") + Math.max(likes, 0) + " 个赞");
        textView.setTextColor(getResources().getColor(liked ? R.color.primary : R.color.text_secondary));
    }

    /**
     * The comment count is always drawn in the secondary colour; unlike likes, comments have no
     * selected state.
     */
    private void updateCommentView(TextView textView, int comments) {
        textView.setText("💬 评论 " + comments);
        textView.setTextColor(getResources().getColor(R.color.text_secondary));
    }

    /**
     * Builds the dialog content in code: a hint, a comment list that scrolls at a fixed 220dp, and
     * an input of 2 to 4 lines. Comments start loading as soon as the content is built, before the
     * dialog is shown.
     */
    private void showCommentDialog(JSONObject share, TextView tvComments) {
        if (getContext() == null) return;
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(2), 0, dp(2), 0);

        TextView hint = new TextView(getContext());
        hint.setText("看看大家怎么评价这个角色，也可以留下你的鼓励。");
        hint.setTextColor(getResources().getColor(R.color.text_hint));
        hint.setTextSize(13);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, 0, 0, dp(10));
        container.addView(hint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout commentList = new LinearLayout(getContext());
        commentList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(getContext());
        // With fillViewport off, a short comment list keeps its own height inside the fixed 220dp
        // area.
        scrollView.setFillViewport(false);
        scrollView.addView(commentList, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(220));
        listParams.bottomMargin = dp(12);
        container.addView(scrollView, listParams);

        EditText editText = new EditText(getContext());
        editText.setHint("写一句评论，鼓励这个角色");
        editText.setTextColor(getResources().getColor(R.color.text_primary));
        editText.setHintTextColor(getResources().getColor(R.color.text_hint));
        editText.setTextSize(14);
        editText.setMinLines(2);
        editText.setMaxLines(4);
        editText.setPadding(dp(14), dp(12), dp(14), dp(12));
        editText.setBackgroundResource(R.drawable.bg_input_rounded);
        container.addView(editText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The load fills commentList in place, so it can start before the dialog is attached.
        loadShareComments(share, commentList, tvComments);

        BeautifulFormDialog.show(getContext(), "评论 " + share.optString("name", "角色"),
                container, "发送评论", "取消", dialog -> {
            String content = editText.getText().toString().trim();
            // An empty or whitespace-only comment shows a toast and sends nothing.
            if (content.isEmpty()) {
                Toast.makeText(getContext(), "请输入评论内容", Toast.LENGTH_SHORT).show();
                return false;
            }
            // The dialog may return no positive button, so every later use goes through
            // restoreCommentButton, which accepts null.
            TextView positive = BeautifulFormDialog.positiveButton(dialog);
            if (positive != null) {
                positive.setEnabled(false);
                positive.setAlpha(0.65f);
                positive.setText("发送中...");
            }
            try {
                JSONObject body = new JSONObject();
                body.put("content", content);
                ApiClient.post("/api/discover/user-shares/" + share.optString("id", "") + "/comment", body,
                        new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(String response) {
                                // The screen may have been left while the comment was sent.
                                if (getContext() == null) return;
                                try {
                                    JSONObject result = new JSONObject(response);
                                    // The count comes from the response or, when missing, the
                                    // cached count plus one; for example, 4 cached gives 5.
                                    int comments = result.optInt("comments", share.optInt("comments", 0) + 1);
                                    share.put("comments", comments);
                                    updateCommentView(tvComments, comments);
                                    editText.setText("");
                                    // The list is reloaded after posting so the new comment
                                    // appears with the server's data.
                                    loadShareComments(share, commentList, tvComments);
                                    Toast.makeText(getContext(), "评论成功", Toast.LENGTH_SHORT).show();
                                    restoreCommentButton(positive);
                                } catch (Exception ignored) {
                                    restoreCommentButton(positive);
                                    Toast.makeText(getContext(), "评论已发送，刷新后查看", Toast.LENGTH_SHORT).show();
                                    loadShareComments(share, commentList, tvComments);
                                }
                            }

                            @Override
                            public void onError(String error) {
                                if (getContext() == null) return;
                                restoreCommentButton(positive);
                                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (Exception ignored) {
                restoreCommentButton(positive);
                Toast.makeText(getContext(), "评论失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
            // The callback returns false on every path, including after a send has started.
            return false;
        });
    }

    /**
     * Replaces the list with a loading row, then with the comments or an error message. Each
     * callback checks the context so it does nothing once the fragment is detached.
     */
    private void loadShareComments(JSONObject share, LinearLayout commentList, TextView tvComments) {
        if (getContext() == null || commentList == null) return;
        renderCommentLoading(commentList, "正在同步评论...");
        ApiClient.get("/api/discover/user-shares/" + share.optString("id", "") + "/comments", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                if (getContext() == null) return;
                try {
                    JSONArray comments = new JSONArray(response);
                    int currentComments = share.optInt("comments", 0);
                    // The cached count only ever rises here. With 3 cached and 5 returned it
                    // becomes 5; with 2 returned it stays at 3.
                    if (comments.length() > currentComments) {
                        share.put("comments", comments.length());
                        updateCommentView(tvComments, comments.length());
                    }
                    renderShareComments(commentList, comments);
                } catch (Exception ignored) {
                    renderCommentLoading(commentList, "评论解析失败，下拉刷新后再试");
                }
            }

            @Override
            public void onError(String error) {
                if (getContext() == null) return;
                // A null or empty error falls back to a generic failure message.
                renderCommentLoading(commentList, error == null || error.isEmpty() ? "评论加载失败，请稍后重试" : error);
            }
        });
    }

    /**
     * Used for the loading, error and empty states alike: it clears the list, then adds one
     * centred message box.
     */
    private void renderCommentLoading(LinearLayout commentList, String message) {
        commentList.removeAllViews();
        TextView empty = new TextView(getContext());
        empty.setText(message);
        empty.setTextColor(getResources().getColor(R.color.text_hint));
        empty.setTextSize(14);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(16), dp(34), dp(16), dp(34));
        empty.setBackgroundResource(R.drawable.bg_input_rounded);
        commentList.addView(empty, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void renderShareComments(LinearLayout commentList, JSONArray comments) {
        commentList.removeAllViews();
        // An empty array is shown as the empty-state message instead of a blank list.
        if (comments.length() == 0) {
            renderCommentLoading(commentList, "还没有评论，来做第一个鼓励TA的人");
            return;
        }
        for (int i = 0; i < comments.length(); i++) {
            JSONObject comment = comments.optJSONObject(i);
            // Entries that are not objects are skipped. Each comment becomes a rounded box with
            // the bold nickname above the content.
            if (comment == null) continue;
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(dp(12), dp(10), dp(12), dp(10));
            item.setBackgroundResource(R.drawable.bg_input_rounded);

            TextView nickname = new TextView(getContext());
            nickname.setText(comment.optString("nickname", "用户"));
            nickname.setTextColor(getResources().getColor(R.color.primary));
            nickname.setTextSize(13);
            nickname.setTypeface(Typeface.DEFAULT_BOLD);
            item.addView(nickname);

            TextView content = new TextView(getContext());
            content.setText(comment.optString("content", ""));
            content.setTextColor(getResources().getColor(R.color.text_primary));
            content.setTextSize(14);
            content.setLineSpacing(dp(2), 1f);
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contentParams.topMargin = dp(4);
            item.addView(content, contentParams);

            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemParams.bottomMargin = dp(8);
            commentList.addView(item, itemParams);
        }
    }

    /**
     * Accepts null so callers need not check whether the dialog had a positive button; it restores
     * the enabled state, full alpha and the original send label.
     */
    private void restoreCommentButton(TextView positive) {
        if (positive == null) return;
        positive.setEnabled(true);
        positive.setAlpha(1f);
        positive.setText("发送评论");
    }

    /**
     * Converts dp to pixels using the display density and rounds. For example, at density 2.75,
     * dp(14) is 38.5, which rounds to 39.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
