/*
 * Callback that takes either an untyped List, returning an int, or a GarbeTroResponse through
 * onException.
 */
package com.garbetro.manager;

import com.garbetro.data.GarbeTroResponse;

import java.util.List;

public interface IManagerUsersCallback {
     int onFinish( List usersList);
     void onException(GarbeTroResponse resp);
}
