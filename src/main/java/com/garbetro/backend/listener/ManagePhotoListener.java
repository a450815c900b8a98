package com.garbetro.backend.listener;

/**
 * Listener for actions with user photos
 */
public interface ManagePhotoListener {
    /**
     * Shows when deleting or adding a photo from profile started
     */
    void onPhotoManageStart();

    /**
     * Shows when deleting or adding a photo from profile completed
     */
    void onPhotoManageComplete();

    /**
     * Shows when deleting or adding a photo from profile failed
     */
    void onPhotoManageFailed();
}
