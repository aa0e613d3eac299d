// Stand-in for the cloud backend SDK's ProgressCallback (com.avos.avoscloud); called on the main
// thread with a percentage.
package com.avos.avoscloud;

public abstract class ProgressCallback {
    public abstract void done(Integer percent);
}
