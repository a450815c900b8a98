/*
 * Shows users who sent greetings as swipeable rows, each wrapped in a FlingListItemView whose
 * delete button reports back to this adapter. getView fills a new row on every call, registers it
 * with the shared touch interceptor, and restores the open delete state for the row at
 * activeDeleteModePosition. Deleting runs in two steps: onPreDeleteButtonTouch asks for
 * confirmation and runs the given action only on the positive button, and onDeleteButtonTouch
 * marks every registered row for removal and asks the fragment to remove that greeting. Tapping a
 * row opens the chat when clicks are allowed.
 */
package com.garbetro.adapter;

import android.content.Context;
import android.content.DialogInterface;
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

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.backend.image.ImageLoaderHelper;
import com.garbetro.data.ChatMessage;
import com.garbetro.data.user.OtherUser;
import com.garbetro.ui.GreetingsFragment;
import com.garbetro.ui.UserHomeActivity;
import com.garbetro.view.FlingListItemView;
import com.garbetro.view.FlingTouchInterceptView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

public class GreetingsListAdapter extends BaseAdapter implements IAddData<OtherUser>, FlingListItemView.OnDeleteButtonTouch {
    private static final String TAG = "ChatUsersListAdapter";

    private Context mContext;
    private ArrayList<OtherUser> mUsers;
    private final LayoutInflater mInflater;
    private GreetingsFragment parentFragment;
    /**
     * Weak so the adapter does not keep the interceptor alive; every use checks get() for null
     * first.
     */
    private WeakReference<FlingTouchInterceptView> touchInterceptorView;
    private int avatarSize;
    /**
     * Position of the row whose delete button is shown open, set from outside the adapter; -1
     * matches no row.
     */
    public int activeDeleteModePosition = -1;

    /**
     * The fragment is cast to GreetingsFragment, so any other type throws ClassCastException; the
     * list is kept by reference and shared with the caller.
     */
    public GreetingsListAdapter(Context context, ArrayList<OtherUser> items, Fragment parentFragment, FlingTouchInterceptView touchInterceptorView) {
        this.mContext = context;
        this.mUsers = items;
        this.parentFragment = (GreetingsFragment)parentFragment;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.touchInterceptorView = new WeakReference<FlingTouchInterceptView>(touchInterceptorView);
        avatarSize = GarbeTroApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
    }

    public ArrayList<OtherUser> getItems() {
        return mUsers;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public OtherUser getItem(int position) {
        if (getCount() == 0)
            return null;

        // Positions at or past the end give null instead of throwing.
        return position < getCount()? mUsers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holder for the list items.
     */
    private class Holder{
        TextView name;
        TextView message;
        TextView userDeletedMark;
        TextView online;
        ImageView img;
        FlingListItemView flingView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final OtherUser user = getItem(position);
        Holder holder = null;
        View rowView = convertView;

        if (user != null) {
            // This a new view we inflate the new layout
            if (position >= getCount() && getCount() > 0) {

            } else {
                // A fresh row is inflated on every call, so its listeners and flags are set again
                // on each render.
                rowView = mInflater.inflate(R.layout.view_row_greetings_list, parent, false);
                holder = new Holder();
                holder.name = (TextView)rowView.findViewById(R.id.view_row_chat_users_list_tv_name);
                holder.message = (TextView)rowView.findViewById(R.id.view_row_chat_users_list_tv_message);
                holder.online = (TextView)rowView.findViewById(R.id.online);
                holder.img = (ImageView)rowView.findViewById(R.id.view_row_chat_users_list_iv_avatar);
                holder.userDeletedMark = (TextView)rowView.findViewById(R.id.user_is_deleted);

                holder.flingView = (FlingListItemView) rowView.findViewById(R.id.fling_msg_list_element_root);

                rowView.setTag(holder);

                // Every rendered row joins the interceptor's listener list, which
                // onDeleteButtonTouch later marks for removal.
                if(touchInterceptorView.get() != null)
                    touchInterceptorView.get().addTouchListener((ViewGroup)rowView);

                // The listener is tied to this render's position, which comes back to
                // onDeleteButtonTouch.
                holder.flingView.addOnDeleteButtonTouchListener(position, this);


                // Rows other than the active one are reset with one flag set. The active row sets
                // the delete-mode flags on both the interceptor and the row, and is reset with a
                // different flag set, so its open state holds across redraws.
                if(activeDeleteModePosition != position){
                    holder.flingView.resetViewState(holder.flingView.findViewById(R.id.flinge_container), false, true, false);
                }
                else{
                    if(touchInterceptorView.get() != null)
                        touchInterceptorView.get().deleteModeIsActive = true;
                    holder.flingView.deleteModeIsActive = true;
                    holder.flingView.isFlinged = true;
                    holder.flingView.resetViewState(holder.flingView.findViewById(R.id.flinge_container), false, false, false);
                }

                // Any exception while filling the row is logged and swallowed, so one bad record
                // still yields a row.
                try {
                    // Age is shown only from 18 up: age 25 gives "name, 25", and age 0 gives just
                    // the name.
                    holder.name.setText(user.name + (user.age < 18? "" : (", " + user.age)));
                    // Rows with new messages get a different background than read rows, on both
                    // the root and the fling container.
                    if(user.newmessage > 0){
                        rowView.findViewById(R.id.fling_msg_list_element_root).setBackgroundColor(0xFFF5F5F5);
                        rowView.findViewById(R.id.flinge_container).setBackgroundColor(0xFFF5F5F5);
                    }
                    else{
                        rowView.findViewById(R.id.fling_msg_list_element_root).setBackgroundColor(0xFFFFFFFF);
                        rowView.findViewById(R.id.flinge_container).setBackgroundColor(0xFFFFFFFF);
                    }
                    holder.online.setText(user.online? R.string.str_greetings_list_online : R.string.str_greetings_list_offline);
                    holder.online.setTextColor(user.online ? 0xFF6FCF97 : 0xFFFF3D3D);

                    ChatMessage message = new ChatMessage();

                    // The last message may be JSON for ChatMessage.initMessage or plain text, and
                    // text that fails to parse is shown as it is. Null, empty or the literal text
                    // "null" show nothing.
                    if(user.lastMessage != null && !user.lastMessage.isEmpty() && !"null".equals(user.lastMessage)){
                        try {
                            JSONObject jsonMessage = new JSONObject(user.lastMessage);
                            message.initMessage(jsonMessage);
                        }
                        catch (Exception e) {
                            message.message = user.lastMessage;
                        }
                    }
                    else{
                        message.message = "";
                    }


                    // Html.fromHtml drops the markup, so the preview shows plain text.
                    holder.message.setText(Html.fromHtml(message.message).toString());

                    if(user.isDeleted()){
                        holder.online.setVisibility(View.GONE);
                        holder.userDeletedMark.setVisibility(View.VISIBLE);
                        // Blanks avatarURL on the user object held in the list, so the change
                        // persists for later renders of this user.
                        user.avatarURL = "";
                    }
                    else{
                        holder.userDeletedMark.setVisibility(View.GONE);
                    }

                    ImageLoaderHelper.getInstance().setCircleAvatar(
                            user,
                            holder.img,
                            true,
                            avatarSize,
                            avatarSize,
                            null,
                            true,
                            ImageLoaderHelper.DEFAULT_FADE_DURATION,
                            null,
                            null,
                            true
                    );

                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }

                // The listener is set outside the try block, so it is attached even when filling
                // the row failed.
                holder.flingView.findViewById(R.id.flinge_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(parentFragment != null && parentFragment.isAllowItemClick()){
                            // The chat opens only if the account user's chatWithoutLiveIsAllow()
                            // passes. Item clicks are then disabled, so further taps are ignored
                            // while the flag stays false.
                            if(GarbeTroApplication.getInstance().getAccountService().getUser().chatWithoutLiveIsAllow())
                            {
                                GreetingsFragment.openChat(user);
                                parentFragment.setAllowItemClick(false);
                            }
                        }
                    }
                });
            }
        }

        // For a null user convertView is returned as is, and if that is also null an empty
        // LinearLayout keeps null away from the list.
        return rowView != null? rowView : new LinearLayout(mContext);
    }

    @Override
    public void onPreDeleteButtonTouch(final Runnable action) {
        // The dialog is built on UserHomeActivity's instance; the negative button leaves the
        // action unrun.
        AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
        builder.setTitle(GarbeTroApplication.getInstance().getString(R.string.str_delete_contact_dialog_header));
        builder.setMessage(GarbeTroApplication.getInstance().getString(R.string.str_delete_contact_dialog_desc));
        builder.setPositiveButton(GarbeTroApplication.getInstance().getString(R.string.str_delete_contact_dialog_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                action.run();
            }
        });
        builder.setNegativeButton(GarbeTroApplication.getInstance().getString(R.string.str_delete_contact_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        builder.create().show();
    }

    @Override
    public void onDeleteButtonTouch(final int position) {
        Log.v("TEST", "btn:" + position + "  getItem(position).login:" + getItem(position).name);
        if(touchInterceptorView.get() != null){
            // Locked on markToRemove while it is cleared and refilled with every row the
            // interceptor currently tracks.
            synchronized (touchInterceptorView.get().markToRemove){
                touchInterceptorView.get().markToRemove.clear();
                for(ViewGroup view : touchInterceptorView.get().getListenersList().keySet()){
                    touchInterceptorView.get().markToRemove.put(view, view);
                }
            }
        }
        if(parentFragment != null){
            // The fragment gets the user at the button's position; this method leaves the
            // adapter's own list unchanged.
            parentFragment.removeGreeting(getItem(position));
        }
    }

    /**
     * Linear search that removes only the first row with the uid; an unknown uid leaves the list
     * unchanged.
     */
    public void removeItem(long uid){
        int pos = -1;
        for(int i = 0; i < mUsers.size(); i++){
            OtherUser user = mUsers.get(i);
            if(user.uid == uid){
                pos = i;
                break;
            }
        }
        if(pos >= 0)
            mUsers.remove(pos);
    }

    @Override
    public int addData(Collection<? extends OtherUser> data) {
        // Appends without deduplication and returns the new total: 10 rows plus 3 give 13.
        mUsers.addAll(data);
        return mUsers.size();
    }

    public int addNewContact(OtherUser data){
        // New contacts go to the top, shifting every existing position down by one.
        mUsers.add(0, data);
        return mUsers.size();
    }
}
