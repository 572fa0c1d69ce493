/*
 * Uploads several files one after another. Each name is paired with its context, and open() opens
 * the first UploadFile. Each completion or error callback passes the event to the outer listener
 * and then starts the next file. The offset field holds the next index to run, and the chain ends
 * when the list runs out.
 */
package com.melraro.media.util;

import android.util.Log;

import com.melraro.media.Channel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadFileList implements UploadFile.OnUploadFileListener {

    private static final String TAG = "UploadFileList";

    private List<String> mFileNames;
    private List<UploadFile.UploadFileContext> mContexts;
    private Channel mChannel;
    private UploadFile mCurrentUploadFile;
    private File mCurrentFile;
    private int mCurrentUploadFileOffset = 0;
    private List<UploadFile> mUploadFiles = new ArrayList<>();
    private UploadFile.OnUploadFileListener mUploadFileListener;

    /**
     * contexts must have at least as many entries as fileNames, or get(i) throws here.
     */
    public UploadFileList(Channel channel, List<String> fileNames, List<UploadFile.UploadFileContext> contexts) {
        mFileNames = fileNames;
        mContexts = contexts;
        mChannel = channel;
        for (int i = 0; i < fileNames.size(); i++) {
            mUploadFiles.add(new UploadFile(channel, fileNames.get(i), contexts.get(i)));
        }
    }

    public void setUploadFileListener(UploadFile.OnUploadFileListener listener) {
        mUploadFileListener = listener;
    }

    @Override
    public void onUploadFileStart(UploadFile uploadFile, File mFile) {
        if (mUploadFileListener != null) {
            mUploadFileListener.onUploadFileStart(uploadFile, mFile);
        }
    }

    @Override
    public void onUploadFileProgress(UploadFile uploadFile, File file, UploadFile.UploadFileContext context, int arg1, int arg2) {
        if (mUploadFileListener != null) {
            mUploadFileListener.onUploadFileProgress(uploadFile, file, context, arg1, arg2);
        }
    }

    @Override
    public void onUploadFileError(UploadFile uploadFile, File mFile, UploadFile.UploadFileContext context, int error) {
        if (mUploadFileListener != null) {
            mUploadFileListener.onUploadFileError(uploadFile, mFile, context, error);
        }
        try {
            // A failed upload does not stop the chain; past the last file, get throws and the
            // exception is only logged.
            mCurrentUploadFile = mUploadFiles.get(mCurrentUploadFileOffset++);
            if (mCurrentUploadFile != null) {
                mCurrentUploadFile.setUploadFileListener(this);
                mCurrentUploadFile.start();
            }
        } catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void onUploadFileCompleted(UploadFile uploadFile, File mFile, UploadFile.UploadFileContext context) {
        if (mUploadFileListener != null) {
            mUploadFileListener.onUploadFileCompleted(uploadFile, mFile, context);
        }
        try {
            // With three files, open takes index 0 and sets the offset to 1. The completions start
            // indexes 1 and 2, and the third completion's get(3) throws and is logged, ending the
            // run.
            mCurrentUploadFile = mUploadFiles.get(mCurrentUploadFileOffset++);
            if (mCurrentUploadFile != null) {
                mCurrentUploadFile.setUploadFileListener(this);
                mCurrentUploadFile.start();
            }
        } catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
    }

    public void open() {
        mCurrentUploadFileOffset = 0;
        try {
            // The first file goes through open() and later ones through start(); an empty list
            // throws here and is only logged.
            mCurrentUploadFile = mUploadFiles.get(mCurrentUploadFileOffset++);
            if (mCurrentUploadFile != null) {
                mCurrentUploadFile.setUploadFileListener(this);
                mCurrentUploadFile.open();
            }
        } catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
    }

    public void close() {
        // Only the running upload is closed; the offset is not reset here, though open() resets
        // it.
        if (mCurrentUploadFile != null) {
            mCurrentUploadFile.close();
        }
        mCurrentUploadFile = null;
    }
}
