/*
 * Runs one chat page inside SearchActivity's pager. It keeps a list of ChatMessage rows that it
 * shares with a ChatAdapter, loads history from the app database in the background, and takes
 * text, emoji and voice input. Outgoing messages go through appendMessage, which inserts them,
 * stores them and hands them to Triple.syncManager. Incoming messages go through addMessage, which
 * also keeps the "new messages" separator up to date. Special rows are told apart by headerType: 3
 * is the unread separator, 4 the typing indicator and 5 a partner-left row. The session comes from
 * SearchActivity.chatRooms in onCreate or later from setChatSession, and its blockStatus decides
 * whether the input panel is shown.
 */
package com.lanbevio.triple.presentation.search;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanbevio.triple.R;
import com.lanbevio.triple.Triple;
import com.lanbevio.triple.ChatMessage;
import com.lanbevio.triple.presentation.chat.ChatActivity;
import com.lanbevio.triple.presentation.chat.ChatAdapter;
import com.lanbevio.triple.presentation.chat.SlideButton;
import com.lanbevio.triple.presentation.chat.SlideButtonListener;
import com.lanbevio.triple.presentation.offline.OfflineUser;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.DebugLog;

/**
 * Each instance serves the page index passed in the "page_position" argument. Its chat session may
 * be null until setChatSession supplies one.
 */
public class ChatFragment extends Fragment {
    /**
     * The same list object is handed to the ChatAdapter in onCreate, so every change here must be
     * followed by adapter.notifyDataSetChanged for the list view to match. Newer rows are kept
     * toward the end.
     */
    public ArrayList<ChatMessage> messages;
    /**
     * Many methods check this for null, but the recording, sending and loading paths read
     * chatSession.userId without a check.
     */
    public OfflineUser chatSession;
    public ChatAdapter adapter;
    /**
     * Set from the RECORD_AUDIO permission check when the slide starts. When false, a release
     * sends nothing and a cancel deletes no file.
     */
    boolean recordPermitted = true;
    private EmojiEditText messageInput;
    private ImageView emojiButton;
    private ImageView addButton;
    private ImageView sendButton;
    private SlideButton slideButton;
    private LinearLayout garbageLine;
    private TextView timerText;
    private RelativeLayout inputPanel;
    /**
     * Set by startRecording and read afterwards by stopRecording and cancelRecording. It keeps the
     * path of the last started recording.
     */
    private String audioFilePath;
    private LinearLayout searchLine;
    private long recordStartTime = 0;
    Handler timerHandler = new Handler();
    /**
     * Shows the elapsed recording time as mm:ss and posts itself again, so it keeps running until
     * stopRecording or onPause removes it from timerHandler.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            long millis = System.currentTimeMillis() - recordStartTime;
            // Integer division truncates. For example, 83,500 ms gives 83 seconds, which becomes 1
            // minute and 23 seconds and is shown as 01:23.
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            timerText.setText(String.format("%02d:%02d", minutes, seconds));

            timerHandler.postDelayed(this, 0);
        }
    };
    private Context context;
    /**
     * True once a "typing" status has been sent. It stops every keystroke from sending the start
     * signal again, and it is cleared by typingRunnable or appendMessage.
     */
    private boolean typingSent = false;
    private ListView messageList;
    /**
     * Stays null if no session existed when initTypingRunnable ran.
     */
    private Runnable typingRunnable;
    /**
     * Index into SearchActivity.chatRooms and pageTabs. It is also compared with
     * SearchActivity.currentPage so that only the visible page reports input panel changes to the
     * activity.
     */
    private int pagePosition;
    private SearchActivity activity;

    Handler typingHandler = new Handler();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host activity is a SearchActivity. The field is later used by showInputPanel
        // and hideInputPanel.
        this.activity = (SearchActivity) getActivity();
    }

    private void showRecordHint() {
        Toast toast = Toast.makeText(context, getResources().getString(R.string.recordPressHint), Toast.LENGTH_SHORT);
        toast.show();
    }

    private void showInputViews() {
        messageInput.setVisibility(View.VISIBLE);
        emojiButton.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.VISIBLE);
        garbageLine.setVisibility(View.INVISIBLE);

    }

    /**
     * The order is: switch to the recording views, tell the activity, prepare the file, start the
     * recorder, then start the timer from the current time.
     */
    private void startRecording() {
        DebugLog.log();
        showRecordingViews();
        ((SearchActivity) getActivity()).onRecordingStarted();
        audioFilePath = ChatActivity.createMediaFileName(2);
        File destFile = new File(audioFilePath);

        // Creates any missing parent directories and an empty file. If creating the file fails,
        // the error goes to Crashlytics and recording still goes ahead on that path.
        destFile.getParentFile().mkdirs();
        try {
            destFile.createNewFile();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        ChatActivity.startAudioRecording(audioFilePath);

        recordStartTime = System.currentTimeMillis();
        timerHandler.postDelayed(timerRunnable, 0);
    }

    private void stopRecording(Boolean sendMessage) {
        DebugLog.log();
        // The timer is removed before the text is reset, so a pending tick cannot overwrite
        // "00:00".
        timerHandler.removeCallbacks(timerRunnable);

        timerText.setText("00:00");

        showInputViews();

        boolean stopped = ChatActivity.stopAudioRecording();
        ((SearchActivity) getActivity()).onRecordingStopped();
        // The voice message points at the file written by the recording started above; a
        // recorder that failed to stop (too short a recording) leaves nothing to send.
        if (sendMessage && stopped) appendMessage(new ChatMessage(2, Uri.fromFile(new File(audioFilePath)), true, chatSession.userId, 1, 0));
    }

    /**
     * The lambda reads the chatSession field when it runs, not when it is created. When it runs it
     * sends "not typing" and clears typingSent so the next edit signals again.
     */
    private void initTypingRunnable() {
        if (chatSession != null) {
            typingRunnable = () -> {
                Triple.syncManager.sendTypingStatus(false, chatSession.userId);
                typingSent = false;
            };
        }
    }

    /**
     * deleteFile comes from the dialog checkbox. Without it only the database row and the list
     * entry go.
     */
    private void deleteMessage(ChatMessage message, boolean deleteFile) {
        // The file is released before it is deleted. The row is then removed from the database and
        // from the list.
        if (deleteFile & message.fileUri !=null) {
            File file = new File(message.fileUri.getPath());
            ChatActivity.scanMediaFile(message.fileUri.getPath(), true, context);
            file.delete();
        }
        long id = message.id;
        ((Triple) getActivity().getApplicationContext()).getDatabase().deleteMessage(id);
        // remove(Object) drops the first element equal to message.
        this.messages.remove(message);
        adapter.notifyDataSetChanged();
    }

    /**
     * Plays the trash sound and resets the slider, then stops the recorder without sending. The
     * file is deleted only when the recording was started with permission.
     */
    private void cancelRecording() {
        DebugLog.log();
        Triple.playFeedback(Triple.trashSoundId,getContext());
        slideButton.setProgress(0);
        stopRecording(false);
        // If permission was missing, no new file was created on this attempt, so the guard avoids
        // deleting a file from an earlier recording.
        if (recordPermitted) new File(audioFilePath).delete();
    }

    private void showRecordingViews() {
        messageInput.setVisibility(View.INVISIBLE);
        emojiButton.setVisibility(View.INVISIBLE);
        addButton.setVisibility(View.INVISIBLE);
        garbageLine.setVisibility(View.VISIBLE);
    }

    public void showRecordButton() {
        addButton.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.INVISIBLE);
        slideButton.setVisibility(View.VISIBLE);
    }

    /**
     * Scans from the newest row, so recent messages are found first. Only the first row with a
     * matching id gets status 1, and the adapter is refreshed only on a match.
     */
    void markMessageDelivered(long id) {
        for (int i = this.messages.size(); i > 0; i--) {
            ChatMessage item = this.messages.get(i - 1);

            if (item.id == id) {
                item.status = 1;
                this.adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * addMessage calls this with false before adding an incoming row. The removal happens before
     * the insertion, so repeated true calls keep a single indicator at the end.
     */
    public void setTyping (boolean typing) {
        DebugLog.log();

        // Removes only the newest row with headerType 4, then adds a fresh one if typing is true.
        for (int i = this.messages.size(); i > 0; i--) {
            if (this.messages.get(i - 1).headerType == 4) {
                this.messages.remove(this.messages.get(i-1));
                break;
            }
        }

        if (typing) {
            // The indicator row belongs to the partner's userId, has empty text and carries the
            // current time.
            ChatMessage chatMessage = new ChatMessage(true, 4, "", chatSession.userId, false, ChatMessage.currentTimeMillis());
            this.messages.add(chatMessage);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Makes the search line visible and hides input. hideSearchLine does the opposite.
     */
    public void showSearchLine() {
        searchLine.setVisibility(View.VISIBLE);
        hideInputPanel();
    }

    public void showInputPanel (){
        if (inputPanel != null) {
            inputPanel.setVisibility(View.VISIBLE);
        }
        // Pages that are not on screen change only their own panel and leave the activity's UI
        // alone.
        if (pagePosition == SearchActivity.currentPage) {
            activity.onInputPanelShown();
        }
        DebugLog.log();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the timer callbacks are removed here.
        timerHandler.removeCallbacks(timerRunnable);
    }

    public void showAddMenu() {
        AddChoiceDialog addChoiceDialog = new AddChoiceDialog();
        addChoiceDialog.show(getActivity().getSupportFragmentManager(), "Choice");
    }

    /**
     * Receives messages from the partner. The separator handling depends on
     * chatSession.unreadCount at the moment of the call: 1 inserts a new separator, more than 1
     * rewrites the existing one, and any other value just scrolls to the end.
     */
    public void addMessage(ChatMessage message) {
        if (chatSession != null) { // Фрагмент не должен быть пустым на момент, когда партнер отправляет сообщение
            DebugLog.log();
            setTyping(false);
            this.messages.add(message);
            Triple.playFeedback(Triple.incomingSoundId, getContext());

            if (chatSession.unreadCount == 1) {
                String newMessage = "1 " + context.getResources().getString(R.string.new_message);
                // The separator is stamped one millisecond before the message and inserted at
                // size-1, just above it. For example, [a, b] plus m becomes [a, b, m] and then [a,
                // b, separator, m].
                ChatMessage unreadMessage = new ChatMessage(true, 3, newMessage, message.userId, true, message.time - 1);
                this.messages.add(this.messages.size() - 1, unreadMessage);
                DebugLog.log();

                // setSelection is posted so it runs after this method's notifyDataSetChanged has
                // updated the list.
                messageList.post(new Runnable() {
                    @Override
                    public void run() {
                        messageList.setSelection(messages.indexOf(unreadMessage));
                    }
                });
            } else if (chatSession.unreadCount > 1) { // Если пришло не первое сообщение
                // For example, an unreadCount of 3 gives "3 " followed by the plural new_messages
                // string.
                String newMessage = chatSession.unreadCount + " " + context.getResources().getString(R.string.new_messages);
                // Rewrites the count in the newest row with messageType 4 and headerType 3, then
                // scrolls to it.
                for (int i = this.messages.size(); i > 0; i--) { // Ищем строку с надписью "Новые сообщения..." и обновляем в ней цифру
                    ChatMessage item = this.messages.get(i - 1);

                    if (item.messageType == 4 && item.headerType == 3) { // Находим строку с текстом "Новые сообщения" и переходим на неё
                        item.text = newMessage;
                        messageList.post(new Runnable() {
                            @Override
                            public void run() {
                                messageList.setSelection(messages.indexOf(item));
                            }
                        });
                        break;
                    }
                }
            } else {
                // Points the selection at the position after the last row, so the list shows its
                // end.
                messageList.setSelection(this.messages.size());
            }

            adapter.notifyDataSetChanged();

            DebugLog.log();
        }
    }

    /**
     * Handles all outgoing messages: text, voice and types 5 and 8. The pending typing-stop
     * runnable is cancelled and typingSent is cleared, so the next keystroke sends "typing"
     * afresh.
     */
    void appendMessage(ChatMessage message) {
        hideKeyboard();
        typingHandler.removeCallbacks(typingRunnable);
        typingSent=false;

        // If the last row has headerType 4, the new message goes just before it, so that row stays at
        // the bottom.
        boolean withTyping = this.messages.size() > 0 && this.messages.get(this.messages.size() - 1).headerType == 4;

        if (withTyping) {
            this.messages.add(this.messages.size() - 1, message);
        } else {
            this.messages.add(message);
        }
        // Scrolls to the bottom so the sent message is in view.
        messageList.setSelection(this.messages.size());
        adapter.notifyDataSetChanged();

        // Sending also clears the unread separator and, through removeNewMessagesSeparator, the
        // page tab's badge.
        removeNewMessagesSeparator();

        // The message is stored first, and the id the database returns is what resendMessage
        // receives.
        long id = ((Triple) getActivity().getApplicationContext()).database.addMessage(message);
        Triple.syncManager.resendMessage(id);

        // Message types 5 and 8 are added silently, with no outgoing sound.
        if (message.messageType != 5 &&
                message.messageType != 8) {
            Triple.playFeedback(Triple.outgoingSoundId, getContext());
        }
    }

    /**
     * Needs onCreate to have created the adapter and onCreateView to have found searchLine and
     * inputPanel. The typing runnable is rebuilt here because it may be null for a page that
     * started without a session.
     */
    public void setChatSession(OfflineUser chatSession) {
        this.chatSession = chatSession;
        initTypingRunnable();
        //Update chat adapter partner info
        adapter.setPartnerInfo(chatSession.gender, chatSession.name);
        hideSearchLine();
        showInputPanel();
    }



    /**
     * Does nothing when no session is set. loadMessages also calls this for sessions that already
     * have blockStatus 4.
     */
    public void showPartnerLeft() {
        if (chatSession != null) {
            // Marks the shared session object with blockStatus 4, appends a row of headerType 5 and
            // hides input.
            chatSession.blockStatus=4;
            ChatMessage partnerLeftRow = new ChatMessage(true, 5, "", chatSession.userId, false, ChatMessage.currentTimeMillis());
            this.messages.add(partnerLeftRow);
            adapter.notifyDataSetChanged();
            hideInputPanel();
        }
    }

    /**
     * Drops the newest separator row, then clears the tab badge for this page, but only when its
     * room has blockStatus 0 and the fragment is still attached.
     */
    public void removeNewMessagesSeparator() {
        if (messages != null && messages.size() > 0) {
            for (int i = this.messages.size() - 1; i >= 0; i--) {
                // Removes only the newest row with headerType 3.
                if (this.messages.get(i).headerType == 3) {
                    this.messages.remove(i);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
        if (SearchActivity.chatRooms != null && SearchActivity.chatRooms[pagePosition] != null) {
            if (SearchActivity.chatRooms[pagePosition].blockStatus == 0) {
                if (getActivity() != null) {
                    ((SearchActivity) getActivity()).pageTabs[pagePosition].updateBadge(getActivity(), 0);
                }
            }
        }
    }

    public void hideInputPanel() {
        if (inputPanel != null) {
            inputPanel.setVisibility(View.INVISIBLE);
        }
        if (pagePosition == SearchActivity.currentPage) {
            activity.onInputPanelHidden();
        }
        DebugLog.log();
    }

    /**
     * Hides the soft keyboard only while messageInput is attached to a window, because its window
     * token is null otherwise.
     */
    public void hideKeyboard() {
        if (context.getSystemService(Context.INPUT_METHOD_SERVICE) != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (messageInput.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(messageInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public void hideSearchLine() {
        searchLine.setVisibility(View.INVISIBLE);
        showInputPanel();
    }

    /**
     * Returns true if any row is neither outgoing nor of messageType 4, checking from the newest.
     * It returns false for a null or empty list.
     */
    public Boolean hasIncomingMessages() {
        if (messages != null && messages.size() > 0) {
            for (int i = this.messages.size() - 1; i >= 0; i--) {
                if (!this.messages.get(i).isOutgoing() && this.messages.get(i).messageType != 4) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.log();
        super.onCreate(savedInstanceState);
        try {
            // Loads and initializes the AsyncTask class on the thread running onCreate before
            // loadMessages creates a task. Any Throwable is swallowed.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
        this.context = getContext();

        this.messages = new ArrayList<>();

        // Bundle.getInt returns 0 when the key is absent.
        pagePosition = getArguments().getInt("page_position");
        // The adapter shares the messages list, so later edits only need a notify call.
        this.adapter = new ChatAdapter((SearchActivity) getActivity(), this.messages);
        if (SearchActivity.chatRooms != null) {
            this.chatSession = SearchActivity.chatRooms[this.pagePosition];

            // Sessions with blockStatus 3 load no history; onCreateView shows the search line for
            // them instead.
            if (this.chatSession!=null && this.chatSession.blockStatus!=3) {
                loadMessages(0);
                //Update chat adapter partner info
                adapter.setPartnerInfo(chatSession.gender, chatSession.name);
            }
        }
        initTypingRunnable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        DebugLog.log();

        View view = inflater.inflate(R.layout.activity_chat, container, false);

        messageList = view.findViewById(R.id.listMessages);

         messageList.setAdapter(this.adapter);


        // A long press offers deletion only for messageType 0, 1, 2 or 3. Returning false leaves
        // the long click unconsumed.
        messageList.setOnItemLongClickListener((parent, view1, position, id) -> {
            ChatMessage message = this.messages.get(position);

            if (message.messageType == 1 ||
                    message.messageType == 3 ||
                    message.messageType == 2 ||
                    message.messageType == 0 ) {
                // Показать диалог
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View dialogView = View.inflate(context, R.layout.alert_dialog_checkbox, null);
                final CheckBox cb = dialogView.findViewById(R.id.checkbox);

                // Type 0 gets no checkbox view, so cb is never shown and is only read in the state
                // the layout inflates it with.
                if (message.messageType != 0) {
                    builder.setView(dialogView);
                }

                builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                    deleteMessage(message, cb.isChecked());
                });

                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    // cancel
                });

                builder.setMessage(getString(R.string.deleteMessageDialog));
                builder.show();
            }

            return false;
        });

        adapter.notifyDataSetChanged();

        messageInput = view.findViewById(R.id.emojicon_edit_text);
        emojiButton = view.findViewById(R.id.emoji_btn);
         searchLine = view.findViewById(R.id.searchLine);

        View rootView = view.findViewById(R.id.root_view);
        rootView.setBackgroundResource(R.drawable.backrepeat_online);

            // The popup is anchored to the root view, and its show and dismiss listeners switch
            // the button between the keyboard and smile icons.
            EmojiPopup.Builder popupBuilder = EmojiPopup.Builder.fromRootView(rootView);
            popupBuilder.setOnEmojiPopupShownListener(() -> emojiButton.setImageResource(R.drawable.ic_action_keyboard));
            popupBuilder.setOnEmojiPopupDismissListener(() -> emojiButton.setImageResource(R.drawable.btn_smile));
            popupBuilder.setKeyboardAnimationStyle(R.style.emoji_fade_animation_style);
            EmojiPopup emojiPopup = popupBuilder.build(messageInput);

            // To toggle between text keyboard and emoji keyboard
            emojiButton.setOnClickListener(v -> {
                emojiPopup.toggle();
            });

        addButton = view.findViewById(R.id.add_btn);

        addButton.setOnClickListener(view1 -> showAddMenu());

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field shows the record button. Any text shows the send button, and each
                // edit restarts the typing timeout, so "not typing" is sent only after
                // ChatActivity.typingTimeoutMs without changes.
                if (s.length() == 0) {
                    showRecordButton();
                } else {
                    showSendButton();

                    // start signal about typing
                    if (!typingSent) {
                        if (chatSession != null) {
                            Triple.syncManager.sendTypingStatus(true, chatSession.userId);
                            typingSent = true;
                        }
                    }
                    typingHandler.removeCallbacks(typingRunnable);
                    typingHandler.postDelayed(typingRunnable, ChatActivity.typingTimeoutMs);
                }
            }
        });

        sendButton = view.findViewById(R.id.sendBTN);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Text that is only whitespace is not sent, but the field is cleared in every
                // case.
                String messageText = messageInput.getText().toString().trim();
                if (messageText.length() > 0) {
                    sendTextMessage(messageText);
                }
                messageInput.setText("");
            }
        });

        slideButton = view.findViewById(R.id.slideButton);
        slideButton.setSlideButtonListener(new SlideButtonListener() {
            @Override
            public void onSlide(int code) {
                // SlideButton codes: 1 is the start of a slide, 2 a release that sends, 3 a cancel
                // and 4 a request for the hint. Pager swiping is turned off while a slide is in
                // progress and turned back on for codes 2, 3 and 4.
                switch (code) {
                    case 1:
                        if (getActivity() != null) {
                            ((SearchActivity) getActivity()).viewPager.setPagingEnabled(false);
                        }

                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED) {

                            // Permission is not granted
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    8);
                            // The permission request uses request code 8. Because the flag is now
                            // false, the release that follows stops the recorder without sending
                            // anything.
                            recordPermitted = false;
                        } else {
                            recordPermitted = true;
                            startRecording();
                        }
                        break;
                    case 2:
                        ((SearchActivity) getActivity()).viewPager.setPagingEnabled(true);
                        stopRecording(recordPermitted);
                        break;
                    case 3:
                        ((SearchActivity) getActivity()).viewPager.setPagingEnabled(true);
                        cancelRecording();
                        break;
                    case 4:
                        ((SearchActivity) getActivity()).viewPager.setPagingEnabled(true);
                        showRecordHint();
                        break;
                }
            }
        });

        // Uses addButton, sendButton and slideButton, which are all found above this call.
        showRecordButton();
        garbageLine = view.findViewById(R.id.garbage_line);

        timerText = view.findViewById(R.id.timerText);

        inputPanel = view.findViewById(R.id.inputPannel);

        // Input visibility follows blockStatus: no session or status 1, 2 or 4 hides the panel,
        // and status 3 shows the search line. Any other status leaves the layout's default
        // visibility.
        if (this.chatSession==null){
            hideInputPanel();
        }
        else {
            if (this.chatSession.blockStatus==3){
                hideInputPanel();
                showSearchLine();
            }
            else if (this.chatSession.blockStatus==4 ||
                    this.chatSession.blockStatus==2 ||
                    this.chatSession.blockStatus==1) {
                hideInputPanel();
            }

        }

        return view;
    }

    /**
     * Reads the session's messages from fromTime in the background, then updates the list on the
     * main thread. Each returned item is inserted at index 0, so the list ends up in the reverse
     * of the result order.
     */
    public void loadMessages(long fromTime) {
        AsyncTask<String, Integer, List<ChatMessage>> messagesAsyncTask = new AsyncTask<String, Integer, List<ChatMessage>>() {
            protected List<ChatMessage> doInBackground(String... str) {
                return ((Triple) getActivity().getApplicationContext()).database.getMessages(chatSession.userId, fromTime, 1, false);
            }

            protected void onPostExecute(List<ChatMessage> result) {
                // A blocked session, with status 1 or 2, gets a status row at the top and no input
                // panel. Status 4 goes through showPartnerLeft.
                if (chatSession.blockStatus == 1||
                        chatSession.blockStatus == 2) {
                    ChatMessage blockedStatusRow = new ChatMessage(5, true, chatSession.userId, "", 1);
                    messages.add(0, blockedStatusRow);
                    adapter.notifyDataSetChanged();
                    hideInputPanel();
                } else if (chatSession.blockStatus == 4) {
                    showPartnerLeft();
                }


                int unreadCounter = 0;
                ChatMessage messageAnchor = null;

                for (ChatMessage item : result) {
                    messages.add(0, item);

                    // Counts unread incoming rows, meaning status 0 and not outgoing. When the
                    // count reaches unreadCount, the separator is inserted above that row. For
                    // example, with unreadCount 2 and newest-first results [u2, u1, older], u2
                    // becomes the anchor, then u1 gets a separator above it, and the separator
                    // becomes the anchor.
                    if (item.status==0 & !item.outgoing) {
                        unreadCounter++;

                        if (unreadCounter == chatSession.unreadCount) {
                            String newMessage="";
                            if (chatSession.unreadCount == 1) {
                                newMessage = chatSession.unreadCount + " " + context.getResources().getString(R.string.new_message);
                            } else {
                                newMessage = chatSession.unreadCount + " "  + context.getResources().getString(R.string.new_messages);
                            }
                            ChatMessage unreadMessage = new ChatMessage(true, 3, newMessage, chatSession.userId, true, item.time-1);
                            messages.add(0, unreadMessage);
                            messageAnchor = unreadMessage;
                        } else {
                            messageAnchor = item;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }

                if (result.size() > 0) {
                    // The first load, with fromTime 0, scrolls to the unread anchor. A later load
                    // scrolls to the first row of the result.
                    if (fromTime == 0 && messageAnchor != null) {
                        if (messageAnchor != null) {
                            messageList.setSelection(messages.indexOf(messageAnchor));
                        }
                    } else {
                        messageList.setSelection(messages.indexOf(result.get(0)));
                    }
                }
            }
        };

        messagesAsyncTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the adapter's player when the fragment is destroyed.
        adapter.releasePlayer();
        DebugLog.log();
    }

    public void sendTextMessage(String text) {
        // Builds an outgoing text message for the partner's userId, stamped with the current time,
        // and sends it through appendMessage.
        ChatMessage message = new ChatMessage(text, true, chatSession.userId, 0L, 0, null, null, ChatMessage.currentTimeMillis(), 0, 1, 0L, 0);
        appendMessage(message);

    }

    /**
     * The counterpart of showRecordButton: text in the field swaps the add and record controls for
     * the send button.
     */
    public void showSendButton() {
        addButton.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        slideButton.setVisibility(View.INVISIBLE);

    }
}
