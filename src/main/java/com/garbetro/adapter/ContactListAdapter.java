package com.garbetro.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.sebbia.query.Select;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.backend.image.ImageLoaderHelper;
import com.garbetro.data.ChatMessage;
import com.garbetro.data.user.OtherUser;
import com.garbetro.ui.ContactsFragment;
import com.garbetro.ui.UserHomeActivity;
import com.garbetro.view.FlingListItemView;
import com.garbetro.view.FlingTouchInterceptView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

public class ContactListAdapter extends BaseAdapter implements IAddData<OtherUser>, FlingListItemView.OnDeleteButtonTouch {

    private static final String TAG = "ChatUsersListAdapter";

    private ContactsFragment parentFragment;

    private Context mContext;

    private ArrayList<OtherUser> mUsers = new ArrayList<>();
    private final LayoutInflater mInflater;
    public int activeDeleteModePosition = -1;
    private WeakReference<FlingTouchInterceptView> touchInterceptorView;

    public ArrayList<OtherUser> getItems() {
        return mUsers;
    }

    public ContactListAdapter(Context context, ArrayList<OtherUser> users, Fragment parentFragment, FlingTouchInterceptView touchInterceptorView) {
        mContext = context;
        mUsers = users;
        this.parentFragment = (ContactsFragment)parentFragment;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.touchInterceptorView = new WeakReference<>(touchInterceptorView);
        avatarSize = GarbeTroApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public OtherUser getItem(int position) {
        return getCount() == 0 ? null : position < getCount() ? mUsers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private int avatarSize;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final OtherUser item = getItem(position);
        if (item != null) {

            if (position < getCount() || getCount() == 0) {
                view = mInflater.inflate(R.layout.view_row_contact_list, parent, false);
                Holder holder = new Holder();
                holder.name = (TextView) view.findViewById(R.id.view_row_chat_users_list_tv_name);
                holder.message = (TextView) view.findViewById(R.id.view_row_chat_users_list_tv_message);
                holder.online = (ImageView) view.findViewById(R.id.online);
                holder.img = (ImageView) view.findViewById(R.id.view_row_chat_users_list_iv_avatar);
                holder.userDeletedMark = (TextView) view.findViewById(R.id.user_is_deleted);
                holder.messageTime = (TextView) view.findViewById(R.id.messageTime);
                holder.flingView = (FlingListItemView) view.findViewById(R.id.fling_msg_list_element_root);
                view.setTag(holder);

                if (touchInterceptorView.get() != null) {
                    touchInterceptorView.get().addTouchListener((ViewGroup) view);
                }
                holder.flingView.addOnDeleteButtonTouchListener(position,this);
                if (activeDeleteModePosition != position) {
                    holder.flingView.resetViewState(holder.flingView.findViewById(R.id.flinge_container), false, true, false);
                } else {
                    if (touchInterceptorView.get() != null) {
                        touchInterceptorView.get().deleteModeIsActive = true;
                    }
                    holder.flingView.deleteModeIsActive = true;
                    holder.flingView.isFlinged = true;
                    holder.flingView.resetViewState(holder.flingView.findViewById(R.id.flinge_container), false, false, false);
                }
                try {

                    OtherUser user = getItem(position);
                    holder.name.setText(user.name + ((user.age >= 18) ? ", " + user.age : ""));

                    if (user.newmessage > 0) {
                        view.findViewById(R.id.fling_msg_list_element_root).setBackgroundColor(0xfff3f6f9);
                        view.findViewById(R.id.flinge_container).setBackgroundColor(0xfff3f6f9);
                    } else {
                        view.findViewById(R.id.fling_msg_list_element_root).setBackgroundColor(Color.WHITE);
                        view.findViewById(R.id.flinge_container).setBackgroundColor(Color.WHITE);
                    }


                    holder.online.setBackgroundResource(user.online ? R.drawable.round_online_icon_background : R.drawable.round_offline_icon_background);

                    String lastMessage = user.lastMessage;
                    OtherUser otherUser = new Select().from(OtherUser.class).where("uid = ?", user.uid).executeSingle();

                    // No last message on the user: fall back to the newest stored chat message
                    if (lastMessage == null || lastMessage.isEmpty()) {
                        if (otherUser != null) {

                            ChatMessage lastChatMessage = new Select().from(ChatMessage.class).where("otherUser = ?", otherUser.getId()).limit(1).orderBy("timestamp DESC").executeSingle();
                            if (lastChatMessage != null) {
                                lastMessage = lastChatMessage.message;
                            }
                        }
                    }

                    ChatMessage chatMessage = new ChatMessage();
                    if (lastMessage != null && !lastMessage.isEmpty() && !"null".equals(lastMessage)) {
                        chatMessage.otherUser = user;
                        try {
                            chatMessage.initMessage(new JSONObject(lastMessage));
                        } catch (Exception e) {
                            chatMessage.message = lastMessage;
                        }
                    } else {
                        chatMessage.message = "";
                    }

                    holder.message.setText(Html.fromHtml(chatMessage.message).toString());
                    String time = GarbeTroApplication.getInstance().getRelativeTime(chatMessage.timestamp);
                    if (!time.isEmpty()) {
                        holder.messageTime.setText(time);
                        holder.messageTime.setVisibility(View.VISIBLE);
                    } else {
                        holder.messageTime.setVisibility(View.INVISIBLE);
                    }

                    if (user.isDeleted()) {
                        holder.online.setVisibility(View.GONE);
                        holder.userDeletedMark.setVisibility(View.VISIBLE);
                        user.avatarURL = "";
                        ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true, avatarSize, avatarSize, null, true, ImageLoaderHelper.DEFAULT_FADE_DURATION, null, null, true);
                    } else {

                        holder.userDeletedMark.setVisibility(View.GONE);
                        ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true, avatarSize, avatarSize, null, true, ImageLoaderHelper.DEFAULT_FADE_DURATION, null, null, true);
                    }
                } catch (Exception e) {
                    Log.e(TAG,"",e);
                }
                holder.flingView.findViewById(R.id.flinge_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (parentFragment != null && parentFragment.isAllowItemClick()) {
                            ContactsFragment.openChat(item, false);
                            parentFragment.setAllowItemClick(false);
                        }
                    }
                });
            }
        }

        return view == null ? new LinearLayout(mContext) : view;
    }

    private class Holder {
        TextView name;
        TextView userDeletedMark;
        TextView messageTime;
        TextView message;
        ImageView online;
        ImageView img;
        FlingListItemView flingView;
    }

    @Override
    public void onPreDeleteButtonTouch(final Runnable runnable) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
        dialogBuilder.setTitle(GarbeTroApplication.getInstance().getString(R.string.str_delete_contact_dialog_header));
        dialogBuilder.setMessage(GarbeTroApplication.getInstance().getString(R.string.str_delete_contact_dialog_desc));
        dialogBuilder.setPositiveButton(GarbeTroApplication.getInstance().getString(R.string.str_delete_contact_dialog_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runnable.run();
            }
        });
        dialogBuilder.setNegativeButton(GarbeTroApplication.getInstance().getString(R.string.str_delete_contact_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onDeleteButtonTouch(int position) {
        if (touchInterceptorView.get()!=null) {
            synchronized (touchInterceptorView.get().markToRemove) {
                touchInterceptorView.get().markToRemove.clear();
                for (ViewGroup listener : touchInterceptorView.get().getListenersList().keySet()) {
                    touchInterceptorView.get().markToRemove.put(listener,listener);
                }
            }
        }
        if (parentFragment!=null)
            parentFragment.removeUser(getItem(position));
    }

    public void removeItem(long otherUserUid) {
        int index = -1;
        for (int count = 0; count < mUsers.size(); count++){

            if (mUsers.get(count).uid == otherUserUid) {
                index = count;
                break;
            }
        }
        if (index >= 0) {
            mUsers.remove(index);
        }
    }
    @Override
    public int addData(Collection<? extends OtherUser> otherUsers) {
        mUsers.addAll(otherUsers);
        return mUsers.size();
    }

    public int addNewContact(OtherUser otherUser) {
        mUsers.add(0, otherUser);
        return mUsers.size();
    }
}
