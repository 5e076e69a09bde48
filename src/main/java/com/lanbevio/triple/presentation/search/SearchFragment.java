/*
 * Shows one chat page of SearchActivity's pager, with its messages in a ListView backed by the
 * shared messages list and ChatAdapter; the "page_position" argument picks the page's entry in
 * SearchActivity.chatRooms. onCreate reads the history from the database on a background task.
 * Text, emoji and slide-to-record voice input then create outgoing messages, which go to the list,
 * the database and Triple.myService. Other code pushes incoming messages, typing indicators and
 * delivery marks through addIncMessage, setTyping and setDeliveredStatus, and switches the page
 * with addUser, delUser and the search-line methods. The user's status picks the starting panel: 3
 * shows the search line, while 1, 2 and 4 hide the input panel. onAttach must set searchActivity
 * before any panel method runs, and onCreate must build the adapter before onCreateView attaches
 * it.
 */
package com.lanbevio.triple.presentation.search;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.lanbevio.triple.ChatMessage;
import com.lanbevio.triple.R;
import com.lanbevio.triple.Triple;
import com.lanbevio.triple.presentation.chat.ChatActivity;
import com.lanbevio.triple.presentation.chat.ChatAdapter;
import com.lanbevio.triple.presentation.chat.SlideButton;
import com.lanbevio.triple.presentation.chat.SlideButtonListener;
import com.lanbevio.triple.presentation.offline.UsersItem;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {
    /**
     * Backs the adapter in display order, with index 0 at the top. History is inserted at the
     * front and live messages are appended at the end. The list also holds marker items: the
     * unread separator, found by status_type 3, and the typing indicator, found by status_type 4.
     */
    public ArrayList<ChatMessage> messages;

    public UsersItem user;

    private Context mContext;

    public ChatAdapter adapter;

    private  ListView myList;

    /**
     * Index of this page in SearchActivity.chatRooms and customTabsLayouts, and the value compared
     * with SearchActivity.activeTabPosition.
     */
    private int position;
    private SearchActivity searchActivity;

    private EmojiEditText emojiconEditText;
    private ImageView emojiButton;
    private ImageView addBtn;
    private ImageView sendBtn;
    private SlideButton slideButton;

    private LinearLayout searchLine;
    private RelativeLayout inputPannel;
    private LinearLayout garbage_line;
    private TextView timerText;

    /**
     * Set on each press of the slide button. It decides whether stopRecord adds a voice message
     * and whether deleteRecord deletes the file.
     */
    boolean recordGranted = true;
    private long startTime = 0;
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Elapsed time as mm:ss. For example, 75 000 ms gives 75 s, which is 1 minute and 15
            // seconds and shows as "01:15". The runnable reposts itself with no delay, so it keeps
            // running until stopRecord or onPause removes it.
            long millis = System.currentTimeMillis() - startTime;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            timerText.setText(String.format("%02d:%02d", minutes, seconds));

            timerHandler.postDelayed(this, 0);
        }
    };

    private String audioFilePath;


    /**
     * isTyping is true once a "typing" status has gone to the service. typingStatus sends "not
     * typing" when no edit happens for ChatActivity.TYPING_DELAY.
     */
    private  boolean isTyping = false;
    private Runnable typingStatus ;
    Handler typingHandler = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("DEBUG","onCreate SearchFragment");
        super.onCreate(savedInstanceState);

        // Loads the AsyncTask class on the thread running onCreate. Any Throwable is ignored so
        // the fragment still starts.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }

        mContext = this.getContext();
        messages = new ArrayList<>();
        // Fails if the fragment was created without an arguments bundle.
        position = getArguments().getInt("page_position");


        // Assumes the host activity is a SearchActivity.
        adapter = new ChatAdapter((SearchActivity) getActivity(), messages);

            // user stays null if there are no rooms or this slot is empty. Status 3 skips loading
            // because that page shows the search line instead of a chat.
            if (SearchActivity.chatRooms!=null) {
                user = SearchActivity.chatRooms[position];
                if (user!=null && user.status!=3) {
                    loadMessagesFromDatabase(0);
                    adapter.setUser(user.gender, user.name);
                }
            }



        // Leaves typingStatus null when there is no user; addUser builds it again once a user is
        // attached.
        createTypingStatus();
    }

    private void createTypingStatus(){
        if (user!=null) {
            // Reads the user field when it runs, so it reports for whatever user is attached at
            // that time.
            typingStatus = () -> {
                Triple.myService.sendTypingStatus(false, user.id);
                isTyping = false;
            };
        }
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("DEBUG","onCreateView SearchFragment");
        final View rootView = inflater.inflate(R.layout.activity_chat, container, false);

        myList = (ListView) rootView.findViewById(R.id.listMessages);
        myList.setAdapter(adapter);

        // Long-pressing a message of type 0 to 3 asks for confirmation before deleting it.
        // Returning false leaves the long click unconsumed.
        myList.setOnItemLongClickListener((parent, view, position, id)  -> {
            final ChatMessage message = messages.get(position);

            if (message.type==1 || message.type==3 || message.type==2 || message.type==0 ) {

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                View checkBoxView = View.inflate(mContext, R.layout.alert_dialog_checkbox, null);
                final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);

                // These message types may offer to delete the attached file as well
                if (message.type==1 || message.type==3 || message.type==2) {
                    builder.setView(checkBoxView);
                }

                builder.setPositiveButton(R.string.yes, (DialogInterface dialog, int which) -> {
                    deleteMessage(message,checkBox.isChecked());
                });

                builder.setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> { });
                builder.setMessage(getString(R.string.deleteMessageDialog));
                builder.show();
            }

            return false;
        });

        adapter.notifyDataSetChanged();

        emojiconEditText = rootView.findViewById(R.id.emojicon_edit_text);
        emojiButton = rootView.findViewById(R.id.emoji_btn);

        searchLine = rootView.findViewById(R.id.searchLine);

        View layoutWindow = rootView.findViewById(R.id.root_view);
        layoutWindow.setBackgroundResource(R.drawable.backrepeat_online);

        // The emoji button's icon tracks the popup: a keyboard icon while the popup is shown, and
        // the smile icon after it is dismissed.
        EmojiPopup emojiPopup = EmojiPopup.Builder.fromRootView(layoutWindow)
                .setOnEmojiPopupShownListener(() -> emojiButton.setImageResource(R.drawable.ic_action_keyboard))
                .setOnEmojiPopupDismissListener(() -> emojiButton.setImageResource(R.drawable.btn_smile))
                .setKeyboardAnimationStyle(R.style.emoji_fade_animation_style)
                .build(emojiconEditText);

        emojiButton.setOnClickListener(view -> emojiPopup.toggle());


        addBtn = rootView.findViewById(R.id.add_btn);
        addBtn.setOnClickListener(view -> addChoice());


        emojiconEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // An empty field shows the voice controls and any text shows the send button. The
                // first edit sends "typing" only once. Every edit restarts the delay, so "not
                // typing" goes out TYPING_DELAY after the last keystroke.
                if (s.length()==0) {
                    setBtnVoice();
                } else {
                    setBtnSMS();

                    if (!isTyping && user!=null) {
                        Triple.myService.sendTypingStatus(true, user.id);
                        isTyping = true;
                    }

                    typingHandler.removeCallbacks(typingStatus) ;
                    typingHandler.postDelayed(typingStatus, ChatActivity.TYPING_DELAY);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        sendBtn = (ImageView) rootView.findViewById(R.id.sendBTN);
        sendBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Blank or whitespace-only text is not sent, but the field is cleared either way.
                String text = emojiconEditText.getText().toString().trim();
                if (text.length()>0) {
                    sendText(text);
                }
                emojiconEditText.setText("");
            }
        });

        slideButton = rootView.findViewById(R.id.slideButton);
        slideButton.setSlideButtonListener(new SlideButtonListener(){
            @Override
            public void handleSlide(int state) {

                switch (state) {
                    case 1: // press started

                        // Paging is turned off while the button is held and turned back on in
                        // states 2, 3 and 4.
                        if (getActivity()!=null) {
                            ((SearchActivity) getActivity()).pager.setPagingEnabled(false);
                        }

                        // Without the audio permission, the permission is requested with code 8
                        // and nothing is recorded on this press. recordGranted then stops state 2
                        // from adding a message.
                        if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PermissionChecker.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 8);
                            recordGranted = false;
                        } else {
                            recordGranted = true;
                            startRecord();
                        }
                        break;
                    case 4: // press too short
                        ((SearchActivity) getActivity()).pager.setPagingEnabled(true);
                        shortPressAlert();
                        break;
                    case 2: // released, keep the record
                        ((SearchActivity) getActivity()).pager.setPagingEnabled(true);
                        stopRecord(recordGranted);
                        break;
                    case 3: // slid to the trash
                        ((SearchActivity) getActivity()).pager.setPagingEnabled(true);
                        deleteRecord();
                        break;
                }
            }
        });

        // The field starts empty, so the voice controls are shown first.
        setBtnVoice();

        garbage_line = rootView.findViewById(R.id.garbage_line);

        timerText = rootView.findViewById(R.id.timerText);
        inputPannel = rootView.findViewById(R.id.inputPannel);

        // Sets the starting panel from the user's status; users of any other status keep the input
        // panel visible.
        if (user==null) {
            hideInputPannel();
        } else if (user.status == 3) {
            hideInputPannel();
            showSearchLine();
        } else if (user.status == 4 || user.status == 2 || user.status == 1) {
            hideInputPannel();
        }



        return rootView;
    }


    /**
     * Pass 0 for the first load. The query runs off the main thread, and onPostExecute edits the
     * list on the main thread.
     */
    public void loadMessagesFromDatabase(final long startFromTime){

        new AsyncTask <String, Integer, List<ChatMessage>>() {

            protected List<ChatMessage> doInBackground(String... params) {
                return SearchActivity.appContext.mDatabaseHelper.getAllMessages(user.id, startFromTime, 1, false);
            }

            @Override
            protected void onPostExecute(List<ChatMessage> userMessages) {
                // This status item is added at index 0 before the loop, so once the loaded
                // messages are inserted above it, it ends up below them.
                if (user.status==1 || user.status==2) {
                    messages.add(0, new ChatMessage(5, true, user.id, "", 1));
                    adapter.notifyDataSetChanged();
                    hideInputPannel();
                } else if (user.status==4) {
                    delUser();
                }

                int unreaded_messages_counter = 0;

                ChatMessage separatorPosition = null;

                // Each loaded message is put at index 0, so the last element of the returned list
                // ends up on top.
                for (ChatMessage m : userMessages){
                    messages.add(0,m);

                    // Counts unread incoming messages in the returned order. When the count
                    // reaches user.unReadedMessages, a separator one time unit older is inserted
                    // above that message. Example: with 2 unread, A counts 1 and becomes the
                    // scroll target, then B counts 2 and gets a separator above it, which becomes
                    // the target.
                    if (m.delivered == 0 & ! m.isMine) {
                        unreaded_messages_counter+=1;
                        if (unreaded_messages_counter == user.unReadedMessages) {
                            String message_text;
                            if (user.unReadedMessages == 1) {
                                message_text = user.unReadedMessages + " " + mContext.getResources().getString(R.string.new_message);;
                            } else {
                                message_text = user.unReadedMessages + " " + mContext.getResources().getString(R.string.new_messages);
                            }
                            ChatMessage separator = new ChatMessage(true, 3, message_text, user.id,true, m.time-1);
                            messages.add(0,separator);
                            separatorPosition = separator;

                        } else {
                            separatorPosition = m;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }

                // On the first load with an unread message, it scrolls to the separator, or to the
                // last unread message if the count never reached the total. Otherwise it scrolls
                // to the first returned element, which sits lowest in the inserted batch.
                if (userMessages.size() > 0) {
                    if (startFromTime == 0 && separatorPosition!=null) {
                        if (separatorPosition!=null) {
                            myList.setSelection(messages.indexOf(separatorPosition));
                        }
                    } else {
                        myList.setSelection(messages.indexOf(userMessages.get(0)));
                    }
                }
            }
        }.execute();
    }


    /**
     * Scans from the end and removes only the newest separator. It then clears the tab's
     * new-message badge when the room's status is 0 and the fragment is still attached.
     */
    public void deleteNewMessagesSeparator(){
        if (messages!=null && messages.size()>0) {
            for (int i = messages.size()-1; i >=0; i--) {
                if (messages.get(i).status_type== 3) {
                    messages.remove(i);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }

        if (SearchActivity.chatRooms!=null && SearchActivity.chatRooms[position]!=null && SearchActivity.chatRooms[position].status==0 && (SearchActivity) getActivity()!=null) {

            ((SearchActivity) getActivity()).customTabsLayouts[position].setNewMessages(getActivity(), 0);

        }
    }

    /**
     * The search line and the input panel take turns: showing one hides the other.
     */
    public void showSearchLine(){
        searchLine.setVisibility(View.VISIBLE);
        hideInputPannel();
    }
    public void hideSearchLine(){
        searchLine.setVisibility(View.INVISIBLE);
        showInputPannel();
    }
    /**
     * Attaches a user to a page that had none. The typing runnable is rebuilt so it targets this
     * user's id.
     */
    public void addUser(UsersItem currentUSer){
        user = currentUSer;
        createTypingStatus();
        adapter.setUser(user.gender, user.name);
        hideSearchLine();
        showInputPannel();
    }

    /**
     * Marks the user as status 4, appends a status item at the end of the list and hides the
     * input. It does nothing when no user is attached.
     */
    public void delUser(){
        if (user!=null) {
            user.status = 4;

            ChatMessage message = new ChatMessage(true, 5,"", user.id, false, ChatMessage.getCurrentTime());
            messages.add(message);

            adapter.notifyDataSetChanged();
            hideInputPannel();
        }
    }


    /**
     * Swaps the text controls for the trash line and locks the orientation. It then creates the
     * parent folders and an empty file for the audio path. An IOException is only logged, and
     * recording and the timer still start.
     */
    private void startRecord(){
        Log.d("DEBUG","startRecord ");
        hideTextPanel();
        ((SearchActivity) getActivity()).lockOrientation();

        audioFilePath = ChatActivity.getMediaFilePath(2);
        File outPutFile = new File(audioFilePath);
        outPutFile.getParentFile().mkdirs();
        try {
            outPutFile.createNewFile();
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        ChatActivity.recordStart(audioFilePath);
        startTime = System.currentTimeMillis();
        timerHandler.postDelayed(timerRunnable, 0);
    }


    /**
     * Stops the timer and shows "00:00" again, then restores the text panel, stops the recorder
     * and unlocks the orientation. Only when addVoice is true does it send a type 2 message
     * pointing at the recorded file.
     */
    private void stopRecord(Boolean addVoice){
        Log.d("DEBUG","stopRecord ");

        timerHandler.removeCallbacks(timerRunnable);
        timerText.setText("00:00");
        showTextPanel();

        ChatActivity.recordStop();
        ((SearchActivity) getActivity()).unlockOrientation();

        if (addVoice) {
            ChatMessage message = new ChatMessage(2, Uri.fromFile(new File(audioFilePath)), true, user.id, 1, 0);
            addOutMessage(message);
        }
    }

    /**
     * Plays the trash sound, resets the slider and stops without sending. The file is deleted only
     * if this press actually started a recording.
     */
    private void deleteRecord(){
        Log.d("DEBUG","deleteRecord ");

        Triple.playSound(Triple.soundTrash, getContext());

        slideButton.setProgress(0);
        stopRecord(false);
        if (recordGranted) new File(audioFilePath).delete();
    }



    private void shortPressAlert(){
        Toast.makeText(mContext, getResources().getString(R.string.recordPressHint), Toast.LENGTH_SHORT).show();
    }

    /**
     * Voice mode shows the attach button and the slide button; SMS mode shows only the send
     * button.
     */
    public void setBtnVoice(){
        addBtn.setVisibility(View.VISIBLE);
        sendBtn.setVisibility(View.INVISIBLE);
        slideButton.setVisibility(View.VISIBLE);
    }

    public void setBtnSMS(){
        addBtn.setVisibility(View.INVISIBLE);
        sendBtn.setVisibility(View.VISIBLE);
        slideButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Wraps the text in an outgoing message stamped with the current time and hands it to
     * addOutMessage.
     */
    public void sendText(String text){

        ChatMessage message = new ChatMessage(text, true, user.id, 0L, 0, null, null, ChatMessage .getCurrentTime(), 0, 1, 0L,0);
        addOutMessage(message);

    }


    /**
     * Cancels the pending "not typing" callback and clears isTyping. No status is sent here.
     */
    void addOutMessage(ChatMessage message) {
        hideKeyboard();
        typingHandler.removeCallbacks(typingStatus);

        isTyping = false;
        boolean typingRemoved = false;
        if (messages.size()>0) {
            if (messages.get(messages.size() - 1).status_type == 4) {
                typingRemoved = true;
            }
        }

        // Keep the typing indicator as the last item
        if (typingRemoved) {
            // Example: [A, B, typing] has size 3, so the message goes in at index 2, giving [A, B,
            // msg, typing].
            messages.add(messages.size()-1, message);
        } else {
            messages.add(message);
        }

        // Scrolls to the end, then drops the unread separator because the user has replied.
        myList.setSelection(messages.size());
        adapter.notifyDataSetChanged();
        deleteNewMessagesSeparator();

        // The database row id returned here is what the service is asked to send. Types 5 and 8
        // make no sound.
        long result = SearchActivity.appContext.mDatabaseHelper.addMessage(message);
        Triple.myService.sendMessage(result);

        if (message.type != 5 && message.type != 8) {
            Triple.playSound(Triple.soundOutMessage, getContext());
        }
    }

    /**
     * Does nothing when no user is attached. One unread message puts a separator above it; more than
     * one rewrites the text of the newest existing separator. Scrolling is posted so it runs after
     * the adapter update below.
     */
    public void addIncMessage(ChatMessage message){

        if (user!=null) {

            Log.d("DEBUG", "addIncMessage ");

            // Removes any typing indicator first, so the new message is appended as the last item.
            setTyping(false);
            messages.add(message);
            Triple.playSound(Triple.soundIncMessage, getContext());

            if (user.unReadedMessages==1) {
                final String message_text;
                message_text = 1 + " " + mContext.getResources().getString(R.string.new_message);
                final ChatMessage separator = new ChatMessage(true, 3, message_text, message.user_id,true, message.time-1);



                // Inserted at size-1, just above the message just appended: [X, msg] becomes [X,
                // sep, msg].
                messages.add(messages.size() - 1, separator);
                Log.d("DEBUG", "setSelection: " + messages.indexOf(separator));
                myList.post(new Runnable() {
                    @Override
                    public void run() {
                        myList.setSelection(messages.indexOf(separator));
                    }
                });


            } else if (user.unReadedMessages>1) {

                // Only rewrites the text of the newest type 4 separator. For example, 3 unread
                // gives "3 " plus the plural string. If no separator is found, nothing scrolls.
                final String message_text = user.unReadedMessages + " " + mContext.getResources().getString(R.string.new_messages);

                for (int i = messages.size(); i > 0; i--) {

                    final ChatMessage m = messages.get(i-1);
                    if (m.type == 4 && m.status_type == 3) {
                        m.messageText = message_text;
                        myList.post(new Runnable() {
                            @Override
                            public void run() {
                                myList.setSelection(messages.indexOf(m));
                            }
                        });
                        break;
                    }
                }
            } else {
                // With no unread count, it scrolls straight to the end.
                myList.setSelection(messages.size());
            }



            adapter.notifyDataSetChanged();
            Log.d("DEBUG", "addIncMessage OK");
        }
    }

    /**
     * Removes at most one indicator, the newest, then appends a fresh one at the end when status
     * is true. That case needs a user to be attached.
     */
    public void setTyping(boolean status){
        Log.d("DEBUG", "setTyping: " + status);
        for (int i = messages.size(); i > 0; i--) {
            if (messages.get(i-1).status_type==4) {
                messages.remove(messages.get(i-1));
                break;
            }
        }

        if (status) {

            ChatMessage new_message = new ChatMessage(true, 4, "", user.id, false, ChatMessage.getCurrentTime());
            messages.add(new_message);
        }

        adapter.notifyDataSetChanged();

    }

    /**
     * Scans from the newest message and marks only the first one with this id as delivered. An
     * unknown id changes nothing.
     */
    void setDeliveredStatus(long message_id){

        for (int i = messages.size(); i > 0; i--) {
            final ChatMessage m = messages.get(i-1);
            if (m.messageId==message_id) {
                m.delivered = 1;
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }


    /**
     * Opens the AddChoice dialog through the activity's fragment manager under the tag "Choice".
     */
    public void addChoice(){
        new AddChoice().show(getActivity().getSupportFragmentManager(), "Choice");
    }

    /**
     * While recording, the trash line takes the place of the text field, the emoji button and the
     * attach button.
     */
    private void hideTextPanel(){
        emojiconEditText.setVisibility(View.INVISIBLE);
        emojiButton.setVisibility(View.INVISIBLE);
        addBtn.setVisibility(View.INVISIBLE);

        garbage_line.setVisibility(View.VISIBLE);
    }
    private void showTextPanel(){
        emojiconEditText.setVisibility(View.VISIBLE);
        emojiButton.setVisibility(View.VISIBLE);
        addBtn.setVisibility(View.VISIBLE);

        garbage_line.setVisibility(View.INVISIBLE);
    }


    /**
     * inputPannel can still be null here, because onPostExecute and delUser can run before
     * onCreateView. The ad is toggled only for the tab being shown.
     */
    public void hideInputPannel(){
        if (inputPannel!=null) {
            inputPannel.setVisibility(View.INVISIBLE);
        }
        if (position==SearchActivity.activeTabPosition) {
            searchActivity.showAd();
        }

        Log.d("DEBUG","hideInputPannel ");
    }
    public void showInputPannel(){
        if (inputPannel!=null) {
            inputPannel.setVisibility(View.VISIBLE);
        }
        if (position==SearchActivity.activeTabPosition) {
            searchActivity.hideAd();
        }

        Log.d("DEBUG","showInputPannel ");

    }

    /**
     * The keyboard is hidden only while the text field is attached to a window.
     */
    public void hideKeyboard() {
        if (mContext.getSystemService(Context.INPUT_METHOD_SERVICE) != null) {
            InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (emojiconEditText.getWindowToken() != null) {
                inputManager.hideSoftInputFromWindow(emojiconEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Takes the activity from getActivity() rather than from the context parameter, and casts
        // it to SearchActivity.
        searchActivity = (SearchActivity) getActivity();

    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the timer updates so they no longer run while the page is paused.
        timerHandler.removeCallbacks(timerRunnable);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the adapter's player when the fragment is destroyed.
        adapter.releasePlayer();
        Log.d("DEBUG","onDestroy SearchFragment");
    }


    /**
     * Scans from the end and returns true at the first message that is not the user's own and is
     * not type 4. Type 4 items, such as the unread separator, don't count.
     */
    public Boolean isIncomingMessagesPresented(){

        Boolean status = false;

        if (messages!=null && messages.size()>0) {
            for (int i = messages.size()-1; i >=0; i--) {
                if (!messages.get(i).isMine() && messages.get(i).type != 4) {
                    status = true;
                    break;
                }

            }
        }


        return status;
    }


    private void deleteMessage(ChatMessage message,boolean delete_media_file){

        // The file is handled only when the box was checked and the message has a path. The
        // gallery scan is called with true before the file is removed.
        if (delete_media_file & message.filePath!=null) {
            String filePath = message.filePath.getPath();
            File outPutFile = new File(filePath);
            ChatActivity.scanFileInGallery(filePath, true, mContext);
            outPutFile.delete();
        }

        // Deletes the database row by message id, then removes the same object from the list.
        long message_id = message.messageId;
        Triple triple = ((Triple) getActivity().getApplicationContext());
        triple.getmDatabaseHelper().deleteMessage(message_id);
        messages.remove(message);

        adapter.notifyDataSetChanged();
    }
}
