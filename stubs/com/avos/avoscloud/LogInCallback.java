// Stand-in for the cloud backend SDK's LogInCallback (com.avos.avoscloud); called on the main thread.
package com.avos.avoscloud;

public abstract class LogInCallback<T extends AVObject> {
    public abstract void done(T user, AVException e);
}
