/*
 * Binds OfflineUser rows to a recycled row layout through a ViewHolder kept in each row's tag. It
 * reads the same list object that the owning activity clears and refills, so the activity only has
 * to call notifyDataSetChanged. The last-message text is looked up in the app's database by
 * message id each time a row is bound. Avatars are decoded from their file and cut round by
 * circleCrop, with the gender icon used when the file is missing or cannot be decoded.
 */
package com.lanbevio.triple.presentation.offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbevio.triple.R;
import com.lanbevio.triple.Triple;

import java.io.File;
import java.util.List;

/**
 * Rows of the offline contacts list: avatar (or the gender icon), name, age, last message and
 * the unread count.
 */
public class OfflineUserAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The list object is held as given, not copied, so changes the caller makes show after
     * notifyDataSetChanged.
     */
    private final List<OfflineUser> users;

    public OfflineUserAdapter(Context context, List<OfflineUser> users) {
        this.context = context;
        this.users = users;
    }

    /**
     * Cuts the largest centred circle out of the bitmap, for round avatars; the corners are
     * transparent.
     */
    public static Bitmap circleCrop(Bitmap bitmap) {
        // The side is the shorter edge; a 200×100 bitmap gives a 100×100 output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is drawn first as the mask, centred at (size/2, size/2) with radius size/2;
        // for 100 px that is centre (50,50) and radius 50.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps source pixels only where the circle was drawn, so the corners stay
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The offsets centre the larger edge. For 200×100 the bitmap is drawn at x = (100−200)/2 =
        // −50 and y = 0, so the middle 100 columns fill the circle.
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public OfflineUser getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the partners' user ids.
        return users.get(position).userId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and given a holder only when there is no recycled view; a recycled
        // view reuses the holder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_offline_user, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        OfflineUser user = users.get(position);
        holder.nameText.setText(user.name);
        holder.ageText.setText(Integer.toString(user.age));
        // Without a last message the text is cleared. This matters because a recycled row would
        // otherwise keep the previous partner's preview.
        holder.lastMessageText.setText(user.lastMessage == null ? ""
                : ((Triple) context.getApplicationContext()).database.getMessagePreview(user.lastMessage.id));
        // The badge shows only a positive count.
        if (user.unreadCount > 0) {
            holder.unreadText.setVisibility(View.VISIBLE);
            holder.unreadText.setText(Integer.toString(user.unreadCount));
        } else holder.unreadText.setVisibility(View.INVISIBLE);

        // avatarPath is "0" or "1" when there is no avatar file; the gender icon stands in then.
        Bitmap bitmap = null;
        // The exists check skips paths that are not files. decodeFile can still return null for an
        // unreadable file, and that also leads to the gender icon.
        if (user.avatarPath != null && new File(user.avatarPath).exists())
            bitmap = BitmapFactory.decodeFile(user.avatarPath);
        // Gender 1 gets the male icon; any other value gets the female icon.
        if (bitmap != null) holder.avatarView.setImageBitmap(circleCrop(bitmap));
        else if (user.gender == 1) holder.avatarView.setImageResource(R.drawable.male_big);
        else holder.avatarView.setImageResource(R.drawable.female_big);
        return convertView;
    }

    /**
     * The holder caches the row's views so that findViewById runs once per inflated row, not on
     * every bind.
     */
    static class ViewHolder {
        ImageView avatarView;
        TextView nameText;
        TextView ageText;
        TextView lastMessageText;
        TextView unreadText;

        ViewHolder(View v) {
            avatarView = v.findViewById(R.id.offline_user_avatar);
            nameText = v.findViewById(R.id.offline_user_name);
            ageText = v.findViewById(R.id.offline_user_age);
            lastMessageText = v.findViewById(R.id.offline_user_last_message);
            unreadText = v.findViewById(R.id.offline_user_unread);
        }
    }
}
