/*
 * Callback with two no-argument notifications, one for success and one for failure.
 */
package com.garbetro.adapter;

public interface IBuyPremiumCallback{
    public void onSuccess();
    public void onFailed();
}
