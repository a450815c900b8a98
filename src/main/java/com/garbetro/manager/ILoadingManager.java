/*
 * Paging contract: nextPage hands its results to an IManagerUsersCallback, and isNext returns a
 * boolean.
 */
package com.garbetro.manager;

public interface ILoadingManager {
    public void nextPage( IManagerUsersCallback onLoadMeetingListener);
    boolean isNext();
}
