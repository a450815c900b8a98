/*
 * Persists a photo row linked to a User or an OtherUser and builds sized image URLs by replacing
 * each "@" in a stored URL with a size token. The public and hidden variants apply the same rule
 * to photoUrl and hiddenPhotoURL respectively. Fields without @Column stay in memory only and are
 * not written by the model filler.
 */
package com.garbetro.data;

import android.net.Uri;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.garbetro.data.user.OtherUser;
import com.garbetro.data.user.User;

import java.io.Serializable;

@Table(id = "_id", name = "photo")
public class Photo extends Model implements Serializable {
    @Column(name = "id")
    public int id;
    /**
     * Deleting the referenced user row deletes this photo row too; the column is indexed for
     * lookups by user.
     */
    @Column(onDelete = Column.ForeignKeyAction.CASCADE, index = true, name = "user")
    public User user;

    @Column(name = "isHidden")
    public boolean isHidden = false;
    @Column(onDelete = Column.ForeignKeyAction.CASCADE, index = true, name = "otherUser")
    public OtherUser otherUser;
    @Column(name = "mUrl")
    public String photoUrl;
    @Column(name = "hiddenURL")
    public String hiddenPhotoURL;

    public boolean isProfilePhoto;
    public Uri uri;
    public boolean outDated = false;

    /**
     * PHOTO_SIZE_30SQ, PHOTO_SIZE_50SQ, PHOTO_SIZE_500 and PHOTO_SIZE_1024 all equal "1024", so
     * any of them yields the same URL.
     */
    public static final String PHOTO_SIZE_30SQ = "1024";
    public static final String PHOTO_SIZE_50SQ = "1024";
    public static final String PHOTO_SIZE_70SQ = "70sq";
    public static final String PHOTO_SIZE_150SQ = "150sq";
    public static final String PHOTO_SIZE_300SQ = "300sq";
    public static final String PHOTO_SIZE_500SQ = "500sq";
    public static final String PHOTO_SIZE_500 = "1024";
    public static final String PHOTO_SIZE_1024 = "1024";

    public String getImage100x100() {
        // Every "@" is replaced, so "a/@/b_@.jpg" becomes "a/150sq/b_150sq.jpg"; a null or empty
        // URL gives "" rather than null.
        return (photoUrl != null && photoUrl.length() > 0) ? photoUrl.replace("@", PHOTO_SIZE_150SQ) : "";
    }

    public String getImage640x480() {
        return (photoUrl != null && photoUrl.length() > 0) ? photoUrl.replace("@", PHOTO_SIZE_1024) : "";
    }

    /**
     * The size is inserted verbatim; a URL with no "@" is returned unchanged.
     */
    public String getImage(final String size) {
        return (photoUrl != null && photoUrl.length() > 0) ? photoUrl.replace("@", size) : "";
    }

    /**
     * Uses the same replacement rule, but on hiddenPhotoURL.
     */
    public String getHiddenImage100x100() {
        return (hiddenPhotoURL != null && hiddenPhotoURL.length() > 0) ? hiddenPhotoURL.replace("@", PHOTO_SIZE_150SQ) : "";
    }

    public String getHiddenImage640x480() {
        return (hiddenPhotoURL != null && hiddenPhotoURL.length() > 0) ? hiddenPhotoURL.replace("@", PHOTO_SIZE_1024) : "";
    }

    public String getHiddenImage(final String size) {
        return (hiddenPhotoURL != null && hiddenPhotoURL.length() > 0) ? hiddenPhotoURL.replace("@", size) : "";
    }

    public void setUrl(String url) {
        this.photoUrl = url;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Returns this same instance, not a copy.
     */
    public Photo getPhoto() {
        return this;
    }
}
