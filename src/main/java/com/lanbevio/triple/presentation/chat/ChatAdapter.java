/*
 * Binds a time-sorted list of ChatMessage entries to list rows, choosing a row layout from
 * messageType: text bubbles, image or camera-video thumbnails loaded through Glide, voice clips
 * with a SeekBar, and header or status rows chosen by headerType. Text, media and voice rows reuse
 * convertView through per-type holders kept in the view tag, while header and status rows are
 * inflated anew on each bind. Voice playback runs through one shared MediaPlayer, Handler and
 * ProgressUpdater, so a new clip releases the previous one, and togglePlayback, stopPlayback and
 * releasePlayer all act on that shared state. setPartnerInfo supplies the incoming side's gender
 * and name used at bind time, and every notifyDataSetChanged re-sorts the list by time first.
 */
package com.lanbevio.triple.presentation.chat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanbevio.triple.ChatMessage;
import com.lanbevio.triple.R;
import com.lanbevio.triple.Triple;
import com.lanbevio.triple.imageviewer.ImageViewerFragment;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import unnamed.DebugLog;

@SuppressLint("ResourceAsColor")
public class ChatAdapter extends BaseAdapter {
	
	/**
	 * messageType codes switched on in getView; header rows carry a further headerType from 1 to
	 * 5, and block-status rows also match type 8.
	 */
	private static final int MESSAGE_TYPE_TXT  =  		0;
	private static final int MESSAGE_TYPE_IMG  =  		1;
	private static final int MESSAGE_TYPE_VOICE =  		2;
	private static final int MESSAGE_TYPE_CAM_VIDEO = 	3;
	private static final int MESSAGE_TYPE_HEADER =  	4;
	private static final int MESSAGE_TYPE_BLOCK_STATUS =  	5;
	/**
	 * A message whose status equals this shows the delivered icon on outgoing rows.
	 */
	private static final int STATUS_DELIVERED =  			1;
	/**
	 * Preference key read once in the constructor; a value of 1 selects the mes_right_male
	 * drawables for outgoing rows, any other value the mes_right_female ones.
	 */
	private static final String KEY_MY_GENDER = "myGender";
	
	/**
	 * Single player shared by every voice row; null when nothing is loaded, and replaced on each
	 * new togglePlayback.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Created with the looper of the thread that builds the adapter; it runs the ProgressUpdater
	 * ticks every 20 ms.
	 */
	private Handler handler = new Handler();
    /**
     * Button of the row whose clip was last started, reset to the play icon by stopPlayback and by
     * the completion listener.
     */
    private ImageView playButton;
    
    /**
     * Compared in togglePlayback to tell a second tap on the same clip (a pause) from a tap on
     * another clip; null once playback ends or fails.
     */
    String playingUrl;
    ProgressUpdater progressUpdater;

	/**
	 * Shared with the caller; notifyDataSetChanged sorts it in place and the load-history click
	 * removes from it.
	 */
	private ArrayList<ChatMessage> messages;
	private AppCompatActivity activity;
	private int myGender;
	/**
	 * Set by setPartnerInfo; until then it stays 0, so incoming rows use the mes_left_female
	 * drawables.
	 */
	private int partnerGender;
	private String partnerName;
 
    public ChatAdapter(AppCompatActivity activity, ArrayList<ChatMessage> messages){
        this.activity = activity;
        this.messages = messages;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		myGender = prefs.getInt(KEY_MY_GENDER, 0);
    }
 
    /**
     * Must exceed every value getItemViewType returns; the codes handled in getView run up to 8.
     */
    @Override
    public int getViewTypeCount() {
    	return 9;
    }
    
    /**
     * Resolves a Uri to a filesystem path for Glide and VideoView: with no cursor it falls back to
     * the Uri's own path, otherwise it reads the _data column of the first row. An empty result or
     * missing column throws inside the try and leaves the empty string.
     */
    public static String getFilePath(Uri uri, Context context) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        String filePath = "";
        if (cursor == null) {
        	filePath = uri.getPath();
        } else {
        	cursor.moveToFirst();
        	try {
        		filePath = cursor.getString(cursor.getColumnIndex("_data"));
        	} catch (Exception e) {
        		//no file or error
        	}
        	// Reached on both the success and the caught-exception path, since the catch swallows
        	// the error.
        	cursor.close();
        }
        return filePath;
    }
    
    /**
     * Removes the pending progress tick before releasing, so no queued tick calls into the player
     * after it is set to null; with nothing loaded it only removes callbacks.
     */
    public void releasePlayer() {
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    
    @Override
    public int getCount() {
    	return messages.size();
    }
 
    @Override
    public Object getItem(int position) {
    	// Returns null only when the list is empty.
    	if (messages.size() > 0)
    		return messages.get(position);
    	else return null;
    }
 
    @Override
    public long getItemId(int position) {
    	return 0;
    }

    @Override
    public int getItemViewType(int position) {
    	// The raw messageType is the view type, so the list only passes a row back as convertView
    	// to a message of the same type, which keeps the holder casts in getView consistent.
    	ChatMessage item = (ChatMessage) getItem(position);
    	return item.messageType;
    }
    
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View itemView;
        final ChatMessage message = (ChatMessage) getItem(position);
 
        int type = message.messageType;

		if (type == MESSAGE_TYPE_TXT) {
        	
        	View view = convertView;
        	TextViewHolder holder;
    		
    		if (view == null) {
    			holder = new TextViewHolder();
    			itemView = LayoutInflater.from(activity).inflate(R.layout.row_sms, parent, false);
    			
    			holder.rootLayout = itemView.findViewById(R.id.root);
    			holder.messageText = itemView.findViewById(R.id.message_text);
    			holder.timeText = itemView.findViewById(R.id.time);
    			holder.deliveredIcon = itemView.findViewById(R.id.delivered);
    			
    			itemView.setTag(holder);	    
    		} else {
    			itemView = convertView;
    			holder = (TextViewHolder) itemView.getTag();
    		}
    		
    		holder.messageText.setText(message.getText());
    		// A fresh params object per bind keeps a margin set for the other side from carrying
    		// over to a recycled row.
    		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		if (message.isOutgoing()) {
    			if (myGender == 1) {
    				holder.rootLayout.setBackgroundResource(R.drawable.mes_right_male);
    			} else {
    				holder.rootLayout.setBackgroundResource(R.drawable.mes_right_female);
    			}
    			lp.gravity = Gravity.RIGHT;
    			// 70 px on the far side keeps an outgoing bubble off the opposite edge; incoming
    			// rows mirror it with rightMargin.
    			lp.leftMargin = 70;
    			// INVISIBLE rather than GONE keeps the icon's space, so the bubble width does not
    			// change when delivery is confirmed.
    			if (message.status == STATUS_DELIVERED) {
    				holder.deliveredIcon.setVisibility(View.VISIBLE);
    			} else {
    				holder.deliveredIcon.setVisibility(View.INVISIBLE);
    			}
    		} else {
    			if (partnerGender == 1) {
        			holder.rootLayout.setBackgroundResource(R.drawable.mes_left_male);
    			} else {
    				holder.rootLayout.setBackgroundResource(R.drawable.mes_left_female);
    			}
    			lp.gravity = Gravity.LEFT;
    			lp.rightMargin = 70;
    			holder.deliveredIcon.setVisibility(View.INVISIBLE);
    		}
    		
    		holder.rootLayout.setLayoutParams(lp);

    		holder.timeText.setText(message.getFormattedTime());
        	
        } else if (type == MESSAGE_TYPE_IMG || type == MESSAGE_TYPE_CAM_VIDEO) {
        	
        	View view = convertView;
        	ImageViewHolder holder;
    		
    		if (view == null) {
    			holder = new ImageViewHolder();
    			itemView = LayoutInflater.from(activity).inflate(R.layout.row_img, parent, false);
    			
    			holder.imageView = itemView.findViewById(R.id.imgView);
    			holder.playIcon = itemView.findViewById(R.id.play_icon);

    			holder.rootLayout = itemView.findViewById(R.id.root);
    			holder.timeText = itemView.findViewById(R.id.time);
    			holder.deliveredIcon = itemView.findViewById(R.id.delivered);
    			holder.mediaSourceText = itemView.findViewById(R.id.mediaSource);
    			
    			itemView.setTag(holder);	    
    		} else {
    			itemView = convertView;
    			holder = (ImageViewHolder) itemView.getTag();
    		}
    		
    		// Only camera videos get the play overlay.
    		if (message.messageType == MESSAGE_TYPE_CAM_VIDEO)
    			holder.playIcon.setVisibility(View.VISIBLE);
    		
    		// Local files are loaded from their path, remote ones from the file server by id
    		String imgUrl;
    		if (message.fileUri != null) {
    			imgUrl = getFilePath(message.fileUri, activity);
    		} else {
    			imgUrl = "http://" + Triple.FILE_SERVER_HOST + ":8080/FileUploadServlet/download?id=" + message.text;
    		}

    		// Outgoing media loads without placeholder, timeout or failure logging, and clears the
    		// media-source label.
    		if (message.outgoing) {
				RequestBuilder<Drawable> drawableRequestBuilder = Glide
						.with(itemView)
						.load(imgUrl);

				drawableRequestBuilder.thumbnail(0.5f);
				drawableRequestBuilder.transition(DrawableTransitionOptions.withCrossFade());

				drawableRequestBuilder
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.centerInside()
						.into(holder.imageView);

    			holder.mediaSourceText.setText("");
    		} else {
				// Incoming media gets a 5000 ms timeout and a placeholder while the download runs.
				RequestBuilder<Drawable> drawableRequestBuilder = Glide
						.with(itemView)
						.load(imgUrl)
						.timeout(5000)
						.placeholder(R.drawable.placeholder);

				drawableRequestBuilder.thumbnail(0.5f);
				drawableRequestBuilder.transition(DrawableTransitionOptions.withCrossFade());

				RequestBuilder<Drawable> cachedRequestBuilder = drawableRequestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL);
				cachedRequestBuilder
						.addListener(new RequestListener<Drawable>() {
							@Override
							public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
								FirebaseCrashlytics.getInstance().recordException(e);
								// Catches the NullPointerException thrown when e is null and
								// getRootCauses cannot be called, and reports that instead.
								try {
									for (Throwable cause : e.getRootCauses()) {
										FirebaseCrashlytics.getInstance().recordException(cause);
									}
								} catch (NullPointerException npe) {
									FirebaseCrashlytics.getInstance().recordException(npe);
								}
								DebugLog.log();
								return false;
							}

							@Override
							public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
								DebugLog.log();
								return false;
							}
						});
				cachedRequestBuilder
						.centerInside()
						.into(holder.imageView);

				// mediaSource 1 picks mediaFromCamera and 2 picks mediaFromGallery; any other
				// value shows no label.
				if (message.mediaSource == 1) holder.mediaSourceText.setText(R.string.mediaFromCamera);
    			else if (message.mediaSource == 2) holder.mediaSourceText.setText(R.string.mediaFromGallery);
    			else holder.mediaSourceText.setText("");
    		}

    		// The lambda captures this bind's message and imgUrl and replaces the previous
    		// listener, so a recycled row opens its current media.
    		holder.imageView.setOnClickListener(v -> {
                if (message.messageType == MESSAGE_TYPE_IMG) {

                    ImageViewerFragment fragment = new ImageViewerFragment();
                    Bundle bundle = new Bundle();
                    // ImageViewerFragment receives the URL under the imgURL argument key.
                    bundle.putString("imgURL", imgUrl);
                    fragment.setArguments(bundle);
                    fragment.show(activity.getSupportFragmentManager(), "");

                } else {
                    // Videos play in a full-screen translucent dialog rather than in the fragment.
                    final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.video_fullscreen);
                    final VideoView videoView = dialog.findViewById(R.id.videoView);
                    videoView.setVideoPath(imgUrl);
                    // Seeking 10 ms in shows a still frame before play is pressed; the completion
                    // listener seeks back there so the clip can be replayed.
                    videoView.seekTo(10);

                    final ImageView playButton = dialog.findViewById(R.id.button_play);
                    playButton.setOnClickListener(v1 -> {

                        playButton.clearAnimation();
                        playButton.setVisibility(View.INVISIBLE);
                        videoView.start();
                    });

                    videoView.setOnCompletionListener(mp -> {
                        playButton.setVisibility(View.VISIBLE);
                        videoView.seekTo(10);
                    });

                    dialog.show();
                }
            });
    		
    		// Same bubble placement as text rows, but with no side margins.
    		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		if (message.isOutgoing()) {
    			if (myGender == 1) {
    				holder.rootLayout.setBackgroundResource(R.drawable.mes_right_male);
    			} else {
    				holder.rootLayout.setBackgroundResource(R.drawable.mes_right_female);
    			}
    			lp.gravity = Gravity.RIGHT;
    			if (message.status == STATUS_DELIVERED) {
    				holder.deliveredIcon.setVisibility(View.VISIBLE);
    			} else {
    				holder.deliveredIcon.setVisibility(View.INVISIBLE);
    			}
    		} else {
    			if (partnerGender == 1) {
        			holder.rootLayout.setBackgroundResource(R.drawable.mes_left_male);
    			} else {
    				holder.rootLayout.setBackgroundResource(R.drawable.mes_left_female);
    			}
    			lp.gravity = Gravity.LEFT;
    			holder.deliveredIcon.setVisibility(View.INVISIBLE);
    		}
    		
    		holder.rootLayout.setLayoutParams(lp);

    		holder.timeText.setText(message.getFormattedTime());
        	
        } else if (type == MESSAGE_TYPE_VOICE) {
        	
        	View view = convertView;
        	VoiceViewHolder holder;
    		
    		if (view == null) {
    			holder = new VoiceViewHolder();
    			itemView = LayoutInflater.from(activity).inflate(R.layout.row_voice, parent, false);
    			
    			holder.rootLayout = itemView.findViewById(R.id.root);
    			holder.voiceProgress = itemView.findViewById(R.id.progress_bar);
    			holder.playButton = itemView.findViewById(R.id.button_play);
    			holder.timeText = itemView.findViewById(R.id.time);
    			holder.deliveredIcon = itemView.findViewById(R.id.delivered);
    			
    			itemView.setTag(holder);	    
    		} else {
    			itemView = convertView;
    			holder = (VoiceViewHolder) itemView.getTag();
    		}
    		
    		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		if (message.isOutgoing()) {
    			if (myGender == 1) {
    				holder.rootLayout.setBackgroundResource(R.drawable.mes_right_male);
    			} else {
    				holder.rootLayout.setBackgroundResource(R.drawable.mes_right_female);
    			}
    			lp.gravity = Gravity.RIGHT;
    			// Voice rows use 60 px margins, mirrored for incoming rows.
    			lp.leftMargin = 60;
    			// The SeekBar drawable is swapped per side too, since a recycled row may come from
    			// the other side.
    			holder.voiceProgress.setProgressDrawable(ContextCompat.getDrawable(activity, R.drawable.seek_progress_right));
    			if (message.status == STATUS_DELIVERED) {
    				holder.deliveredIcon.setVisibility(View.VISIBLE);
    			} else {
    				holder.deliveredIcon.setVisibility(View.INVISIBLE);
    			}
    		} else {
    			if (partnerGender == 1) {
        			holder.rootLayout.setBackgroundResource(R.drawable.mes_left_male);
    			} else {
    				holder.rootLayout.setBackgroundResource(R.drawable.mes_left_female);
    			}
    			lp.gravity = Gravity.LEFT;
    			lp.rightMargin = 60;
    			holder.voiceProgress.setProgressDrawable(ContextCompat.getDrawable(activity, R.drawable.seek_progress_left));
    			holder.deliveredIcon.setVisibility(View.INVISIBLE);
    		}
    		
    		holder.rootLayout.setLayoutParams(lp);

    		holder.timeText.setText(message.getFormattedTime());
    		// A row taken over from another voice message starts its bar, and so its playback, at 0
    		if (holder.voiceProgress.getTag() != message) holder.voiceProgress.setProgress(0);
    		// The tag records which message this bar last showed, so rebinding the same message
    		// keeps its progress, which togglePlayback then uses as the resume point.
    		holder.voiceProgress.setTag(message);

    		// Set again on each bind so it points at the current message's clip, bar and button.
    		holder.playButton.setOnClickListener(v -> togglePlayback(message.fileUri.toString(), holder.voiceProgress, holder.playButton));
        	
        } else if (type == MESSAGE_TYPE_HEADER) {
    		// Each headerType from 1 to 5 inflates its own layout; any other value returns
    		// convertView unchanged.
    		if (message.headerType == 1) {
    			itemView = LayoutInflater.from(activity).inflate(R.layout.download_prev_messages_row, parent, false);
    			
    			LinearLayout downloadPrevLayout = itemView.findViewById(R.id.downloadPrevMessages);
    			downloadPrevLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Removing the header and re-sorting first means the scan below starts
						// from the oldest remaining message.
						messages.remove(message);
						notifyDataSetChanged();
						// This cast holds only while the adapter is hosted by a ChatActivity.
						ChatActivity chatActivity = (ChatActivity) activity;
						// Load the history older than the first real message in the list
						for (int i = 0; i < messages.size(); i++) {
							// Header and block-status rows are skipped; if no message of types 0
							// to 3 remains, no history is requested.
							if (messages.get(i).messageType == MESSAGE_TYPE_IMG || messages.get(i).messageType == MESSAGE_TYPE_TXT || messages.get(i).messageType == MESSAGE_TYPE_CAM_VIDEO || messages.get(i).messageType == MESSAGE_TYPE_VOICE) {
								chatActivity.loadHistory(messages.get(i).time);
								break;
							}
						}
					}
				});
    		} else if (message.headerType == 2) {
    			itemView = LayoutInflater.from(activity).inflate(R.layout.separator_date, parent, false);
    			
    			TextView dateText = itemView.findViewById(R.id.dateSeparatorText);
    			// The header's text field carries the display string, upper-cased in the device
    			// locale.
    			dateText.setText(message.text.toUpperCase(Locale.getDefault()));
    		} else if (message.headerType == 3) {
    			itemView = LayoutInflater.from(activity).inflate(R.layout.separator_new_messages, parent, false);
    			
    			TextView newMesText = itemView.findViewById(R.id.newMessagesSeparatorText);
    			newMesText.setText(message.text.toUpperCase(Locale.getDefault()));
    		} else if (message.headerType == 4) {
    			itemView = LayoutInflater.from(activity).inflate(R.layout.separator_typing, parent, false);
    			TextView statusText = itemView.findViewById(R.id.typingText);
    			// partnerName comes from setPartnerInfo, so it should be set before these rows
    			// bind.
    			statusText.setText(String.format(activity.getResources().getString(R.string.userTyping), partnerName));
    		} else if (message.headerType == 5) {
    			itemView = LayoutInflater.from(activity).inflate(R.layout.separator_status, parent, false);
    			TextView statusText = itemView.findViewById(R.id.statusText);
    			statusText.setText(R.string.userDisconnected);
    		} else itemView = convertView;
    	} else if (type == MESSAGE_TYPE_BLOCK_STATUS || type == 8) {
    		// Types 5 and 8 share the status layout: outgoing shows dialog_blocked_by_me, incoming
    		// formats partnerName into dialog_blocked_by_friend.
    		DebugLog.log();
    		itemView = LayoutInflater.from(activity).inflate(R.layout.separator_status, parent, false);
			TextView statusText = itemView.findViewById(R.id.statusText);
    		if (message.outgoing)
				statusText.setText(activity.getResources().getString(R.string.dialog_blocked_by_me).toUpperCase(Locale.getDefault()));
    		else
				statusText.setText(String.format(activity.getResources().getString(R.string.dialog_blocked_by_friend), partnerName).toUpperCase(Locale.getDefault()));
    	} else {
    		// Unknown types are logged and the recycled view is handed back as it is.
    		DebugLog.log();
    		itemView = convertView;
    	}
		return itemView;
	}
	
	@Override
	public void notifyDataSetChanged() {
	    // Sorts ascending by time before every refresh, treating a null time as 0 so such entries
	    // come first; Collections.sort is stable, so equal times keep their order. For example
	    // times null, 500, 200 end up as null, 200, 500.
	    Collections.sort(messages, (m0, m1) -> {
	        Long time0 = m0.time != null ? m0.time : 0;
	        Long time1 = m1.time != null ? m1.time : 0;
	        return Long.valueOf(time0).compareTo(time1);
	    });
	    super.notifyDataSetChanged();
	}
	
	/**
	 * If a clip is playing it is stopped, and a tap on that same clip ends there as a pause.
	 * Otherwise any old player is released and a new one prepared for url, resuming at the bar's
	 * current progress.
	 */
	public void togglePlayback(String url, final SeekBar voiceProgress, ImageView button) {
        if(mediaPlayer != null && mediaPlayer.isPlaying() ) {
            stopPlayback();
            if(playingUrl == null || playingUrl.equals(url)) {
                return;
            }
        }
        try {
            // Also clears any queued progress tick from the previous clip.
            releasePlayer();
            mediaPlayer = new MediaPlayer();
            playButton = button;
            button.setImageResource(R.drawable.message_pause);

            // On completion the bar and button reset and the player is released, so the next tap
            // starts from 0.
            mediaPlayer.setOnCompletionListener(mp -> {
				handler.removeCallbacks(progressUpdater);
				voiceProgress.setProgress(0);
				playButton.setImageResource(R.drawable.message_play);
				playingUrl = null;
				releasePlayer();
			});
            
            playingUrl = url;
            mediaPlayer.setDataSource(url);
            // prepare() blocks until the source is ready; any failure lands in the catch below.
            mediaPlayer.prepare();
            
            int mediaLenMilis = mediaPlayer.getDuration();
            // Integer division: a 30000 ms clip gives 300 ms per percent, so a bar at 40 resumes
            // at 12000 ms; a clip under 100 ms gives 0, so the seek lands at 0 and ProgressUpdater
            // keeps reporting 0.
            int millisecondsPerPercent = mediaLenMilis / 100;
    		if (voiceProgress.getProgress() > 0) {
    			int milis = voiceProgress.getProgress() * millisecondsPerPercent;
    			mediaPlayer.seekTo(milis); 
    		}
    		progressUpdater = new ProgressUpdater(voiceProgress, millisecondsPerPercent);
    		
    		// Starting playback and the 20 ms progress polling are tied to the prepared callback.
    		mediaPlayer.setOnPreparedListener(mp -> {
				mp.start();
				handler.postDelayed(progressUpdater, 20);
			});
            
        } catch(Exception e) {
            // On any failure the button and playingUrl are reset and the half-built player
            // released, so the next tap starts over.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            button.setImageResource(R.drawable.message_play);
            playingUrl = null;
            releasePlayer();
        }
    }
	
	/**
	 * Stops without releasing, leaving the player for releasePlayer or the next togglePlayback;
	 * the bar keeps its progress, which becomes the resume point.
	 */
	public void stopPlayback() {
		if (mediaPlayer != null) {
	        mediaPlayer.stop();
	        playButton.setImageResource(R.drawable.message_play);
	        handler.removeCallbacks(progressUpdater);
		}
    }
	
	/**
	 * Polls the shared mediaPlayer every 20 ms, maps its position to a bar value from 0 to 100 and
	 * reposts itself until its callbacks are removed from the handler.
	 */
	private class ProgressUpdater implements Runnable {
	    
		int millisecondsPerPercent;
		SeekBar progressBar;
	    
		public ProgressUpdater(SeekBar progressBar, int millisecondsPerPercent) {
	        this.millisecondsPerPercent = millisecondsPerPercent;
	        this.progressBar = progressBar;
	    }
	    
		@Override
		public void run() {
			int progress = 0;
			// The guards avoid a zero divisor and keep progress at 0 before playback advances;
			// e.g. 15000 ms at 300 ms per percent gives 50.
			if (mediaPlayer.getCurrentPosition() > 0 && millisecondsPerPercent > 0) {
				progress = mediaPlayer.getCurrentPosition() / millisecondsPerPercent;
	    	}
			// Clamped because rounding the divisor down can push the quotient past 100 near the
			// end; e.g. a 199 ms clip gives 1 ms per percent and a position up to 199.
			if (progress > 100) progress = 100;
			progressBar.setProgress(progress);
	        handler.postDelayed(this, 20);
	    }
	}
	
	/**
	 * Feeds the incoming-row drawables and the name in typing and block strings; rows already
	 * bound pick it up only after notifyDataSetChanged.
	 */
	public void setPartnerInfo(int gender, String name) {
		partnerGender = gender;
		partnerName = name;
	}
	
	/**
	 * Keeps a row's views in its tag so rebinding skips findViewById.
	 */
	private static class ImageViewHolder {
		LinearLayout rootLayout;
		TextView timeText;
		ImageView imageView;
		ImageView deliveredIcon;
		ImageView playIcon;
		TextView mediaSourceText;
	}
	
	private static class TextViewHolder {
		LinearLayout rootLayout;
		TextView timeText;
		EmojiTextView messageText;
		ImageView deliveredIcon;
	}
	
	private static class VoiceViewHolder {
		LinearLayout rootLayout;
		TextView timeText;
		SeekBar voiceProgress;
		ImageView playButton;
		ImageView deliveredIcon;
	}
}
