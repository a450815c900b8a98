package com.garbetro.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.library21.custom.SwipeRefreshLayoutBottom;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.commit451.modalbottomsheetdialogfragment.Option;
import com.commonsware.cwac.endless.LPEndlessAdapter;
import com.garbetro.adapter.CurrentChatAdapter;
import com.garbetro.adapter.IAddData;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.backend.image.ImageLoaderHelper;
import com.garbetro.data.ChatMessage;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.Photo;
import com.garbetro.data.Video;
import com.garbetro.data.attach.AbstractAttach;
import com.garbetro.data.attach.ImageAttach;
import com.garbetro.data.attach.VideoAttach;
import com.garbetro.data.user.OtherUser;
import com.garbetro.manager.IManagerUsersCallback;
import com.garbetro.manager.chat.MessagesManager;
import com.garbetro.util.ChatMessageHelper;
import com.garbetro.util.LPAsyncTask;
import com.garbetro.util.SoftKeyboardUtil;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class CurrentChatFragment extends BaseUploadPhotoFragment implements SoftKeyboardUtil.OnSoftKeyBoardHideListener {

    public int unreadedMessageCounter;
    private static final String TAG = "CurrentChatFragment";
    private View inputSection;
    private EditText msgBox;
    private static final int MAX_MESSAGE_EDITOR_LINES = 4;
    private ListView chatListView;
    private View noMessagesStub;
    private OtherUser otherUser;
    private ImageButton backToBottomButton;
    private ChatAdapter chatAdapterWrapper;
    private CurrentChatAdapter currentChatAdapter;
    private ArrayList<String> greetingTextList;
    private int greetingsCurrentIndex;

    private int prevLinesCount = 1;
    private boolean fromContactList = false;

    public boolean isSoftKeyboardVisible = false;
    public int currentSoftKeyboardHeight = 0;
    public boolean smilesIsActive = false;
    public boolean isPortrait = true;
    public boolean skipOrientationUpdate = false;

    private int prevChatListHeight = 0;
    private boolean orientationIsChanged = false;
    public boolean showInputFieldAnimation = false;
    public int baseInputFieldHeight = 0;
    private int inputSectionHeight;
    public int unreadedMessagesDelta = 0;
    private int unreadMessagePosition;

    private View requestPrivatePhotosContainer;
    private HashMap<Long, ChatMessage> lastMessMap = new HashMap<Long, ChatMessage>();
    private MessagesManager messagesManager;
    private boolean contactIsCreated = false;
    private BadgeView unreadedMessageCounterBadge;
    private int rootHeight = 0;
    private Configuration configuration;
    private boolean useZeroMargin = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The chat user is restored from its saved database id only when none was set. The history
        // query below needs otherUser to be non-null.
        if (savedInstanceState != null && savedInstanceState.containsKey("other_user_id") && otherUser == null) {
            OtherUser otherUser = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
            if (otherUser != null) {
                otherUser.initORMData();
                this.otherUser = otherUser;
            }
        }
        root = inflater.inflate(R.layout.fragment_chat, null);
        SoftKeyboardUtil.observeSoftKeyBoard(getActivity(), this);
        Log.e(TAG, "chat onCreateView");

        UserHomeActivity.currentInflatedRoot = root;
        context = getActivity();
        uploadAlbumId = 1;
        user = GarbeTroApplication.getInstance().getAccountService().getUser();

        ViewTreeObserver vto = root.getViewTreeObserver();
        // A one-shot layout pass jumps to the newest message twice, the second time after 100 ms,
        // once rows have their real heights. It also records the input height that the send button
        // later restores. The finally removes the listener even after an error.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    if (currentChatAdapter != null && currentChatAdapter.getCount() > 0) {
                        listToBottom(0);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listToBottom(0);
                            }
                        }, 100);
                    }

                    baseInputFieldHeight = ((RelativeLayout.LayoutParams) root.findViewById(R.id.input_section).getLayoutParams()).height;
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                } finally {
                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // A click listener makes root consume clicks that would otherwise reach the views behind
        // it.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        final SwipeRefreshLayoutBottom swipeRefreshLayoutBottom = (SwipeRefreshLayoutBottom) root.findViewById(R.id.chat_messages_container);
        swipeRefreshLayoutBottom.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {

            @Override
            public void onRefresh() {
                Log.e(TAG,"-------about to pull to refresh");
                if (chatAdapterWrapper!=null) {
                    chatAdapterWrapper.setShowLoadingMessage(false);
                    chatAdapterWrapper.fromPull.set(true);
                    chatAdapterWrapper.manualUpdate.set(true);
                    resetData();
                }
            }
        });
        chatListView = (ListView) root.findViewById(R.id.current_chat_list);
        noMessagesStub = root.findViewById(R.id.overlay_no_messages);

        // Only the 20 newest stored messages are shown at first. Older ones come from the endless
        // adapter.
        List<ChatMessage> historyList = new Select().from(ChatMessage.class).where("otherUser = ?", otherUser.getId()).limit(20).orderBy("timestamp DESC").execute();

        for (ChatMessage chatMessage : historyList) {
            chatMessage.initORM();
            ChatMessageHelper.putChatMessageToMap(lastMessMap, chatMessage);

            // For a VIP user, stored restriction marks are cleared and saved.
            if (GarbeTroApplication.getInstance().getAccountService().getUser().checkIsVip()) {
                if (chatMessage.showRestrictions) {
                    chatMessage.showRestrictions = false;
                    chatMessage.save();
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            root.findViewById(R.id.chat_send_message_root).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // The app root is padded by the bottom system inset so the input stays above
                    // it.
                    UserHomeActivity.getInstance().appRoot.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom());
                    return insets;
                }
            });
        }

        inputSection = root.findViewById(R.id.input_section);
        messagesManager = new MessagesManager(otherUser, null);
        currentChatAdapter = new CurrentChatAdapter(getActivity(), lastMessMap, otherUser, messagesManager);
        chatAdapterWrapper = new ChatAdapter(getActivity(), currentChatAdapter);
        backToBottomButton = (ImageButton) root.findViewById(R.id.back_to_bottom_btn);
        backToBottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {
                    setAllowItemClick(false);
                    if (checkIsNearBottom()) {
                        //scroll to bottom, during scrolling to bottom click action will be ignored
                        chatListView.smoothScrollToPosition(currentChatAdapter.getCount());
                    } else {
                        chatListView.setSelection(currentChatAdapter.getCount());
                    }
                }
            }
        });

        chatListView.setAdapter(chatAdapterWrapper);
        chatListView.setOnScrollListener(new EndlessScrollListener());

        // With stored history, the same pull-style refresh as onPostResume starts, asking the
        // wrapper for a row past its end. Without history, a random greeting is offered instead.
        if (lastMessMap.size() > 0) {
            chatAdapterWrapper.prepareAppendTask();
            chatAdapterWrapper.restartAppending();
            chatAdapterWrapper.is1stCall.set(false);
            chatAdapterWrapper.fromPull.set(true);
            chatAdapterWrapper.getView(chatAdapterWrapper.getCount() + 1, null, null);
        } else {
            if (GarbeTroApplication.greetingTextDictionary != null) {
                if (GarbeTroApplication.greetingTextDictionary.length() > 0) {
                    greetingTextList = new ArrayList<>();
                    for (int i = 0; i < GarbeTroApplication.greetingTextDictionary.length(); i++) {
                        JSONObject json = (JSONObject) GarbeTroApplication.greetingTextDictionary.opt(i);
                        if (json != null) {
                            greetingTextList.add(json.optString("text"));
                        }
                    }
                    if (greetingTextList.size() > 0) {
                        greetingsCurrentIndex = new Random().nextInt(greetingTextList.size());

                        final TextView gtPlaceholder = (TextView) root.findViewById(R.id.greeting_text);
                        Button sendGtBtn = (Button) root.findViewById(R.id.send_greetings_text_btn);
                        View nextGtBtn = root.findViewById(R.id.show_netx_greeting_text_btn);

                        gtPlaceholder.setText("\"" + greetingTextList.get(greetingsCurrentIndex) + "\"");

                        nextGtBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // a different greeting can only be picked when there are at least two
                                if (greetingTextList.size() < 2) {
                                    return;
                                }
                                int nextIndex = greetingsCurrentIndex;
                                // The loop draws again until it gets a different index, which the
                                // size check above guarantees can happen.
                                while (nextIndex == greetingsCurrentIndex) {
                                    nextIndex = new Random().nextInt(greetingTextList.size());
                                }
                                greetingsCurrentIndex = nextIndex;
                                gtPlaceholder.setText("\"" + greetingTextList.get(greetingsCurrentIndex) + "\"");
                            }
                        });

                        sendGtBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                noMessagesStub.setVisibility(View.GONE);
                                sendMessage(otherUser.uid, greetingTextList.get(greetingsCurrentIndex), null);
                            }
                        });
                    }
                }
            }
        }

        chatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ChatMessage message = (ChatMessage) parent.getItemAtPosition(position); // the list's position counts its loading row
                    final ViewGroup bubble = (ViewGroup) view.findViewById(R.id.message_bubble_container);

                    if (bubble != null && message != null) {
                        // Messages with attachments get no menu, but the long click is still
                        // consumed.
                        if (!message.attachList.isEmpty()) return true;
                        // The bubble is dimmed while the menu is open and restored when it is
                        // dismissed.
                        bubble.setAlpha(0.5f);
                        final TextView messageText = (TextView) view.findViewById(R.id.view_row_chat_me_tv_message);
                        final CharSequence text = messageText.getText().toString();
                        // The cited name follows the message direction: the other user for
                        // incoming messages, the account user otherwise.
                        final CharSequence name = message.type == ChatMessage.MESSAGE_TYPE_IN ? otherUser.name : GarbeTroApplication.getInstance().getAccountService().getUser().name;
                        UserHomeActivity.getInstance().stateHandler.run(new Runnable() {
                            @Override
                            public void run() {
                                PopupMenu menu = new PopupMenu(context, messageText);
                                menu.getMenuInflater().inflate(R.menu.copy_cite_message_popup_menu, menu.getMenu());
                                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        switch (item.getItemId()) {
                                            case R.id.copy_message:
                                                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                                clipboardManager.setPrimaryClip(ClipData.newPlainText("LPchat", text));
                                                break;
                                            case R.id.cite_message:
                                                String currentMsg = msgBox.getText().toString();
                                                if (currentMsg.length() > 0) {
                                                    currentMsg += "\n";
                                                }
                                                msgBox.setText(currentMsg + "> " + name + " \n> " + text + "\n");
                                                msgBox.setSelection(msgBox.getText().length());
                                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputSection.getLayoutParams();
                                                int lineCount = msgBox.getLineCount();
                                                // Grows the input section by the cited text plus
                                                // half a line. With a line height of 40 and 3 lines,
                                                // that is 40 * 3.5 = 140 pixels.
                                                params.height = (int) (params.height + msgBox.getLineHeight() * ((double) lineCount + 0.5));
                                                break;
                                        }
                                        return true;
                                    }
                                });
                                menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                                    @Override
                                    public void onDismiss(PopupMenu menu) {
                                        bubble.setAlpha(1f);
                                    }
                                });
                                GarbeTroApplication.getInstance().showStyledPopupMenu(menu);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
                return true;
            }
        });

        chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    View messageText = view.findViewById(R.id.view_row_chat_me_tv_message);
                    if (messageText != null) {
                        messageText.setAlpha(1f);
                    }
                }

                if (smilesIsActive || isSoftKeyboardVisible) {
                    hideInput();
                }
            }
        });

        msgBox = (EditText) root.findViewById(R.id.chat_send_te_message_send);
        msgBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    isSoftKeyboardVisible = true;
                    // A height of 0 makes the next keyboard report count as a change, which
                    // re-runs onConfigurationChanged to place the input.
                    currentSoftKeyboardHeight = 0;
                    showInputFieldAnimation = true;
                    orientationIsChanged = false;
                    prevLinesCount = msgBox.getLineCount();
                    msgBox.setSelection(msgBox.getText().length());
                }
            }
        });

        msgBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike focus, a click while the keyboard is open keeps the current height and
                // flags.
                if (isSoftKeyboardVisible) return;
                isSoftKeyboardVisible = true;
                currentSoftKeyboardHeight = 0;
                showInputFieldAnimation = true;
                orientationIsChanged = false;
                prevLinesCount = msgBox.getLineCount();
                msgBox.setSelection(msgBox.getText().length());
            }
        });

        final ImageButton btnSend = (ImageButton) root.findViewById(R.id.chat_send_btn_send);

        msgBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence text, int start, int before, int count) {
                final Drawable sendBtnDrawable = DrawableCompat.wrap(btnSend.getDrawable());
                // The previous tint is cleared before one of two tints is chosen by whether the
                // box is empty.
                DrawableCompat.setTintList(sendBtnDrawable, null);
                if (text.length() > 0) {
                    DrawableCompat.setTint(sendBtnDrawable, 0xFF005ADE);
                } else {
                    DrawableCompat.setTint(sendBtnDrawable, 0xFF808080);
                }
                btnSend.invalidate();
                btnSend.requestLayout();
            }

            @Override
            public void afterTextChanged(Editable s) {
                final int lineCount = msgBox.getLineCount();
                if (lineCount == prevLinesCount) return;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputSection.getLayoutParams();
                if (lineCount > prevLinesCount) {
                    if (lineCount == MAX_MESSAGE_EDITOR_LINES + 1) {
                        params.height -= msgBox.getLineHeight() / 2;
                    } else if (lineCount <= MAX_MESSAGE_EDITOR_LINES && prevLinesCount > 1) {
                        params.height += msgBox.getLineHeight();
                    }
                    prevLinesCount++;
                } else if (lineCount < prevLinesCount) {
                    if (lineCount == MAX_MESSAGE_EDITOR_LINES) {
                        params.height += msgBox.getLineHeight() / 2;
                    } else if (lineCount < MAX_MESSAGE_EDITOR_LINES && lineCount > 1) {
                        params.height -= msgBox.getLineHeight();
                    }
                    prevLinesCount--;
                }

                // The section never shrinks below inputSectionHeight, whatever the step arithmetic
                // produced. The params are edited in place and apply on the next layout of the
                // section.
                if (params.height < inputSectionHeight) {
                    params.height = inputSectionHeight;
                }
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInput();

                // The base height is only restored if the first layout pass captured one.
                if (baseInputFieldHeight > 0) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) root.findViewById(R.id.input_section).getLayoutParams();
                    params.height = baseInputFieldHeight;
                    root.findViewById(R.id.input_section).setLayoutParams(params);
                }

                // Whitespace-only input is not sent, and the text goes out trimmed.
                if (msgBox.getText() != null && msgBox.getText().toString().trim().length() != 0) {
                    Log.d("TEST", "about to send: " + msgBox.getText() + " to:" + otherUser.uid);

                    String text = msgBox.getText().toString().trim();
                    sendMessage(otherUser.uid, text, null);

                    msgBox.setText("");
                } else {
                    Log.e("TEST", "send message: nothing to send");
                }
            }
        });
        Log.e(TAG, "about to call onConfigChanged from onCreate");

        isPortrait = GarbeTroApplication.getInstance().isPortrait();
        // skipOrientationUpdate makes this call skip the orientation branch and only apply margins
        // from the current state.
        skipOrientationUpdate = true;
        Configuration c = configuration != null ? configuration : getResources().getConfiguration();
        onConfigurationChanged(c);
        hideInput();

        root.findViewById(R.id.btn_show_attach_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {
                    if (!inUploadingState) {
                        showUploadPhotoMenu();
                        setAllowItemClick(false);
                    }
                }
            }
        });

        if (otherUser.isDeleted()) {
            root.findViewById(R.id.input_section).setVisibility(View.GONE);
        }

        unreadedMessageCounterBadge = (BadgeView) root.findViewById(R.id.unreaded_message_counter);
        updateUnreadedMessagesBadge();

        GarbeTroApplication.sendGoogleAnalyticsScreenView("Chat");
        setUpActionBar();

        return root;
    }

    @Override
    public void onPhotoUploadFinished(Photo photo) {
        if (photo != null) {
            ArrayList<AbstractAttach> attachList = new ArrayList<AbstractAttach>();

            // The attach JSON is built by concatenation and is sent as the message body, with the
            // attach list for local display.
            String attachData = "{\"obj_type\":\"photo\",\"user_id\":\"" + user.uid + "\",\"photo_id\":\"" + photo.id + "\",\"template_url\":\"" + photo.photoUrl + "\"}";
            attachList.add(new ImageAttach(photo.photoUrl, photo.id));
            sendMessage(otherUser.uid, attachData, attachList);
        }
        // The upload state is cleared even when the upload returned nothing.
        inUploadingState = false;
    }

    @Override
    public void onVideoUploadFinished(Video video) {
        if (video != null) {
            // A video without a positive id is not sent.
            if (video.id > 0) {
                ArrayList<AbstractAttach> attachList = new ArrayList<AbstractAttach>();
                String attachData = "{\"obj_type\":\"video\",\"user_id\":\"" + user.uid
                        + "\",\"video_id\":\"" + video.id
                        + "\",\"preview_url\":\"" + video.videoPreviewURL + "\",\"url\":\""
                        + video.videoStreamURL + "\"}";
                attachList.add(new VideoAttach(video.videoPreviewURL, video.id, video.videoStreamURL));
                sendMessage(otherUser.uid, attachData, attachList);
            }
        }

        inUploadingState = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isSoftKeyboardVisible) {
            GarbeTroApplication.showSoftKeyboard(getActivity(), InputMethodManager.SHOW_IMPLICIT, 0);
        }
        if (chatListView != null) {
            // The pre-draw listener is created once and re-added on every resume, because onPause
            // removes it.
            addPreDrawListener();
            chatListView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
        // The other user's profile is refreshed in the background, and the action bar is rebuilt
        // with the result.
        new LPAsyncTask<Void, Void, GarbeTroResponse>(null) {
            @Override
            protected GarbeTroResponse doInBackground(Void... params) {
                return GarbeTroApplication.getInstance().getAccountService().initOtherUser(otherUser, false);
            }

            @Override
            protected void onPostExecute(GarbeTroResponse garbeTroResponse) {
                super.onPostExecute(garbeTroResponse);
                setUpActionBar();
            }
        }.executeInThreadPool();

    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // A visible chat reloads in pull style on every resume.
        if (!isHidden()) {
            onBackEvent();
            if (chatAdapterWrapper != null) {
                chatAdapterWrapper.prepareAppendTask();
                chatAdapterWrapper.restartAppending();
                chatAdapterWrapper.manualUpdate.set(true);
                chatAdapterWrapper.fromPull.set(true);
                chatAdapterWrapper.getView(chatAdapterWrapper.getCount(), null, null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        GarbeTroApplication.hideSoftKeyboard(getActivity(), 0);
        if (chatListView != null && preDrawListener != null) {
            chatListView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            // A pause ends any pending orientation handling.
            orientationIsChanged = false; // if user switch app or lock the screen before this flag will be false
        }
    }

    @Override
    public void onSoftKeyBoardVisibilityChanged(boolean isVisible, int keyboardHeight) {
        // Reports that disagree with isSoftKeyboardVisible are ignored. Only a height change while
        // the keyboard is open re-places the input.
        if (isDetached() || isVisible != isSoftKeyboardVisible) return;
        if (isVisible) {
            if (keyboardHeight != currentSoftKeyboardHeight) {
                currentSoftKeyboardHeight = keyboardHeight;
                smilesIsActive = false;
                skipOrientationUpdate = true;
                Configuration c = configuration != null ? configuration : getResources().getConfiguration();
                onConfigurationChanged(c);
            }
        }
    }

    @Override
    protected void addPreDrawListener() {
        if (preDrawListener == null && chatListView != null) {
            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    if (root != null) {
                        if (isPortrait && rootHeight == 0) {
                            rootHeight = root.getHeight();
                        }
                        if (rootHeight != 0 && rootHeight > root.getHeight() && !orientationIsChanged) {
                            RelativeLayout.LayoutParams smileParams = (RelativeLayout.LayoutParams) root.findViewById(R.id.input_section).getLayoutParams();
                            smileParams.bottomMargin = 0;
                            onDrawSkipFrameCountdown = 1;
                            rootHeight = root.getHeight();
                            useZeroMargin = true;
                        }

                        if (rootHeight != 0 && rootHeight < root.getHeight() && !orientationIsChanged) {
                            onDrawSkipFrameCountdown = 4;
                            RelativeLayout.LayoutParams smileParams = (RelativeLayout.LayoutParams) root.findViewById(R.id.input_section).getLayoutParams();
                            smileParams.bottomMargin = smilesIsActive ?
                                    GarbeTroApplication.getInstance().getCurrentKeyboardHeight() -
                                            GarbeTroApplication.getStatusBarHeight(getActivity()) : 0;

                            rootHeight = root.getHeight();
                        }

                    }

                    if (currentChatAdapter != null && prevChatListHeight != chatListView.getHeight()) {
                        if (currentChatAdapter.getCount() > 0) {
                            // When the list height changes while the keyboard or smilies are open,
                            // the last row is kept in view.
                            if (isSoftKeyboardVisible || smilesIsActive) {
                                chatListView.setSelection(chatListView.getAdapter().getCount() - 1);
                            } else {
                                orientationIsChanged = false;
                            }

                            prevChatListHeight = chatListView.getHeight();
                        }
                    }
                    // Returning false cancels this draw, so each counted frame is skipped while
                    // margins and selection settle.
                    if (onDrawSkipFrameCountdown > 0) {
                        onDrawSkipFrameCountdown--;
                        return false;
                    } else {
                        // An orientation flag is only cleared after the skipped frames, and
                        // rootHeight is re-based on the new size.
                        if (orientationIsChanged) {
                            orientationIsChanged = false;
                            rootHeight = root.getHeight();
                        }

                        return true;
                    }
                }
            };
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        configuration = newConfig;
        // configuration is stored even when returning early, so later calls reuse the latest one.
        if (getActivity()==null || newConfig == null) return;
        // On a real orientation change with no known keyboard height, all input state is closed,
        // the margin is zeroed, and the new orientation is recorded. The margin logic below is
        // skipped.
        if (isPortrait != GarbeTroApplication.getInstance().isPortrait() && !skipOrientationUpdate) {
            if (GarbeTroApplication.getInstance().getCurrentKeyboardHeight() == 0) {
                smilesIsActive = false;
                msgBox.clearFocus();
                GarbeTroApplication.hideSoftKeyboard(getActivity(), 0);
                isSoftKeyboardVisible = false;
                currentSoftKeyboardHeight = 0;

                RelativeLayout.LayoutParams smileParams = (RelativeLayout.LayoutParams) root.findViewById(R.id.input_section).getLayoutParams();
                smileParams.bottomMargin = 0;

                isPortrait = GarbeTroApplication.getInstance().isPortrait();
                return;
            } else {
                if (!showInputFieldAnimation) {
                    currentSoftKeyboardHeight = GarbeTroApplication.getInstance().getCurrentKeyboardHeight();
                }
                orientationIsChanged = true;
            }
        }

        DisplayMetrics dm = GarbeTroApplication.displayMetrics;

        onDrawSkipFrameCountdown = 2;
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) root.findViewById(R.id.input_section).getLayoutParams();
        // The margin lifts the input above the keyboard, minus the bars already outside the root.
        // For example, 800 - 60 - 96 = 644 pixels. It is 0 whenever the keyboard is hidden or
        // useZeroMargin is set.
        params.bottomMargin =
                useZeroMargin || !isSoftKeyboardVisible ?
                0 :
                currentSoftKeyboardHeight -
                        GarbeTroApplication.getStatusBarHeight(getActivity()) -
                        GarbeTroApplication.getSoftButtonsBarSizePort(getActivity());
        if (showInputFieldAnimation) {
            if (((RelativeLayout.LayoutParams) root.findViewById(R.id.input_section).getLayoutParams()).bottomMargin == 0) {
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.fadeout);
                root.findViewById(R.id.input_section).startAnimation(animation);
            }

            showInputFieldAnimation = false;
            // The keyboard height is stored app-wide only once per opening of the input.
            GarbeTroApplication.getInstance().setCurrentKeyboardHeight(currentSoftKeyboardHeight);
        }
        // Calls with skipOrientationUpdate set leave isPortrait as it was, and the flag resets for
        // the next call.
        if (!skipOrientationUpdate) {
            isPortrait = GarbeTroApplication.getInstance().isPortrait();
        }
        skipOrientationUpdate = false;
    }

    public void hideInput() {
        smilesIsActive = false;
        msgBox.clearFocus();
        isSoftKeyboardVisible = false;
        GarbeTroApplication.hideSoftKeyboard(getActivity(), 0);


        // One frame is skipped while the keyboard closes and the margin drops to 0.
        onDrawSkipFrameCountdown = 1;

        RelativeLayout.LayoutParams smileParams = (RelativeLayout.LayoutParams) root.findViewById(R.id.input_section).getLayoutParams();
        smileParams.bottomMargin = 0;

    }

    public void setOtherUser(OtherUser otherUser) {
        // The stored row for this uid is preferred, so getId() is set for queries. An unknown user
        // is saved first.
        OtherUser otherUserFromDb = new Select().from(OtherUser.class).where("uid = ?", otherUser.uid).executeSingle();

        if (otherUserFromDb != null) {
            otherUserFromDb.initORMData();
            this.otherUser = otherUserFromDb;
        } else {
            this.otherUser = otherUser;
            this.otherUser.saveUser();
        }
    }

    public OtherUser getOtherUser() {
        return otherUser;
    }

    public void refresh() {
        chatAdapterWrapper.notifyDataSetChanged();

        // New rows are drawn before deciding between scrolling and counting an unread message.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToNewMessage();
            }
        }, 100);
        noMessagesStub.setVisibility(currentChatAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    public void showVIPRequiredRestriction(boolean show) {
        root.findViewById(R.id.input_section).setVisibility(show ? View.VISIBLE : View.GONE);
        View container = root.findViewById(R.id.chat_messages_container);
        // The container keeps its size, but is re-anchored above the input section whether or not
        // that section is shown.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(container.getLayoutParams());
        params.addRule(RelativeLayout.ABOVE, R.id.input_section);
        container.setLayoutParams(params);
        listToBottom(250);
    }

    public void sendMessage(final long uid, final String message, final ArrayList<AbstractAttach> attachList) {

        // The first message to someone with no stored history creates the contact first, with the
        // input hidden. On success it calls sendMessage again with the same arguments, and
        // contactIsCreated stops a second creation.
        if (!contactIsCreated && lastMessMap.size() == 0) {
            new LPAsyncTask<Void, Void, GarbeTroResponse>(null) {
                @Override
                protected void onPreExecute() {
                    inputSection.setVisibility(View.GONE);
                }

                @Override
                protected GarbeTroResponse doInBackground(Void... params) {
                    return GarbeTroApplication.getInstance().getAccountService().createContact(otherUser.uid);
                }

                @Override
                protected void onPostExecute(GarbeTroResponse garbeTroResponse) {
                    super.onPostExecute(garbeTroResponse);
                    // errno 12 hides the input through showVIPRequiredRestriction(false), and the
                    // check below keeps it hidden. Any other error shows the server text and
                    // leaves the chat.
                    if (!garbeTroResponse.ok) {
                        if (garbeTroResponse.errno == 12) {
                            showVIPRequiredRestriction(false);
                        } else {
                            GarbeTroApplication.getInstance().showToast(garbeTroResponse.strErr.toString(), Toast.LENGTH_LONG);
                            if (parentFragment != null && parentFragment.getActivity() != null)
                                parentFragment.getActivity().onBackPressed();
                        }
                    } else {
                        contactIsCreated = true;
                        sendMessage(uid, message, attachList);
                    }
                    if (garbeTroResponse.errno != 12)
                        inputSection.setVisibility(View.VISIBLE);
                }
            }.executeInThreadPool();
            noMessagesStub.setVisibility(View.VISIBLE);
            return;
        }

        final ChatMessage msg = new ChatMessage();
        long currTime = System.currentTimeMillis();
        msg.type = ChatMessage.MESSAGE_TYPE_OUT;
        msg.isRead = ChatMessage.MESSAGE_READ_STATUS_NOT_READED;
        // time is whole seconds as text and timestamp is milliseconds: 5123 ms gives "5" and 5123.
        msg.time = String.valueOf(currTime / 1000);
        msg.timestamp = currTime;
        // With attachments the text argument is the attach JSON and goes to attachData, otherwise
        // to message. Exactly one of the two is set.
        if (attachList != null && attachList.size() > 0) {
            msg.attachData = message;
        } else {
            msg.message = message;
        }
        msg.sent = false;
        msg.sendInProgress = true;
        msg.lastSendingTryTime = currTime;
        ChatMessage lastMessage = new Select().from(ChatMessage.class).where("otherUser = ?", otherUser.getId()).limit(1).orderBy("muid DESC").executeSingle();
        noMessagesStub.setVisibility(View.GONE);

        if (lastMessage != null) {
            Log.v("TEST", "lastMessage.muid:" + lastMessage.muid);

            // A local muid continues the highest muid stored for this chat, so 100000512 becomes
            // 100000513. With no stored message it starts at 100000000 plus 0..999. mid mirrors it
            // until the server answers.
            msg.muid = lastMessage.muid + 1;
            msg.mid = msg.muid;
        } else {
            msg.muid = 100000000 + (int) (Math.random() * 1000);
            msg.mid = msg.muid;
        }

        if (attachList != null) {
            msg.attachList = attachList;
        }

        // Without an activity the message is dropped here, before it is saved or shown.
        if (getActivity()==null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                currentChatAdapter.addMessage(msg);
                chatAdapterWrapper.notifyDataSetChanged();
                // otherUser must be set before save so the row is found by the "otherUser = ?"
                // queries.
                msg.otherUser = otherUser;
                msg.save();
                if ((currentChatAdapter.getCount() - chatListView.getLastVisiblePosition()) < 10) {
                    chatListView.smoothScrollToPosition(currentChatAdapter.getCount());
                } else {
                    listToBottom(250);
                }
                unreadedMessageCounter = 0;
                unreadMessagePosition = 0;
                updateUnreadedMessagesBadge();

                MessagesBaseFragment fragment = (MessagesBaseFragment) context.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.MESSAGES_BASE_TAG);
                if (fragment != null) {
                    fragment.refreshAll(new ArrayList<>(Arrays.asList(msg)), otherUser.uid);
                }

                new LPAsyncTask<Object, Void, GarbeTroResponse>(null) {
                    @Override
                    protected GarbeTroResponse doInBackground(Object... params) {
                        Log.e(TAG, "doInBackground: send task started");
                        return GarbeTroApplication.getInstance().getAccountService().sendMessage(uid, msg);
                    }

                    @Override
                    protected void onPostExecute(GarbeTroResponse response) {
                        Log.e(TAG, "onPostExecute: send task completed, result " + response);
                        super.onPostExecute(response);
                        // errno 9, a blocked target and unknown errors drop the local row from
                        // both the database and the adapter. Only errno 12 keeps the message,
                        // saved with showRestrictions set and no longer in progress.
                        if (!response.ok) {
                            if (response.errno == 9) {
                                GarbeTroApplication.getInstance().showToast(response.jsResponse.optString("error", GarbeTroApplication.getInstance().getString(R.string.err_message_user_not_found)), Toast.LENGTH_LONG);
                                msg.delete();
                                getCurrentChatAdapter().removeItem(msg.muid);
                                refresh();
                            } else if (response.errno == GarbeTroResponse.ERR_CODE_TARGET_BLOCKED) {
                                GarbeTroApplication.getInstance().showToast(GarbeTroApplication.getInstance().getString(R.string.err_send_msg_user_banned), Toast.LENGTH_LONG);
                                msg.delete();
                                getCurrentChatAdapter().removeItem(msg.muid);
                                refresh();
                            } else if (response.errno == 12) {
                                msg.showRestrictions = true;
                                msg.sendInProgress = false;
                                msg.save();
                                refresh();
                            } else {
                                msg.delete();
                                getCurrentChatAdapter().removeItem(msg.muid);
                                refresh();
                            }
                        } else {
                            // The server id replaces the local muid. The row keyed by the old muid
                            // has to be removed before the fields change, and the message is added
                            // back afterwards, so the adapter never holds both keys. This block
                            // holds the activity-wide sendMessageLock.
                            synchronized (UserHomeActivity.sendMessageLock) {
                                currentChatAdapter.removeItem(msg.muid);
                                // The server's created time replaces the local send time, and both
                                // ids fall back to the local value when "id" is missing.
                                Calendar calendar = GarbeTroApplication.getCalendarFromISO(response.jsResponse.optString("created", ""));
                                msg.timestamp = calendar.getTime().getTime();
                                msg.mid = response.jsResponse.optLong("id", msg.mid);
                                msg.muid = response.jsResponse.optLong("id", msg.muid);
                                msg.sent = true;
                                msg.sendInProgress = false;
                                msg.save();
                                messagesManager.setMore(1);
                                otherUser.outMessageCount++;
                                currentChatAdapter.addMessage(msg);
                                chatAdapterWrapper.notifyDataSetChanged();
                                Log.v("TEST", "saved!:muid:" + msg.muid);
                            }
                        }
                    }
                }.executeInThreadPool();
            }
        });
    }

    /**
     * Selects the last wrapped row after c milliseconds.
     */
    private void listToBottom(int c) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                chatListView.setSelection(currentChatAdapter.getCount() - 1);
            }
        }, c);
    }

    /**
     * Fewer than 10 rows below the last visible one counts as near. With 50 rows and the last
     * visible at 42, that is 8.
     */
    public boolean checkIsNearBottom() {
        return (currentChatAdapter.getCount() - chatListView.getLastVisiblePosition()) < 10;
    }

    public void scrollToNewMessage() {
        if (checkIsNearBottom()) {
            chatListView.smoothScrollToPosition(currentChatAdapter.getCount());
            unreadedMessageCounter = 0;
            getCurrentChatManager().markAllMessagesAsReaded(null);
        } else {
            // The first unread message marks where unread rows begin.
            if (unreadedMessageCounter == 0) {
                unreadMessagePosition = currentChatAdapter.getCount();
            }

            unreadedMessageCounter++;
        }

        updateUnreadedMessagesBadge();
    }

    public void updateUnreadedMessagesBadge() {
        if (unreadedMessageCounterBadge != null) {
            if (unreadedMessageCounter <= 0) {
                unreadedMessageCounterBadge.setVisibility(View.INVISIBLE);
            } else {
                unreadedMessageCounterBadge.setText("+ " + String.valueOf(unreadedMessageCounter));
                unreadedMessageCounterBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    public MessagesManager getCurrentChatManager() {
        return messagesManager;
    }

    public CurrentChatAdapter getCurrentChatAdapter() {
        return currentChatAdapter;
    }

    public ChatAdapter getCurrentChatAdapterWrapper() {
        return chatAdapterWrapper;
    }

    public class ChatAdapter extends LPEndlessAdapter {
        private List<ChatMessage> data = new ArrayList<ChatMessage>();

        private AtomicBoolean is1stPage = new AtomicBoolean(true);

        public ChatAdapter(Context context, ListAdapter wrapped) {
            super(context, wrapped, R.layout.list_loading);
            super.setFromTop(true);
        }

        public void setShowLoadingMessage(boolean show) {
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            // A pull-style load swaps the pending row for the invisible loading layout. Other
            // loads keep the layout and hide only its spinner.
            View view = super.getPendingView(parent);
            if (view != null) {
                if (!fromPull.get()) {
                    view.findViewById(R.id.loading_round).setVisibility(View.GONE);
                } else {
                    LayoutInflater inflater = (LayoutInflater) GarbeTroApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.list_loading_invisible, parent, false);
                }
            }
            return view;
        }

        /**
         * fromTop is off while an append run is prepared, and cleanUpAppendTask turns it back on.
         */
        @Override
        public void prepareAppendTask() {
            super.setFromTop(false);
        }

        @Override
        protected void cleanUpAppendTask() {
            super.setFromTop(true);
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return super.getWrappedAdapter();
        }


        @Override
        protected boolean cacheInBackground() throws Exception {
            // On the first call, rows already shown from the database only sync the manager's
            // count, and nothing is loaded.
            if (is1stCall.get()) {
                int currentMessagesNumber = getWrappedAdapter().getCount();
                if (currentMessagesNumber > 0) {
                    messagesManager.currentMessagesNumber = currentMessagesNumber;
                    return false;
                }
            }

            // A pull restarts paging: a count of 0 and an offset of -1 make the next load start
            // over from the newest messages.
            if (fromPull.get()) {
                messagesManager.currentMessagesNumber = 0;
                messagesManager.currentDBOffset = -1;
            }

            is1stPage.set(messagesManager.currentMessagesNumber == 0);

            messagesManager.loadMessages(new IManagerUsersCallback() {
                @Override
                public int onFinish(List items) {
                    if (items != null) {
                        data = items;
                    }

                    ((CurrentChatAdapter) getWrappedAdapter()).checkMessagesToAdd(data);

                    Log.e(TAG, "loadMessages: " + data.size() + " messages  addedMessagesCount:" + ((CurrentChatAdapter) getWrappedAdapter()).addedMessagesCount);
                    // The number of rows CurrentChatAdapter actually added is reported back to the
                    // manager.
                    return ((CurrentChatAdapter) getWrappedAdapter()).addedMessagesCount;
                }

                @Override
                public void onException(GarbeTroResponse resp) {
                    Log.e(TAG, "loadMessages error: " + resp.strErr);
                }
            });
            return false;
        }

        @Override
        protected void appendCachedData() {

            if (is1stCall.get()) {
                is1stCall.set(false);

                if (data.size() == 0) {
                    if (fromPull.get()) {
                        fromPull.set(false);
                    }
                }
            }

            Point p = getCurrentListPos();

            if (data.size() > 0) {
                int totInMessageCount = 0;
                int totOutMessageCount = 0;

                for (ChatMessage msg : data) {
                    if (msg.type == ChatMessage.MESSAGE_TYPE_IN) {
                        totInMessageCount++;
                    } else {
                        totOutMessageCount++;
                    }
                }

                // The stored message counts are only ever raised, never lowered, by a page that
                // holds fewer messages.
                if (totInMessageCount > otherUser.inMessageCount) {
                    otherUser.inMessageCount = totInMessageCount;
                }

                if (totOutMessageCount > otherUser.outMessageCount) {
                    otherUser.outMessageCount = totOutMessageCount;
                }

                Log.v("TEST", "1 getWrappedAdapter():" + getWrappedAdapter().getCount() + " currentMessagesNumber" + messagesManager.currentMessagesNumber + " currentDBOffset" + messagesManager.currentDBOffset);
                ((IAddData) getWrappedAdapter()).addData(data);
                Log.v("TEST", "2 getWrappedAdapter():" + getWrappedAdapter().getCount() + " currentMessagesNumber" + messagesManager.currentMessagesNumber + " currentDBOffset" + messagesManager.currentDBOffset);
                notifyDataSetChanged();

                if (fromPull.get()) {
                    onDrawSkipFrameCountdown = 2;
                    Log.v("TEST", "---- getWrappedAdapter().getCount():" + getWrappedAdapter().getCount() + " chatListView.getLastVisiblePosition():" + chatListView.getLastVisiblePosition() + " (getWrappedAdapter().getCount() - chatListView.getLastVisiblePosition()):" + (getWrappedAdapter().getCount() - chatListView.getLastVisiblePosition()));
                    // A pull that lands near the bottom jumps to the end. Otherwise the new rows
                    // count as unread, starting at the first of them: with 60 rows and 5 added,
                    // the position is 55.
                    if (getWrappedAdapter().getCount() - chatListView.getLastVisiblePosition() < 10) {
                        listToBottom(0);
                    } else {
                        unreadedMessageCounter += ((CurrentChatAdapter) getWrappedAdapter()).addedMessagesCount;
                        unreadMessagePosition = getWrappedAdapter().getCount() - ((CurrentChatAdapter) getWrappedAdapter()).addedMessagesCount;
                        updateUnreadedMessagesBadge();
                    }
                } else {
                    // Prepended older rows push the old top down by addedMessagesCount, so
                    // selecting that index keeps the previously first row in place. Only the index
                    // is restored, not the pixel offset.
                    p.x = ((CurrentChatAdapter) getWrappedAdapter()).addedMessagesCount; // p.x is offset from the top of the list after it is recreated, items number count starts with 0 from the top
                    restoreListPos(p);
                    if (unreadedMessageCounter > 0) {
                        // Rows added above also shift the first unread row down by the same count.
                        unreadMessagePosition += ((CurrentChatAdapter) getWrappedAdapter()).addedMessagesCount;
                    }
                }
            }

            data.clear();
            if (fromPull.get()) {
                fromPull.set(false);
            }

            ((SwipeRefreshLayoutBottom) chatListView.getParent()).setRefreshing(false);
            noMessagesStub.setVisibility(currentChatAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
            if (messagesManager.privatePhotoStatusIn == 1 && requestPrivatePhotosContainer != null) {
                requestPrivatePhotosContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private class EndlessScrollListener implements AbsListView.OnScrollListener {

        private int visibleThreshold = -1;
        private int last1st;

        public EndlessScrollListener() {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            last1st = firstVisibleItem;
            if (unreadedMessageCounter > 0) {
                int lastVisible = firstVisibleItem + visibleItemCount;
                Log.v("TEST", "BEFORE lastVisible:" + lastVisible + " unreadMessagePosition:" + unreadMessagePosition + " unreadedMessageCounter:" + unreadedMessageCounter + " totalItemCount:" + totalItemCount + " unreadedMessagesDelta:" + unreadedMessagesDelta + " currentChatAdapter.getCount():" + currentChatAdapter.getCount());
                // lastVisible is one past the last visible index. Rows scrolled past
                // unreadMessagePosition count as read: with position 40, counter 5 and lastVisible
                // 42 out of 50, two are read, leaving 3 and a position of 42. Reaching the end of
                // the list reads everything left.
                if (lastVisible > unreadMessagePosition || lastVisible >= totalItemCount) {
                    int delta = lastVisible - unreadMessagePosition;
                    if (lastVisible >= totalItemCount) {
                        delta = unreadedMessageCounter;
                        unreadedMessagesDelta = delta;
                    }

                    unreadMessagePosition = lastVisible;
                    unreadedMessageCounter -= delta;
                    // The app-wide new-message counter is only lowered while a delta recorded at
                    // the end of the list is outstanding.
                    if (unreadedMessagesDelta > 0) {
                        UserHomeActivity.getInstance().updateNewMessagesCounter(UserHomeActivity.newmess - (delta));
                        unreadedMessagesDelta -= delta;
                    }
                    updateUnreadedMessagesBadge();
                    if (unreadedMessageCounter <= 0) {
                        getCurrentChatManager().markAllMessagesAsReaded(null);
                    }
                }
            }

            // The threshold is only recomputed while the last row is visible. With first 40,
            // visible 10 and total 50, it becomes 31, and the button shows once the first visible
            // row is above 31. The initial -1 keeps the button hidden until the end has been
            // reached once.
            if (firstVisibleItem + visibleItemCount == totalItemCount)
                visibleThreshold = firstVisibleItem - visibleItemCount + 1;

            backToBottomButton.setVisibility((currentChatAdapter.getCount() > 0 && visibleThreshold > 0 && firstVisibleItem < visibleThreshold) ? View.VISIBLE : View.INVISIBLE);
            Log.v("TEST", "onScroll firstVisibleItem:" + firstVisibleItem + " visibleItemCount:" + visibleItemCount + " totalItemCount:" + totalItemCount + " visibleThreshold:" + visibleThreshold);

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            final boolean idle = scrollState == SCROLL_STATE_IDLE;
            final boolean atTop = last1st == 0;
            // Older messages load only when scrolling stops at the very top and the manager
            // reports more.
            if (idle & atTop) {
                if (messagesManager.isNext()) {
                    Log.d("TEST", "... about to load new messages from chat");
                    chatAdapterWrapper.restartAppending();
                }
            }
        }
    }

    private void resetData() {
        Log.e(TAG,"about to update (reset) data");
        chatAdapterWrapper.prepareAppendTask();
        chatAdapterWrapper.restartAppending();
    }

    public void setFromContactList(boolean fromContactList) {
        this.fromContactList = fromContactList;
    }

    public Point getCurrentListPos() {
        int index = chatListView.getFirstVisiblePosition();
        View row = chatListView.getChildAt(0);
        int top = row != null ? row.getTop() : 0;
        return new Point(index, top);
    }

    public void restoreListPos(final Point point) {
        onDrawSkipFrameCountdown = 2;
        chatListView.post(new Runnable() {
            @Override
            public void run() {
                chatListView.setSelection(point.x);
            }
        });
    }

    @Override
    public void onInitEvent() {
        UserHomeActivity instance = UserHomeActivity.getInstance();
        if (instance != null) {
            GarbeTroApplication.hideSoftKeyboard(instance, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public void onBackEvent() {
        setUpActionBar();
        // After 150 ms, if the list is near the bottom, the pending unread delta is taken off the
        // app-wide counter.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (checkIsNearBottom() && unreadedMessagesDelta > 0) {
                    UserHomeActivity.getInstance().updateNewMessagesCounter(UserHomeActivity.newmess - (unreadedMessagesDelta));
                    unreadedMessagesDelta = 0;
                }
            }
        },150);
    }

    public void onGiftSend() {
        if (chatAdapterWrapper!=null) {
            chatAdapterWrapper.setShowLoadingMessage(false);
            chatAdapterWrapper.fromPull.set(true);
            chatAdapterWrapper.manualUpdate.set(true);
            // Flags are set at once, and the reload and hiding run on the UI thread.
            if (getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
            resetData();
            hideInput();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the database id is saved. onCreateView loads the user from it.
        if (otherUser != null && otherUser.getId() != null) {
            outState.putLong("other_user_id", otherUser.getId());
        }
    }

    @Override
    public void onModalOptionSelected(String tag, Option option) {
        super.onModalOptionSelected(tag, option);
        if ("user_menu".equals(tag))
            GarbeTroApplication.getInstance().manageUserMenu(otherUser, option);
    }

    public void setUpActionBar() {
        // The bar is only rebuilt while this fragment is the activity's current fragment.
        if (UserHomeActivity.getInstance() != null && UserHomeActivity.fragment instanceof CurrentChatFragment) {

            ViewGroup customView = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_chat, null);
            ActionBar actionBar = UserHomeActivity.getInstance().getSupportActionBar();
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(customView);

            ImageView leftActionIcon = (ImageView) customView.findViewById(R.id.left_action_icon);
            leftActionIcon.setImageResource(R.drawable.img_back_btn);
            ((View) leftActionIcon.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAllowItemClick()) {
                        UserHomeActivity.getInstance().onBackPressed();
                        setAllowItemClick(false);
                    }
                }
            });
            ((View) leftActionIcon.getParent()).setVisibility(View.VISIBLE);

            TextView txtProfileName = ((TextView) customView.findViewById(R.id.user_photo_count));

            txtProfileName.setText(otherUser.name);


            TextView txtCityName = (TextView) customView.findViewById(R.id.user_city);
            txtCityName.setText(otherUser.cityName);

            ImageView imgUserAvatar = (ImageView) customView.findViewById(R.id.user_avatar);
            imgUserAvatar.setVisibility(View.VISIBLE);
            String avaURL = "";
            if (otherUser.avatarURL != null && !otherUser.avatarURL.isEmpty()) {
                avaURL = otherUser.avatarURL.replace("@", "150sq");
            }
            ImageLoaderHelper.getInstance().setCircleAvatar(otherUser, imgUserAvatar, true, GarbeTroApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.action_bar_user_avatar_size),
                    GarbeTroApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.action_bar_user_avatar_size),
                    null, false, ImageLoaderHelper.DEFAULT_FADE_DURATION, avaURL, null, true);

            ImageView imgUserOnline = (ImageView) customView.findViewById(R.id.user_online);
            imgUserOnline.setBackgroundResource(otherUser.online ? R.drawable.round_simple_online_icon_background : R.drawable.round_simple_offline_icon_background);
            // The frame sits below the action bar, plus the status bar on KitKat and later. For
            // example, 56 + 24 = 80 pixels.
            UserHomeActivity.getInstance().frame.setPadding(0, GarbeTroApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? GarbeTroApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);


            customView.findViewById(R.id.center_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAllowItemClick()) {
                        OtherUserProfileFragment otherUserProfileFragment = new OtherUserProfileFragment();
                        otherUserProfileFragment.setUser(otherUser);
                        otherUserProfileFragment.setMode(OtherUserProfileFragment.MODE_FROM_CHAT);
                        UserHomeActivity.addFragment(otherUserProfileFragment, UserHomeActivity.VIEW_OTHER_USER_PROFILE_TAG, false);

                        setAllowItemClick(false);
                    }
                }
            });

            ImageView rightActionIcon = (ImageView) customView.findViewById(R.id.right_action_icon);
            ((View) rightActionIcon.getParent()).setVisibility(View.VISIBLE);
            rightActionIcon.setImageResource(R.drawable.icon_more_menu);
            ((View) rightActionIcon.getParent()).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isAllowItemClick()) {
                        GarbeTroApplication.getInstance().getManageUserMenu(otherUser, true).show(getChildFragmentManager(), "user_menu");
                        setAllowItemClick(false);
                    }
                }
            });

            GarbeTroApplication.switchTitleBar(getActivity(), false);

            if (UserHomeActivity.getInstance().bottomMenuView != null)
                UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
    }
}
