/*
 * An IntentService that handles one image per intent on its worker thread. It picks the store for
 * the content type and either reuses the remote URI that store still holds for the local one or
 * uploads the bytes as multipart. It then stores the pair and posts a sticky ResultEvent, or a
 * sticky ErrorEvent for any throwable. Both events carry the intent's session id so listeners can
 * match them to their request. makeIntent packs the URI as the intent data and the session id and
 * content type as extras, and onHandleIntent reads them back.
 */
package com.norvenia.neuro.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.data.AbsImageSource;
import com.norvenia.neuro.data.MyStylesSource;
import com.norvenia.neuro.data.RecentImageSource;
import com.norvenia.neuro.events.BaseEvent;
import com.norvenia.neuro.events.ErrorEvent;
import com.norvenia.neuro.events.ResultEvent;
import com.norvenia.neuro.exceptions.ErrorServerResponse;
import com.norvenia.neuro.exceptions.IllegalServerAnswer;
import com.norvenia.neuro.model.ContentType;
import com.norvenia.neuro.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.Okio;
import retrofit2.Response;

/**
 * Uploads one local image per intent, or reuses the link still kept for it, and answers with a
 * sticky ResultEvent or ErrorEvent for the intent's session.
 */
public class Uploader extends IntentService {

    private static final String TAG = Utils.getTag(Uploader.class);

    public Uploader() {
        super(TAG);
    }

    /**
     * The session id travels as a double. Without that extra, onHandleIntent uses
     * BaseEvent.UNDEFINED_SESSION_ID.
     */
    public static Intent makeIntent(Context context, double sessionId, Uri local, ContentType contentType) {
        final Bundle extras = new Bundle();
        extras.putDouble(BaseEvent.EXTRA_SESSION_ID, sessionId);
        contentType.saveState(extras);
        return new Intent(context, Uploader.class).setData(local).putExtras(extras);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final double sessionId = intent.getDoubleExtra(BaseEvent.EXTRA_SESSION_ID, BaseEvent.UNDEFINED_SESSION_ID);
        final Uri local = intent.getData();
        // Needs the content type extra that makeIntent writes. This line runs before the try, so
        // an exception here posts no event.
        final ContentType contentType = ContentType.restoreState(intent.getExtras());
        // Photos are kept among the recent links, styles among the user's own styles.
        final AbsImageSource source = contentType == ContentType.PHOTO
                ? new RecentImageSource(this) : new MyStylesSource(this);
        try {
            // A null answer means the store holds no remote link for this local URI, so the image
            // gets uploaded.
            Uri remote = source.tryGetRemoteUri(local);
            if (remote == null) {
                remote = upload(local);
            }
            // Stored again on reuse too, so the link is shown and dated now.
            source.putIgnore(local, remote);
            // Sticky, so a screen that subscribes after the work is done still receives the
            // result.
            EventBus.getDefault().postSticky(new ResultEvent(sessionId, local, remote, contentType));
        } catch (Throwable ex) {
            EventBus.getDefault().postSticky(new ErrorEvent(this, sessionId, ex));
        }
    }

    private Uri upload(Uri local) throws IOException {
        final ContentResolver resolver = getContentResolver();
        final String mime = resolver.getType(local);
        // openInputStream can throw FileNotFoundException, which reaches onHandleIntent and
        // becomes an ErrorEvent.
        final InputStream in = resolver.openInputStream(local);
        final byte[] bytes;
        try {
            // The whole image is read into memory before sending. The finally closes the stream
            // whether or not the read succeeds.
            bytes = Okio.buffer(Okio.source(in)).readByteArray();
        } finally {
            Utils.closeSilently(in);
        }

        // The form field is "file", and the filename is the last path segment. When the resolver
        // reports no type, the body is sent as image/jpeg.
        final MultipartBody.Part part = MultipartBody.Part.createFormData("file", local.getLastPathSegment(),
                RequestBody.create(MediaType.parse(mime != null ? mime : "image/jpeg"), bytes));
        final Response<NeuroAPI.Media> response = RestClient.getClient().upload(part).execute();
        // A status outside 200 to 299 throws ErrorServerResponse, and a body that Utils.isEmpty
        // rejects throws IllegalServerAnswer. Both end in an ErrorEvent.
        if (!response.isSuccessful()) {
            throw new ErrorServerResponse(response);
        }
        final NeuroAPI.Media media = response.body();
        if (Utils.isEmpty(media)) {
            throw new IllegalServerAnswer();
        }
        // The server's URL string becomes the remote URI that is stored with the local one.
        return Uri.parse(media.url);
    }
}
