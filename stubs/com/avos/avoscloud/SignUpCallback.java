// Stand-in for the cloud backend SDK's SignUpCallback (com.avos.avoscloud); called on the main thread.
package com.avos.avoscloud;

public abstract class SignUpCallback {
    public abstract void done(AVException e);
}
