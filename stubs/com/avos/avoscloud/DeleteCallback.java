// Stand-in for the cloud backend SDK's DeleteCallback (com.avos.avoscloud); called on the main thread.
package com.avos.avoscloud;

public abstract class DeleteCallback {
    public abstract void done(AVException e);
}
