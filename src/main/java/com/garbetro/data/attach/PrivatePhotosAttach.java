package com.garbetro.data.attach;

/**
 * Photo of a private album sent in a chat; while hidden the media url is the hidden (blurred) one
 */
public class PrivatePhotosAttach extends AbstractAttach {

    public int photoId;
    public boolean hidden;

    public PrivatePhotosAttach(String url, String hiddenUrl, boolean hidden, int photoId) {
        this(url, hiddenUrl, hidden);
        this.photoId = photoId;
    }

    public PrivatePhotosAttach(String url, String hiddenUrl, boolean hidden) {
        super(ATTACH_TYPE_PRIVATE_PHOTOS, hidden && hiddenUrl != null && hiddenUrl.length() > 0 ? hiddenUrl : url);
        this.hidden = hidden;
    }
}
