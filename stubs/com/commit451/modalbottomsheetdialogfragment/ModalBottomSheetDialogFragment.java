// Stand-in for com.commit451:modalbottomsheetdialogfragment (support-library line): a bottom sheet listing the
// options given to its Builder under an optional header; a tap hands the option to the Listener, which is the
// parent fragment or else the activity, and closes the sheet.
package com.commit451.modalbottomsheetdialogfragment;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ModalBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private static final String ARG_IDS = "option_ids";
    private static final String ARG_TITLES = "option_titles";
    private static final String ARG_ICONS = "option_icons";
    private static final String ARG_HEADER = "header";
    private static final String ARG_HEADER_LAYOUT = "header_layout";

    public interface Listener {
        void onModalOptionSelected(String tag, Option option);
    }

    public static class Builder {
        private final List<OptionRequest> options = new ArrayList<>();
        private String header;
        private int headerLayoutRes;

        public Builder add(OptionRequest option) {
            options.add(option);
            return this;
        }

        /** A title row above the options, inflated from layoutRes (a TextView, or a layout holding android:id/title). */
        public Builder header(String title, int layoutRes) {
            header = title;
            headerLayoutRes = layoutRes;
            return this;
        }

        private ModalBottomSheetDialogFragment build() {
            int[] ids = new int[options.size()];
            String[] titles = new String[options.size()];
            int[] icons = new int[options.size()];
            for (int i = 0; i < options.size(); i++) {
                ids[i] = options.get(i).id;
                titles[i] = options.get(i).title;
                icons[i] = options.get(i).icon;
            }
            Bundle args = new Bundle();
            args.putIntArray(ARG_IDS, ids);
            args.putStringArray(ARG_TITLES, titles);
            args.putIntArray(ARG_ICONS, icons);
            args.putString(ARG_HEADER, header);
            args.putInt(ARG_HEADER_LAYOUT, headerLayoutRes);
            ModalBottomSheetDialogFragment fragment = new ModalBottomSheetDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        public void show(FragmentManager fragmentManager, String tag) {
            build().show(fragmentManager, tag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        String header = args.getString(ARG_HEADER);
        int headerLayout = args.getInt(ARG_HEADER_LAYOUT);
        if (header != null && headerLayout != 0) {
            View headerView = inflater.inflate(headerLayout, list, false);
            TextView title = headerView instanceof TextView ? (TextView) headerView
                    : (TextView) headerView.findViewById(android.R.id.title);
            title.setText(header);
            list.addView(headerView);
        }
        int[] ids = args.getIntArray(ARG_IDS);
        String[] titles = args.getStringArray(ARG_TITLES);
        int[] icons = args.getIntArray(ARG_ICONS);
        TypedArray attrs = getContext().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        for (int i = 0; i < ids.length; i++) {
            final Option option = new Option(ids[i]);
            TextView row = new TextView(getContext());
            row.setText(titles[i]);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dip(56));
            row.setPadding(dip(16), 0, dip(16), 0);
            row.setCompoundDrawablePadding(dip(32));
            row.setCompoundDrawablesWithIntrinsicBounds(icons[i], 0, 0, 0);
            row.setBackground(attrs.getDrawable(0));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host().onModalOptionSelected(getTag(), option);
                    dismissAllowingStateLoss();
                }
            });
            list.addView(row);
        }
        attrs.recycle();
        return list;
    }

    private Listener host() {
        if (getParentFragment() instanceof Listener) {
            return (Listener) getParentFragment();
        }
        if (getActivity() instanceof Listener) {
            return (Listener) getActivity();
        }
        throw new IllegalStateException("The parent fragment or activity must implement ModalBottomSheetDialogFragment.Listener");
    }

    private int dip(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
