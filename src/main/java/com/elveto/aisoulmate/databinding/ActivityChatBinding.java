/*
 * Binds the views of the activity_chat layout to typed public fields, so callers can reach each
 * view without calling findViewById themselves. Both inflate overloads inflate the layout and pass
 * the root to bind. bind looks up every child by ID in a fixed order and builds an instance only
 * when all of them are found; the first failed lookup raises NullPointerException naming the
 * missing resource. The root FrameLayout is kept both as the private root returned by getRoot and
 * as the public chatRoot field, and no field changes after construction.
 */
package com.elveto.aisoulmate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Instances come only from bind, so every public field refers to a view that was present when the
 * layout was bound.
 */
public final class ActivityChatBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; it is the same object as chatRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView bgMediaImage;

  @NonNull
  public final View bgMediaScrim;

  @NonNull
  public final PlayerView bgMediaVideo;

  @NonNull
  public final ImageView btnAiCall;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnGift;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final TextView btnScrollBottom;

  @NonNull
  public final ImageView btnSend;

  @NonNull
  public final ImageView btnSticker;

  @NonNull
  public final ImageView btnVoice;

  @NonNull
  public final FrameLayout chatBackground;

  @NonNull
  public final LinearLayout chatContent;

  @NonNull
  public final LinearLayout chatHeader;

  @NonNull
  public final LinearLayout chatInputPanel;

  /**
   * Not found by ID like the other fields: bind assigns the root view itself here.
   */
  @NonNull
  public final FrameLayout chatRoot;

  @NonNull
  public final LinearLayout emptyChatView;

  @NonNull
  public final EditText etMessage;

  @NonNull
  public final CircleImageView ivCharAvatar;

  @NonNull
  public final LinearLayout llQuickReplies;

  @NonNull
  public final HorizontalScrollView quickRepliesScroll;

  @NonNull
  public final RecyclerView rvMessages;

  @NonNull
  public final TextView tvCharName;

  @NonNull
  public final TextView tvIntimacy;

  @NonNull
  public final TextView tvTypingDots;

  @NonNull
  public final TextView tvVoiceStatus;

  @NonNull
  public final LinearLayout typingIndicator;

  /**
   * Private, so bind is the single place that can create a binding, and it calls this constructor
   * only after every lookup has returned a non-null view.
   */
  private ActivityChatBinding(@NonNull FrameLayout rootView, @NonNull ImageView bgMediaImage,
      @NonNull View bgMediaScrim, @NonNull PlayerView bgMediaVideo, @NonNull ImageView btnAiCall,
      @NonNull ImageView btnBack, @NonNull ImageView btnGift, @NonNull ImageView btnMore,
      @NonNull TextView btnScrollBottom, @NonNull ImageView btnSend, @NonNull ImageView btnSticker,
      @NonNull ImageView btnVoice, @NonNull FrameLayout chatBackground,
      @NonNull LinearLayout chatContent, @NonNull LinearLayout chatHeader,
      @NonNull LinearLayout chatInputPanel, @NonNull FrameLayout chatRoot,
      @NonNull LinearLayout emptyChatView, @NonNull EditText etMessage,
      @NonNull CircleImageView ivCharAvatar, @NonNull LinearLayout llQuickReplies,
      @NonNull HorizontalScrollView quickRepliesScroll, @NonNull RecyclerView rvMessages,
      @NonNull TextView tvCharName, @NonNull TextView tvIntimacy, @NonNull TextView tvTypingDots,
      @NonNull TextView tvVoiceStatus, @NonNull LinearLayout typingIndicator) {
    this.rootView = rootView;
    this.bgMediaImage = bgMediaImage;
    this.bgMediaScrim = bgMediaScrim;
    this.bgMediaVideo = bgMediaVideo;
    this.btnAiCall = btnAiCall;
    this.btnBack = btnBack;
    this.btnGift = btnGift;
    this.btnMore = btnMore;
    this.btnScrollBottom = btnScrollBottom;
    this.btnSend = btnSend;
    this.btnSticker = btnSticker;
    this.btnVoice = btnVoice;
    this.chatBackground = chatBackground;
    this.chatContent = chatContent;
    this.chatHeader = chatHeader;
    this.chatInputPanel = chatInputPanel;
    this.chatRoot = chatRoot;
    this.emptyChatView = emptyChatView;
    this.etMessage = etMessage;
    this.ivCharAvatar = ivCharAvatar;
    this.llQuickReplies = llQuickReplies;
    this.quickRepliesScroll = quickRepliesScroll;
    this.rvMessages = rvMessages;
    this.tvCharName = tvCharName;
    this.tvIntimacy = tvIntimacy;
    this.tvTypingDots = tvTypingDots;
    this.tvVoiceStatus = tvVoiceStatus;
    this.typingIndicator = typingIndicator;
  }

  /**
   * Returns the FrameLayout that the caller attaches, for example as an activity's content view.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, for callers that add the root themselves.
   */
  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to supply layout parameters; attachment is always false here, so
    // the view is added explicitly below and bind always receives the layout's root rather than
    // the parent.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    // When attachToParent is true, the caller must also pass a non-null parent, because addView is
    // called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view already inflated from activity_chat. The root must be a FrameLayout, or the
   * casts below throw ClassCastException.
   */
  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup that fails breaks out of this block, so the code after it runs only on failure
    // and the return inside runs only on success.
    missingId: {
      // id is assigned before each lookup, so after a break it still holds the ID that failed, and
      // the error message below can name it.
      id = R.id.bg_media_image;
      // The lookup's return type is inferred from the variable, so a view with this ID but of
      // another class fails with ClassCastException here rather than breaking out as missing.
      ImageView bgMediaImage = ViewBindings.findChildViewById(rootView, id);
      if (bgMediaImage == null) {
        break missingId;
      }

      id = R.id.bg_media_scrim;
      View bgMediaScrim = ViewBindings.findChildViewById(rootView, id);
      if (bgMediaScrim == null) {
        break missingId;
      }

      id = R.id.bg_media_video;
      PlayerView bgMediaVideo = ViewBindings.findChildViewById(rootView, id);
      if (bgMediaVideo == null) {
        break missingId;
      }

      id = R.id.btn_ai_call;
      ImageView btnAiCall = ViewBindings.findChildViewById(rootView, id);
      if (btnAiCall == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_gift;
      ImageView btnGift = ViewBindings.findChildViewById(rootView, id);
      if (btnGift == null) {
        break missingId;
      }

      id = R.id.btn_more;
      ImageView btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btn_scroll_bottom;
      TextView btnScrollBottom = ViewBindings.findChildViewById(rootView, id);
      if (btnScrollBottom == null) {
        break missingId;
      }

      id = R.id.btn_send;
      ImageView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btn_sticker;
      ImageView btnSticker = ViewBindings.findChildViewById(rootView, id);
      if (btnSticker == null) {
        break missingId;
      }

      id = R.id.btn_voice;
      ImageView btnVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVoice == null) {
        break missingId;
      }

      id = R.id.chat_background;
      FrameLayout chatBackground = ViewBindings.findChildViewById(rootView, id);
      if (chatBackground == null) {
        break missingId;
      }

      id = R.id.chat_content;
      LinearLayout chatContent = ViewBindings.findChildViewById(rootView, id);
      if (chatContent == null) {
        break missingId;
      }

      id = R.id.chat_header;
      LinearLayout chatHeader = ViewBindings.findChildViewById(rootView, id);
      if (chatHeader == null) {
        break missingId;
      }

      id = R.id.chat_input_panel;
      LinearLayout chatInputPanel = ViewBindings.findChildViewById(rootView, id);
      if (chatInputPanel == null) {
        break missingId;
      }

      // The root is reused as chatRoot instead of being looked up. Because this step sets no id,
      // it can never be the cause of a break.
      FrameLayout chatRoot = (FrameLayout) rootView;

      id = R.id.empty_chat_view;
      LinearLayout emptyChatView = ViewBindings.findChildViewById(rootView, id);
      if (emptyChatView == null) {
        break missingId;
      }

      id = R.id.et_message;
      EditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.iv_char_avatar;
      CircleImageView ivCharAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivCharAvatar == null) {
        break missingId;
      }

      id = R.id.ll_quick_replies;
      LinearLayout llQuickReplies = ViewBindings.findChildViewById(rootView, id);
      if (llQuickReplies == null) {
        break missingId;
      }

      id = R.id.quick_replies_scroll;
      HorizontalScrollView quickRepliesScroll = ViewBindings.findChildViewById(rootView, id);
      if (quickRepliesScroll == null) {
        break missingId;
      }

      id = R.id.rv_messages;
      RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
      if (rvMessages == null) {
        break missingId;
      }

      id = R.id.tv_char_name;
      TextView tvCharName = ViewBindings.findChildViewById(rootView, id);
      if (tvCharName == null) {
        break missingId;
      }

      id = R.id.tv_intimacy;
      TextView tvIntimacy = ViewBindings.findChildViewById(rootView, id);
      if (tvIntimacy == null) {
        break missingId;
      }

      id = R.id.tv_typing_dots;
      TextView tvTypingDots = ViewBindings.findChildViewById(rootView, id);
      if (tvTypingDots == null) {
        break missingId;
      }

      id = R.id.tv_voice_status;
      TextView tvVoiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceStatus == null) {
        break missingId;
      }

      id = R.id.typing_indicator;
      LinearLayout typingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (typingIndicator == null) {
        break missingId;
      }

      // All lookups have succeeded at this point. The root is passed twice, once as the private
      // root and once as chatRoot.
      return new ActivityChatBinding((FrameLayout) rootView, bgMediaImage, bgMediaScrim, bgMediaVideo,
          btnAiCall, btnBack, btnGift, btnMore, btnScrollBottom, btnSend, btnSticker, btnVoice,
          chatBackground, chatContent, chatHeader, chatInputPanel, chatRoot, emptyChatView, etMessage,
          ivCharAvatar, llQuickReplies, quickRepliesScroll, rvMessages, tvCharName, tvIntimacy,
          tvTypingDots, tvVoiceStatus, typingIndicator);
    }
    // getResourceName returns the full package:type/entry form. For example, if et_message is
    // absent, id holds R.id.et_message and the message ends with
    // com.elveto.aisoulmate:id/et_message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers see a missing view the same way as a null
    // dereference, but with the resource named.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
