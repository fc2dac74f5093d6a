/*
 * These are the callbacks a version check reports to: its start, the body text, or an error.
 */
package com.callevik.lee.androidcommon.update;

public interface OnUpdateListener {

    public void onStart();

    public void onCompleted(String result);

    public void onError(UpdateError error);
}
