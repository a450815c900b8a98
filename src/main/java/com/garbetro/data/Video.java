/*
 * Persisted video row holding stream and preview URLs, linked to a User or an OtherUser. Only the
 * @Column fields are saved; isProfileVideo and outDated live in memory only and reset when a Video
 * is reloaded.
 */
package com.garbetro.data;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.garbetro.data.user.OtherUser;
import com.garbetro.data.user.User;

import java.io.Serializable;

@Table(name = "video", id = "_id")
public class Video extends Model implements Serializable {

    @Column(name = "id")
    public int id;
    @Column(name = "videoStreamURL")
    public String videoStreamURL;
    @Column(name = "videoPreviewURL")
    public String videoPreviewURL;
    /**
     * Deleting the referenced user row deletes this video row as well.
     */
    @Column(onDelete = Column.ForeignKeyAction.CASCADE, index = true, name = "user")
    public User user;
    @Column(onDelete = Column.ForeignKeyAction.CASCADE, index = true, name = "otherUser")
    public OtherUser otherUser;

    public boolean isProfileVideo;
    public boolean outDated = false;

    public Video() {
    }

    /**
     * The videoURL argument is stored as videoStreamURL; user links stay null until assigned.
     */
    public Video(final int id, final String videoPreviewURL, final String videoURL) {
        this.id = id;
        this.videoPreviewURL = videoPreviewURL;
        this.videoStreamURL = videoURL;
    }

    public void setVideoPreviewURL(String url) {
        this.videoPreviewURL = url;
    }

    public void setVideoStreamURL(String url) {
        this.videoStreamURL = url;
    }

    /**
     * Returns this same instance, not a copy.
     */
    public Video getVideo() {
        return this;
    }
}
