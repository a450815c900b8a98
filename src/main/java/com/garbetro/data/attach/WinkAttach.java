package com.garbetro.data.attach;

/**
 * Wink: no media of its own, the chat shows the wink icon
 */
public class WinkAttach extends AbstractAttach {

    public WinkAttach() {
        super(ATTACH_TYPE_WINK, null);
    }
}
