package com.garbetro.data.attach;

/**
 * Photo sent in a chat
 */
public class ImageAttach extends AbstractAttach {

    public int photoId;

    /** shown blurred until the user buys VIP */
    public boolean isHidden = false;

    public ImageAttach(String templateUrl, int photoId) {
        this(templateUrl);
        this.photoId = photoId;
    }

    public ImageAttach(String templateUrl) {
        super(ATTACH_TYPE_IMAGE, templateUrl);
    }
}
