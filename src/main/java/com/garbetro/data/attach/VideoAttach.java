package com.garbetro.data.attach;

/**
 * Video sent in a chat: the media url is its preview image
 */
public class VideoAttach extends AbstractAttach {

    public int videoId;
    private String videoStreamUrl;

    public VideoAttach(String previewUrl, int videoId, String streamUrl) {
        this(previewUrl, streamUrl);
        this.videoId = videoId;
    }

    public VideoAttach(String previewUrl, String streamUrl) {
        super(ATTACH_TYPE_VIDEO, previewUrl);
        this.videoStreamUrl = streamUrl;
    }

    public String getVideoStreamURL() {
        return videoStreamUrl;
    }
}
