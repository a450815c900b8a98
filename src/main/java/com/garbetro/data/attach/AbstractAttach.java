package com.garbetro.data.attach;

/**
 * Base of the objects attached to chat messages ("__object:" messages with "obj_type")
 */
public abstract class AbstractAttach {

    public static final int ATTACH_TYPE_UNKNOWN = 0;
    public static final int ATTACH_TYPE_GIFT = 1;
    public static final int ATTACH_TYPE_IMAGE = 2;
    public static final int ATTACH_TYPE_VIDEO = 4;
    public static final int ATTACH_TYPE_PRIVATE_PHOTOS = 5;
    public static final int ATTACH_TYPE_WINK = 7;

    public int attachType;

    /** media url, a template when it holds the "@" size placeholder */
    protected String mediaUrl;

    protected AbstractAttach(int attachType, String mediaUrl) {
        this.attachType = attachType;
        this.mediaUrl = mediaUrl;
    }

    /**
     * @param objType "obj_type" of the attach object
     */
    public static int detectAttachType(String objType) {
        if ("gift".equals(objType)) return ATTACH_TYPE_GIFT;
        if ("photo".equals(objType)) return ATTACH_TYPE_IMAGE;
        if ("video".equals(objType)) return ATTACH_TYPE_VIDEO;
        if ("private_photos".equals(objType)) return ATTACH_TYPE_PRIVATE_PHOTOS;
        if ("wink".equals(objType)) return ATTACH_TYPE_WINK;
        return ATTACH_TYPE_UNKNOWN;
    }

    /**
     * @param size image size ("300sq", "1024") put in place of the "@" placeholder
     * @return the media url, "" when there is none
     */
    public String getMediaURL(String size) {
        return (mediaUrl != null && mediaUrl.length() > 0) ? mediaUrl.replace("@", size) : "";
    }
}
