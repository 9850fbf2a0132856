/*
 * Holds the state of one order: the local and uploaded remote URIs of the photo and of the style,
 * plus a public flag that starts as true. It is Parcelable, so it can travel in intents and saved
 * state. The parcel constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.norvenia.neuro.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An order being put together: the photo and the style, each as a local image and the remote URI
 * it got once uploaded, and whether the resulting doc is public.
 */
public class Order implements Parcelable {

    private Uri mLocalPhotoUri;
    private Uri mRemotePhotoUri;
    private Uri mLocalStyleUri;
    private Uri mRemoteStyleUri;
    private boolean mPublic = true;

    public Order() {
    }

    protected Order(Parcel in) {
        // The read order must match writeToParcel, or photo and style URIs would trade places. Any
        // of the Uris may be null, since writeParcelable and readParcelable carry null.
        mLocalPhotoUri = in.readParcelable(Uri.class.getClassLoader());
        mRemotePhotoUri = in.readParcelable(Uri.class.getClassLoader());
        mLocalStyleUri = in.readParcelable(Uri.class.getClassLoader());
        mRemoteStyleUri = in.readParcelable(Uri.class.getClassLoader());
        mPublic = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mLocalPhotoUri, flags);
        dest.writeParcelable(mRemotePhotoUri, flags);
        dest.writeParcelable(mLocalStyleUri, flags);
        dest.writeParcelable(mRemoteStyleUri, flags);
        // The flag is sent as one byte, 1 for true and 0 for false. The reader treats any nonzero
        // byte as true.
        dest.writeByte((byte) (mPublic ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild an Order from a parcel, and newArray to size arrays of them.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    public Uri getLocalPhotoUri() {
        return mLocalPhotoUri;
    }

    public void setLocalPhotoUri(Uri localPhotoUri) {
        mLocalPhotoUri = localPhotoUri;
    }

    public Uri getRemotePhotoUri() {
        return mRemotePhotoUri;
    }

    /**
     * Remote URIs stay null until set, and nothing in this class ties them to their local URIs.
     */
    public void setRemotePhotoUri(Uri remotePhotoUri) {
        mRemotePhotoUri = remotePhotoUri;
    }

    public Uri getLocalStyleUri() {
        return mLocalStyleUri;
    }

    public void setLocalStyleUri(Uri localStyleUri) {
        mLocalStyleUri = localStyleUri;
    }

    public Uri getRemoteStyleUri() {
        return mRemoteStyleUri;
    }

    public void setRemoteStyleUri(Uri remoteStyleUri) {
        mRemoteStyleUri = remoteStyleUri;
    }

    public boolean isPublic() {
        return mPublic;
    }

    public void setPublic(boolean isPublic) {
        mPublic = isPublic;
    }
}
