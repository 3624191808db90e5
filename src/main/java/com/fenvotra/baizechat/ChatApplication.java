package com.fenvotra.baizechat;

import android.app.Application;

import androidx.work.Configuration;

/**
 * Initializes WorkManager on demand: the Maven build merges no library manifest, so androidx.startup's
 * initializer is never declared.
 */
public final class ChatApplication extends Application implements Configuration.Provider {
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
