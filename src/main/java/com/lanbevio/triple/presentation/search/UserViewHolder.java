/*
 * Caches the views of one row in the conversation list and fills them for an OfflineUser, or swaps
 * the row for an empty placeholder. bind shows the row and always hides the unread badge, so a
 * caller that wants a badge must call updateBadge after bind. The badge's background drawable is
 * read once in the constructor and recoloured in place on each updateBadge call.
 */
package com.lanbevio.triple.presentation.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanbevio.triple.R;
import com.lanbevio.triple.presentation.offline.OfflineUser;

import unnamed.DebugLog;

//Итемы списка собеседников
public class UserViewHolder {
    TextView nameText;
    TextView ageText;
    ImageView genderIcon;
    TextView newMessagesText;
    TextView emptyView;
    LinearLayout userLine;
    /**
     * The badge TextView's own background, so a colour filter set on it changes what the badge
     * shows without assigning a new background.
     */
    Drawable newMessagesBackground;

    public UserViewHolder(View v) {
        nameText = v.findViewById(R.id.name);
        genderIcon = v.findViewById(R.id.gender_icon);
        ageText = v.findViewById(R.id.age);
        newMessagesText = v.findViewById(R.id.new_messages_num);
        newMessagesBackground = newMessagesText.getBackground();
        emptyView = v.findViewById(R.id.empty);
        userLine = v.findViewById(R.id.userLine);
    }

    /**
     * Hides rather than removes the row, so its space in the layout is kept while the placeholder
     * shows.
     */
    public void showEmptyState() {
        userLine.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /*
    * рендер значка с кол-вом новых сообщений
    * @param context - для чтения ресурсов
    * @param unreadMessages - номер для показа или -1 для показа "!"
    */
    public void updateBadge(Context context, int unreadMessages) {
        // Zero hides the badge, yet its text and colours are still updated below. Example: 3 gives
        // a visible gray badge with a normal "3"; -1 gives a red bold "!"; other negatives take
        // the count branch and show as numbers, such as "-2".
        if (unreadMessages == 0) {
            newMessagesText.setVisibility(View.INVISIBLE);
        } else {
            newMessagesText.setVisibility(View.VISIBLE);
        }

        if (unreadMessages != -1) {
            newMessagesBackground.setColorFilter(ContextCompat.getColor(context, R.color.gray_line), PorterDuff.Mode.SRC_IN);
            newMessagesText.setTextColor(ContextCompat.getColor(context, R.color.tab_background));
            newMessagesText.setTypeface(null, Typeface.NORMAL);
            newMessagesText.setText(Integer.toString(unreadMessages));
        } else {
            newMessagesBackground.setColorFilter(ContextCompat.getColor(context, R.color.red), PorterDuff.Mode.SRC_IN);
            newMessagesText.setTextColor(ContextCompat.getColor(context, R.color.white));
            newMessagesText.setTypeface(null, Typeface.BOLD);
            newMessagesText.setText("!");
        }
    }

    public void bind(OfflineUser user) {
        userLine.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
        newMessagesText.setVisibility(View.INVISIBLE); //здесь эта иконка всегда скрыта

        DebugLog.trace();
        nameText.setText(user.name);

        ageText.setText(Integer.toString(user.age));
        // Only genders 1 and 0 set an icon; any other value leaves the image view as it was.
        if (user.gender == 1) genderIcon.setImageResource(R.drawable.male_big);
        else if (user.gender == 0) genderIcon.setImageResource(R.drawable.female_big);
    }
}
