package com.norvenia.neuro.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import java.io.File;

public class ShareHelper {

    /**
     * Sends the JPEG at path as the intent's stream, readable by the app the intent targets.
     */
    public static void shareStream(Context context, Intent intent, String path) {
        intent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(context, Storage.FILE_PROVIDER_AUTHORITY, new File(path)));
        intent.setType("image/jpeg");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
