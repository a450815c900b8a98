// Stand-in for ModalBottomSheetDialogFragment's OptionRequest: one row asked of the Builder (id, title, icon).
package com.commit451.modalbottomsheetdialogfragment;

public class OptionRequest {
    final int id;
    final String title;
    final int icon;

    public OptionRequest(int id, String title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }
}
