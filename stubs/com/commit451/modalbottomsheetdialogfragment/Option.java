// Stand-in for ModalBottomSheetDialogFragment's Option: the row the user picked, handed to the Listener.
package com.commit451.modalbottomsheetdialogfragment;

public class Option {
    private final int id;

    Option(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
