/*
 * Turns a map of chat messages into list rows: a sorted list of the map's keys gives each position
 * its message, and every row is inflated fresh with its text, timestamps, attachments and
 * premium-restriction state. Every read and write of the map, the key index and the views list
 * happens while holding a lock on the map object itself. Methods that change the map rebuild the
 * sorted index and clear the views list afterwards, so positions always follow ascending key
 * order. Restricted content opens a VIP purchase; on success the chat fragment's adapter drops all
 * restrictions and the chat is refreshed.
 */
package com.garbetro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.backend.image.ImageLoaderHelper;
import com.garbetro.data.ChatMessage;
import com.garbetro.data.Constants;
import com.garbetro.data.Photo;
import com.garbetro.data.attach.AbstractAttach;
import com.garbetro.data.attach.GiftAttach;
import com.garbetro.data.attach.ImageAttach;
import com.garbetro.data.attach.PrivatePhotosAttach;
import com.garbetro.data.attach.VideoAttach;
import com.garbetro.data.attach.WinkAttach;
import com.garbetro.data.user.AbstractUser;
import com.garbetro.data.user.OtherUser;
import com.garbetro.data.user.User;
import com.garbetro.manager.chat.MessagesManager;
import com.garbetro.ui.CurrentChatFragment;
import com.garbetro.ui.SubscriptionsVIPFragment;
import com.garbetro.ui.UserHomeActivity;
import com.garbetro.ui.UserViewPhotosFragment;
import com.garbetro.util.ChatMessageHelper;
import com.flurry.android.FlurryAgent;
import com.github.florent37.camerafragment.PreviewActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class CurrentChatAdapter extends BaseAdapter implements IAddData<ChatMessage> {

	public static final int COLOR_DARK_GRAY = android.R.color.darker_gray;
	private static final String TAG = CurrentChatAdapter.class.getSimpleName();
	/**
	 * Messages by key (checkMessagesToAdd matches keys against muid); this object is also the lock
	 * for every method here.
	 */
	private HashMap<Long, ChatMessage> messagesHashMap;
	/**
	 * Map keys in ascending order; position n shows the message with the n-th smallest key, so
	 * this must be rebuilt after any change to the map.
	 */
	private ArrayList<Long> messagesMapIndex;
	private OtherUser otherUser;
	public Activity mContext;
	private final LayoutInflater mInflater;
	private int photoSizePx;
	private User user;
	/**
	 * Padded with null slots up to the row being built, reset to null when a restricted row is
	 * tapped, and cleared on every data change.
	 */
	private ArrayList<WeakReference<View>> views = new ArrayList<>();
	/**
	 * One Calendar reused for the current and previous message in initView, so each field read
	 * must follow its own setTimeInMillis.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Thumbnail mask drawn from a nine-patch, built on first need in initView and reused for every
	 * attachment until the weak reference is cleared.
	 */
	private WeakReference<Bitmap> myMessageMask = new WeakReference<>(null);
	public MessagesManager messagesManager;
	/**
	 * Result of the last checkMessagesToAdd call.
	 */
	public int addedMessagesCount = 0;
	@Override
	public int getViewTypeCount() {
		// getItemViewType returns message.type, so the list requires those values to fall in 0..1.
		return 2;
	}

	/**
	 * Builds the sorted key index under the map lock; photoSizePx is the base edge length for
	 * attachment thumbnails.
	 */
	public CurrentChatAdapter(Activity context, HashMap<Long, ChatMessage> messagesHashMap, OtherUser otherUser, MessagesManager messagesManager) {
		this.messagesHashMap = messagesHashMap;
		synchronized (this.messagesHashMap) {
			messagesMapIndex = new ArrayList<>(this.messagesHashMap.keySet());
			Collections.sort(messagesMapIndex);
			views.ensureCapacity(messagesMapIndex.size());
		}
		this.otherUser = otherUser;
		mContext = context;
		user = GarbeTroApplication.getInstance().getAccountService().getUser();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.messagesManager = messagesManager;
		this.photoSizePx = mContext.getResources().getDimensionPixelSize(R.dimen.attach_image_size);
	}

	@Override
	public int getItemViewType(int position) {
		// Uses the clamped lookup of getItem, so a position past the end reports the last
		// message's type.
		return getItem(position).type;
	}

	@Override
	public int getCount() {
		synchronized (messagesHashMap) {
			return messagesHashMap.size();
		}
	}

	@Override
	public ChatMessage getItem(int position) {
		synchronized (messagesHashMap) {
			if (getCount() == 0) return null;
			// Out-of-range positions map to the last message: with 3 messages, position 5 reads
			// index 2; an empty map gives null. Calling getCount here re-enters the same lock,
			// which Java allows.
			return position >= getCount() ? messagesHashMap.get(messagesMapIndex.get(messagesMapIndex.size() - 1)) : messagesHashMap.get(messagesMapIndex.get(position));
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes when earlier messages are inserted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ChatMessage message = getItem(position);
		if (message != null) {
			// Outgoing messages use the "me" layouts, all others the other-user layouts, each with
			// a restricted variant; initView inflates a new view instead of reusing convertView.
			if (message.type == ChatMessage.MESSAGE_TYPE_OUT) view = initView(message, message.showRestrictions ? R.layout.view_row_chat_me_restricted : R.layout.view_row_chat_me, convertView, parent, user, position);
			else view = initView(message, message.showRestrictions ? R.layout.view_row_chat_otheruser_restricted : R.layout.view_row_chat_otheruser, convertView, parent, otherUser, position);
		} else
			view = convertView;
		// A null view only comes from a null message without convertView; an empty LinearLayout is
		// returned so the list never receives null.
		if (view == null) {
			view = new LinearLayout(this.mContext);
			if (message != null) {
				try {
					HashMap<String, String> utm = new HashMap<>();
					utm.put("count:", String.valueOf(getCount()));
					utm.put("position:", String.valueOf(position));
					FlurryAgent.logEvent("null convertview", utm);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return view;
	}

	private View initView(final ChatMessage message, int layoutId, View convertView,
						  ViewGroup parent, final AbstractUser user, int position) {
		// Clamped like getItem so the restriction click listener always touches an existing slot.
		final int index = position >= getCount() ? getCount() - 1 : position;
		synchronized (messagesHashMap) {
			// Padding up to index keeps views.set(index, null) in the click listener from going
			// out of bounds.
			while (views.size() <= index) {
				views.add(null);
			}
			// Inflated every call; the Holder is attached as the tag but never read back here.
			final View view = mInflater.inflate(layoutId, parent, false);
			Holder holder = new Holder();
			holder.message = (TextView) (view.findViewById(R.id.view_row_chat_me_tv_message));
			holder.messageContainer = (ViewGroup) (view.findViewById(R.id.message_bubble_container));
			holder.time = (TextView) (view.findViewById(R.id.view_row_chat_me_tv_time));
			holder.timeShort = (TextView) (view.findViewById(R.id.view_row_chat_time));
			view.setTag(holder);

			view.setAlpha(1f);

			// Restricted rows show no timestamps at all.
			if (!message.showRestrictions) {
				String time = message.getRelativeTime(this.mContext);
				holder.time.setText(Html.fromHtml(time));
				holder.time.setVisibility(View.VISIBLE);
				// Keeps the text after the first comma, e.g. "Yesterday, 14:05" becomes "14:05";
				// with no comma indexOf gives -1 and the whole string is kept.
				holder.timeShort.setText(time.substring(time.indexOf(",") + 1).trim());
				if (position > 0) {
					// Hide the time if the previous message is from the same hour and less than 15 minutes earlier
					calendar.setTimeInMillis(Long.valueOf(message.time) * 1000);
					int day = calendar.get(Calendar.DAY_OF_YEAR);
					int year = calendar.get(Calendar.YEAR);
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int min = calendar.get(Calendar.MINUTE);
					ChatMessage prevMessage = getItem(position - 1);
					calendar.setTimeInMillis(Long.valueOf(prevMessage.time) * 1000);
					int prevDay = calendar.get(Calendar.DAY_OF_YEAR);
					int prevYear = calendar.get(Calendar.YEAR);
					int prevHour = calendar.get(Calendar.HOUR_OF_DAY);
					int prevMin = calendar.get(Calendar.MINUTE);
					// Example: 10:05 after 10:00 gives 5 < 15 and hides the time; 10:20 after
					// 10:00 shows it; 11:02 after 10:58 differs in hour and shows it.
					if (year == prevYear && day == prevDay && hour == prevHour && min - prevMin < 15) {
						holder.time.setVisibility(View.GONE);
					}
				}
			}

			// Keeps only the first child of the bubble and drops any others.
			if (holder.messageContainer.getChildCount() > 1) {
				holder.messageContainer.removeViews(1, holder.messageContainer.getChildCount() - 1);
			}
			final String messageText = message.message;
			boolean restricted = false;
			// Restricted becomes true as soon as any image attachment is hidden, or any
			// private-photos attachment belongs to another user whose private-photo status is not
			// allowed; the row's own user always counts as allowed.
			if (message.attachList.size() > 0) {
				for (AbstractAttach attach : message.attachList) {
					if (attach instanceof ImageAttach) {
						restricted = ((ImageAttach) attach).isHidden;
						if (restricted) {
							break;
						}
					} else if (attach instanceof PrivatePhotosAttach) {
						int status = (user instanceof User ? Constants.PRIVATE_PHOTO_STATUS_ALLOWED : ((OtherUser) user).privatePhotoStatus);
						restricted = status != Constants.PRIVATE_PHOTO_STATUS_ALLOWED;
						if (restricted) {
							break;
						}
					}
				}
			}
			final boolean isHidden = restricted;

			// Disables the tapped view for 300 ms so a double tap cannot start two purchases. On
			// success it leaves the subscription screen if shown, then finds the chat fragment by
			// tag, clears restrictions on that fragment's adapter, refreshes it and sends pending
			// messages; a failure does nothing.
			View.OnClickListener restrictionsCL = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					v.setEnabled(false);
					final Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							v.setEnabled(true);
						}
					}, 300);
					views.set(index, null);

					GarbeTroApplication.getInstance().getAccountService().requestBuyVip(new IBuyPremiumCallback() {
						@Override
						public void onSuccess() {
							if (UserHomeActivity.getInstance() != null && UserHomeActivity.fragment instanceof SubscriptionsVIPFragment)
								UserHomeActivity.getInstance().onBackPressed();
							CurrentChatFragment fragment;
							if (UserHomeActivity.getInstance() != null && (fragment = (CurrentChatFragment) UserHomeActivity.getInstance().getSupportFragmentManager().findFragmentByTag(UserHomeActivity.CHAT_TAG)) != null &&
									fragment.getCurrentChatAdapter() != null) {
								fragment.getCurrentChatAdapter().updateShowRestrictions(false);
								fragment.refresh();
								GarbeTroApplication.getInstance().getUserHomeActivity().sendPendingMessages();
							}
						}

						@Override
						public void onFailed() {
						}
					}, false);
				}
			};

			if (message.attachList.size() > 0) {
				boolean clearedContainer = false;
				for (int i = 0; i < message.attachList.size(); i++) {
					final AbstractAttach attach = message.attachList.get(i);
					ImageView attachImage = new ImageView(mContext);
					int size = photoSizePx;
					int sizeV = photoSizePx;
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					attachImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					// Gifts get half the base size, winks two thirds, every other type the full
					// size: with photoSizePx 300 that is 150, 200 and 300 pixels.
					params.width = attach.attachType != AbstractAttach.ATTACH_TYPE_GIFT && attach.attachType != AbstractAttach.ATTACH_TYPE_WINK ? size : attach.attachType == AbstractAttach.ATTACH_TYPE_GIFT ? photoSizePx / 2 : photoSizePx * 2 / 3;
					params.height = attach.attachType != AbstractAttach.ATTACH_TYPE_GIFT && attach.attachType != AbstractAttach.ATTACH_TYPE_WINK ? sizeV : attach.attachType == AbstractAttach.ATTACH_TYPE_GIFT ? photoSizePx / 2 : photoSizePx * 2 / 3;
					attachImage.setLayoutParams(params);
					// The first attachment empties the whole bubble so attachments replace what it
					// held; later attachments are appended.
					if (!clearedContainer) {
						holder.messageContainer.removeViews(0, holder.messageContainer.getChildCount());
						clearedContainer = true;
					}

					// The mask is always built at the full thumbnail size, even when the current
					// attachment is a gift or wink.
					if (myMessageMask.get() == null) {
						NinePatchDrawable d = (NinePatchDrawable) GarbeTroApplication.getInstance().getResources().getDrawable(R.drawable.nine_patch_4);
						d.setBounds(new Rect(0, 0, size, sizeV));
						Bitmap mask = Bitmap.createBitmap(size, sizeV, Bitmap.Config.ARGB_8888);
						d.draw(new Canvas(mask));
						myMessageMask = new WeakReference<>(mask);

					}
					int stubDrawable = R.drawable.img_attach_photo_stub;
					if (attach instanceof ImageAttach || attach instanceof PrivatePhotosAttach) {
						// The thumbnail URL and message time are captured to find the tapped photo
						// in the album list later.
						final String url = attach.getMediaURL("300sq");
						final String mes_time = message.time;
						// Stacked private-photo attachments get a 5 dp gap below each one except
						// the last.
						if (attach instanceof PrivatePhotosAttach && i < message.attachList.size() - 1) {
							((LinearLayout.LayoutParams) attachImage.getLayoutParams()).bottomMargin = GarbeTroApplication.getInstance().convertDPtoPX(5);
						}
						if (!isHidden)
							attachImage.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Clicks pass only while the current fragment allows item
									// clicks, and are blocked again after each tap whether or not
									// the album opened.
									if (UserHomeActivity.fragment.isAllowItemClick()) {

										final UserViewPhotosFragment fragment = new UserViewPhotosFragment();
										fragment.setUser(otherUser);
										ArrayList<Photo> photos = new ArrayList<Photo>();

										int selectedPos = -1;
										// Walks every message in position order and collects the
										// 1024 URL of each image and private-photos attachment
										// into one album.
										for (int j = 0; j < getCount(); j++) {
											ChatMessage message = getItem(j);
											if (message != null && message.attachList.size() > 0) {
												for (AbstractAttach attach : message.attachList) {
													if ((attach instanceof ImageAttach) || (attach instanceof PrivatePhotosAttach)) {
														Photo photo = new Photo();
														photo.id = 0;
														photo.setUrl(attach.getMediaURL("1024"));
														photos.add(photo);
														// A match on both message time and thumbnail URL
														// marks the start photo; the last match wins, and
														// selectedPos stays -1 if none matches.
														if (mes_time.equals(message.time) && url.equals(attach.getMediaURL("300sq"))) {
															selectedPos = photos.size() - 1;
														}
													}
												}
											}
										}
										fragment.setPhotos(photos);
										fragment.setMode(UserViewPhotosFragment.MODE_VIEW_ALBUM);
										fragment.setStartPos(selectedPos);
										UserHomeActivity.addFragment(fragment, "com.garbetro.ui.ViewUserAlbumsPhotoFragment", false);
									}
									UserHomeActivity.fragment.setAllowItemClick(false);
								}
							});
						// A hidden plain image replaces the bubble's contents with the restricted
						// layout, whose two buy buttons share restrictionsCL; a hidden
						// private-photos attachment is added like a normal one and masked by the
						// image loader.
						if (isHidden) {
							if (!(attach instanceof PrivatePhotosAttach)) {

								holder.messageContainer.setBackgroundResource(android.R.color.transparent);
								holder.messageContainer.setPadding(0, 0, 0, 0);
								holder.messageContainer.removeViews(0, holder.messageContainer.getChildCount());
								View atView = mInflater.inflate(R.layout.view_image_attach_restricted, holder.messageContainer, false);
								atView.findViewById(R.id.str_photo_need_premium_get_btn).setOnClickListener(restrictionsCL);
								atView.findViewById(R.id.str_photo_need_premium_get_btn_2).setOnClickListener(restrictionsCL);
								attachImage = (ImageView) atView.findViewById(R.id.attach_image);
								RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
								params2.width = size;
								params2.height = sizeV;
								attachImage.setLayoutParams(params2);
								LinearLayout.LayoutParams parentParams;
								parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								parentParams.width = size;
								parentParams.height = sizeV;
								atView.findViewById(R.id.attach_image_root).setLayoutParams(parentParams);
								((ViewGroup) atView.findViewById(R.id.attach_image_root).getParent()).getLayoutParams().width = size;
								holder.messageContainer.addView(atView);
								TextView tv = (TextView) atView.findViewById(R.id.str_photo_need_premium_desc);
								String part1 = GarbeTroApplication.getInstance().getResources().getString(R.string.str_attach_photo_need_premium_get_desc_part_1);
								Spannable descText = new SpannableString(part1 + " " +
										GarbeTroApplication.getInstance().getResources().getString(R.string.str_attach_photo_need_premium_get_desc_part_2));
								// Only the first part of the description is coloured, from index 0
								// to the end of part 1.
								descText.setSpan(new ForegroundColorSpan(0xFFF32C53), 0, part1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								tv.setText(descText);
							} else {
								holder.messageContainer.addView(attachImage);
							}
						} else
							holder.messageContainer.addView(attachImage);
					} else if (attach instanceof GiftAttach || attach instanceof WinkAttach) {
						// Gifts and winks drop the bubble background and hide the text; only gifts
						// also lose the padding, and winks use their own stub image.
						holder.messageContainer.setBackgroundResource(android.R.color.transparent);
						if (attach instanceof WinkAttach) {
							stubDrawable = R.drawable.icon_wink_male_big;
						} else {
							holder.messageContainer.setPadding(0, 0, 0, 0);
							stubDrawable = R.drawable.img_attach_photo_stub;
						}
						holder.messageContainer.addView(attachImage);
						holder.message.setVisibility(View.GONE);
					} else if (attach instanceof VideoAttach) {
						// The preview image inside the inflated video layout becomes the load
						// target, and tapping it opens the video stream in PreviewActivity.
						View vAttachView = mInflater.inflate(R.layout.view_video_attach, holder.messageContainer, false);
						attachImage = (ImageView) vAttachView.findViewById(R.id.attach_vide_preview);
						RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params2.width = size;
						params2.height = sizeV;
						attachImage.setLayoutParams(params2);

						LinearLayout.LayoutParams parentParams;
						parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						parentParams.width = size;
						parentParams.height = sizeV;
						vAttachView.findViewById(R.id.attach_video_root).setLayoutParams(parentParams);
						holder.messageContainer.addView(vAttachView);
						final String videoPath = ((VideoAttach) attach).getVideoStreamURL();
						attachImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = PreviewActivity.newIntentVideo(mContext, videoPath, 2);
								UserHomeActivity.getInstance().startActivity(intent, null);
							}
						});
					}
					// Loads the thumbnail into whichever image view the branch above chose,
					// passing isHidden so the loader can treat restricted images differently.
					ImageLoaderHelper.getInstance().loadCustomMaskedImage(attach.getMediaURL("300sq"), attachImage,
							stubDrawable, true, size, sizeV, myMessageMask.get(), ImageLoaderHelper.DEFAULT_FADE_DURATION, null, isHidden);
				}
			}
			holder.message.setText(messageText);
			// Text width is capped at 70% of the screen; integer division happens first, so a
			// width of 1080 gives 216 × 3.5 = 756 pixels.
			holder.message.setMaxWidth((int) (GarbeTroApplication.displayMetrics.widthPixels / 5 * 3.5));
			// The tint list is cleared first so only restricted rows carry the red tint.
			Drawable resultDrawable = DrawableCompat.wrap(holder.messageContainer.getBackground());
			DrawableCompat.setTintList(resultDrawable, null);
			if (message.showRestrictions) {
				DrawableCompat.setTint(resultDrawable, 0xFFFC4747);
				if (message.type == ChatMessage.MESSAGE_TYPE_OUT) {
					// Only outgoing restricted rows have the in-bubble buy button.
					View restrictionsButton = view.findViewById(R.id.str_chat_need_premium_get_btn);
					restrictionsButton.setOnClickListener(restrictionsCL);
				}
			}
			return view;
		}
	}

	/**
	 * Views looked up once per inflated row.
	 */
	private class Holder {
		TextView message, time, timeShort;
		ViewGroup messageContainer;
	}

	/**
	 * Rebuilds the sorted index after removal but does not notify the list.
	 */
	public void removeItem(long muid) {
		synchronized (messagesHashMap) {
			messagesHashMap.remove(muid);
			messagesMapIndex.clear();
			messagesMapIndex.addAll(messagesHashMap.keySet());
			Collections.sort(messagesMapIndex);
			views.clear();
			views.ensureCapacity(messagesMapIndex.size());
		}
	}

	@Override
	public int addData(Collection<? extends ChatMessage> data) {
		if (data == null) return 0;
		ChatMessage[] chatMessages = data.toArray(new ChatMessage[0]);
		synchronized (messagesHashMap) {
			boolean toAdd = false;
			for (int j = 0; j < chatMessages.length; j++) {
				if (ChatMessageHelper.putChatMessageToMap(messagesHashMap, chatMessages[j])) {
					toAdd = true;
					notifyDataSetChanged();
				}
			}
			if (toAdd) {
				messagesMapIndex.clear();
				messagesMapIndex.addAll(messagesHashMap.keySet());
				Collections.sort(messagesMapIndex);
				views.clear();
				views.ensureCapacity(messagesMapIndex.size());
				notifyDataSetChanged();
			}
			return messagesMapIndex.size();
		}
	}

	/**
	 * Counts messages whose muid is not yet a key; the same new muid appearing twice in data is
	 * counted twice.
	 */
	public int checkMessagesToAdd(Collection<? extends ChatMessage> data) {
		addedMessagesCount = 0;
		if (data == null) return addedMessagesCount;
		ChatMessage[] chatMessages = data.toArray(new ChatMessage[0]);
		synchronized (messagesHashMap) {
			for (int j = 0; j < chatMessages.length; j++) {
				if (!messagesHashMap.containsKey(chatMessages[j].muid)) {
					addedMessagesCount++;
				}
			}
			return addedMessagesCount;
		}
	}

	/**
	 * A copy of the values in HashMap order, not sorted by key.
	 */
	public ArrayList<ChatMessage> getData() {
		synchronized (messagesHashMap) {
			return new ArrayList<>(messagesHashMap.values());
		}
	}

	/**
	 * Adds one message without notifying the list; both MessagesManager counters advance only when
	 * the helper stores the message.
	 */
	public void addMessage(ChatMessage message) {
		synchronized (messagesHashMap) {
			if (ChatMessageHelper.putChatMessageToMap(messagesHashMap, message)) {
				messagesMapIndex.clear();
				messagesMapIndex.addAll(messagesHashMap.keySet());
				Collections.sort(messagesMapIndex);
				views.clear();
				views.ensureCapacity(messagesMapIndex.size());
				messagesManager.currentMessagesNumber++;
				messagesManager.currentDBOffset++;
			}
		}
	}

	/**
	 * Marks every outgoing message with timestamp up to the given time as read and saves it; a
	 * message with no id gets the other user attached before its first save.
	 */
	public void updateIsReaded(long time) {
		synchronized (messagesHashMap) {
			for (ChatMessage message : messagesHashMap.values()) {
				if (message.type == ChatMessage.MESSAGE_TYPE_OUT && message.timestamp <= time) {
					message.isRead = ChatMessage.MESSAGE_READ_STATUS_READED;

					if (message.getId() == null)
						message.otherUser = otherUser;
					message.save();
				}
			}
		}
	}

	/**
	 * Applies the flag to every message and saves each; clearing it also unhides image
	 * attachments, while private-photo restrictions still depend on the other user's status in
	 * initView.
	 */
	public void updateShowRestrictions(boolean show) {
		synchronized (messagesHashMap) {
			for (ChatMessage message : messagesHashMap.values()) {
				message.showRestrictions = show;
				if (!show) {
					for (AbstractAttach attach : message.attachList) {
						if (attach instanceof ImageAttach)
							((ImageAttach) attach).isHidden = false;
					}
				}
				message.save();
			}
		}
	}
}
