package com.norvenia.neuro;

import android.content.ContentUris;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.utils.ErrorHandler;

import java.io.IOException;

import retrofit2.Response;

public class DocumentActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the document whose id is the last path segment of the intent data, cast to int,
        // then opens SaveShareActivity with it.
        final AsyncTask<Void, Void, NeuroAPI.Doc> task = new AsyncTask<Void, Void, NeuroAPI.Doc>() {
            @Override
            protected NeuroAPI.Doc doInBackground(Void... params) {
                try {
                    final Response<NeuroAPI.Doc> r = RestClient.getClient().fetchDoc(
                            (int) ContentUris.parseId(getIntent().getData())).execute();
                    if (ErrorHandler.isSuccessful(DocumentActivity.this, r)) {
                        return r.body();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Null on an IO error or an unsuccessful response. onPostExecute then starts
                // nothing and only finishes.
                return null;
            }

            @Override
            protected void onPostExecute(NeuroAPI.Doc doc) {
                if (doc != null) {
                    startActivity(SaveShareActivity.getIntent(DocumentActivity.this, doc));
                }
                // Finishing keeps this screen out of the back stack behind the share screen, and
                // leaves no blank screen when the doc could not be loaded.
                finish();
            }
        };
        task.execute();
    }
}
