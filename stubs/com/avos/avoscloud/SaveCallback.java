// Stand-in for the cloud backend SDK's SaveCallback (com.avos.avoscloud); called on the main thread.
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
