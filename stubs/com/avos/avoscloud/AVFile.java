// Stand-in for the cloud backend SDK's AVFile (com.avos.avoscloud): saving copies the bytes into
// a folder of this process's own, and the URL is a file:// URL of that copy.
package com.avos.avoscloud;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AVFile {

    private static final File FOLDER =
            new File(System.getProperty("java.io.tmpdir"), "avfiles-" + AVObject.newId());

    private final String mName;
    private final byte[] mData;
    private volatile String mUrl;

    private AVFile(String name, byte[] data) {
        mName = name;
        mData = data;
    }

    public static AVFile withAbsoluteLocalPath(String name, String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            byte[] data = new byte[(int) file.length()];
            file.readFully(data);
            return new AVFile(name, data);
        } finally {
            file.close();
        }
    }

    /** Writes the copy in tenths, reporting each as a percentage, then calls done. */
    public void saveInBackground(final SaveCallback callback, final ProgressCallback progress) {
        new AVObject.Job() {
            @Override
            void work() throws AVException {
                File copy = new File(FOLDER, AVObject.newId() + "-" + mName);
                try {
                    FOLDER.mkdirs();
                    FileOutputStream out = new FileOutputStream(copy);
                    try {
                        for (int i = 1; i <= 10; i++) {
                            out.write(mData, mData.length * (i - 1) / 10,
                                    mData.length * i / 10 - mData.length * (i - 1) / 10);
                            final int percent = i * 10;
                            AVObject.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.done(percent);
                                }
                            });
                        }
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    throw new AVException(-1, e.toString());
                }
                mUrl = Uri.fromFile(copy).toString();
            }

            @Override
            void done(AVException e) {
                callback.done(e);
            }
        }.start();
    }

    /** The stored copy's file:// URL; null before the save. */
    public String getUrl() {
        return mUrl;
    }
}
