/*
 * Supplies the rows of a dialog list, each showing an icon and a title. The constructors store
 * titles in the base adapter and icon resource ids in a list alongside them, and getView pairs
 * them by position.
 */
package com.garbetro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbetro.app.R;

import java.util.Arrays;
import java.util.List;

public class DialogAdapterWithIcon extends ArrayAdapter<String>{

    /**
     * Icon resource ids, matched to the titles by index; it needs at least as many entries as
     * there are titles.
     */
    private List<Integer> images;

    public DialogAdapterWithIcon(Context context, List<String> title, List<Integer> pImages) {
        super(context, R.layout.view_dialog_with_icon_row, title);
        images = pImages;
    }
    
    public DialogAdapterWithIcon(Context context, String[] title, Integer[] pImages) {
        super(context, R.layout.view_dialog_with_icon_row, title);
        // Arrays.asList wraps the given array as a fixed-size list.
        images = Arrays.asList(pImages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // A new row is inflated on every call, with no parent attached.
        view = inflater.inflate(R.layout.view_dialog_with_icon_row, null);

        ImageView image = (ImageView) view.findViewById(R.id.dialog_row_image);
        // Both lists are indexed by the same position.
        image.setImageResource(images.get(position));
        TextView text = (TextView) view.findViewById(R.id.dialog_row_text);
        text.setText(getItem(position));
        
        return view;
    }

}
