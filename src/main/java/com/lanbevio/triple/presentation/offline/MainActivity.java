package com.lanbevio.triple.presentation.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanbevio.triple.IncomingPacketHandler;
import com.lanbevio.triple.R;
import com.lanbevio.triple.Rating;
import com.lanbevio.triple.Triple;
import com.lanbevio.triple.presentation.chat.ChatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The offline contacts: every partner stored in the app's database, with the last message and
 * the unread count. A tap opens the chat with that partner.
 */
public class MainActivity extends AppCompatActivity {
    Triple app;
    private List<OfflineUser> users = new ArrayList<>();
    private OfflineUserAdapter adapter;

    /**
     * Every action it is registered for changes a row, so each one reloads the list. Messages of
     * the pages (online != 0) are not the list's.
     */
    private BroadcastReceiver usersReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(IncomingPacketHandler.ACTION_NEW_INC_MESSAGE)
                    && intent.getIntExtra("online", 0) != 0) return;
            refreshUsers();
        }
    };

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(IncomingPacketHandler.ACTION_NEW_INC_MESSAGE);
        filter.addAction(IncomingPacketHandler.ACTION_NEW_INC_USER);
        filter.addAction(IncomingPacketHandler.ACTION_OUT_BLOCK_USER);
        filter.addAction(IncomingPacketHandler.ACTION_INC_BLOCK_USER);
        filter.addAction(IncomingPacketHandler.ACTION_SET_LAST_MESSAGE_ID);
        LocalBroadcastManager.getInstance(this).registerReceiver(usersReceiver, filter);
    }

    private void refreshUsers() {
        users.clear();
        users.addAll(app.database.getUsers());
        adapter.notifyDataSetChanged();
    }

    private void openChat(OfflineUser user) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("user_id", user.userId);
        intent.putExtra("user_name", user.name);
        intent.putExtra("user_gender", user.gender);
        intent.putExtra("user_avatar_path", user.avatarPath);
        intent.putExtra("unreaded_Messages", user.unreadCount);
        intent.putExtra("user_block_status", user.blockStatus);
        startActivity(intent);
    }

    /**
     * Called by Rating when it is dismissed.
     */
    public void stopAndFinish() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Triple) getApplicationContext();
        setContentView(R.layout.activity_offline_users);
        setTitle(R.string.offline_title);
        ListView listView = findViewById(R.id.offline_users_list);
        listView.setEmptyView(findViewById(R.id.offline_users_empty));
        adapter = new OfflineUserAdapter(this, users);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> openChat(users.get(position)));
        registerReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUsers();
        Triple.init(this);
    }

    /**
     * Rating writes "needShowRating" false once the user rates, so until then it is shown each
     * time the list is left; its dismissal finishes this screen through stopAndFinish.
     */
    @Override
    public void onBackPressed() {
        if (Triple.preferences.getBoolean("needShowRating", true)) {
            new Rating().show(getSupportFragmentManager(), "rating");
        } else super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(usersReceiver);
        super.onDestroy();
    }
}
