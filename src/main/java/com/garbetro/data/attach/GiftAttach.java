package com.garbetro.data.attach;

/**
 * Gift sent in a chat: the media url is the gift image
 */
public class GiftAttach extends AbstractAttach {

    public String giftId;
    public String message = "";

    public GiftAttach(String giftId, String src) {
        super(ATTACH_TYPE_GIFT, src);
        this.giftId = giftId;
    }

    public GiftAttach(String giftId, String src, String message) {
        this(giftId, src);
        this.message = message;
    }
}
