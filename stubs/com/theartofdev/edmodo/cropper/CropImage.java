// Stand-in for Android-Image-Cropper 2.8 (com.theartofdev.edmodo:android-image-cropper), which is not served by Maven Central here; it crops and scales for real, without a crop UI.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    public static final String CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    // keys of the options bundle
    static final String OPT_GUIDELINES = "guidelines";
    static final String OPT_FIX_ASPECT_RATIO = "fixAspectRatio";
    static final String OPT_ASPECT_X = "aspectRatioX";
    static final String OPT_ASPECT_Y = "aspectRatioY";
    static final String OPT_REQ_WIDTH = "outputRequestWidth";
    static final String OPT_REQ_HEIGHT = "outputRequestHeight";
    static final String OPT_OUTPUT_URI = "outputUri";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result that CropImageActivity put in the intent, or null when there is none (e.g. cancelled). */
    public static ActivityResult getActivityResult(Intent data) {
        return data != null ? (ActivityResult) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT) : null;
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private final Bundle options = new Bundle();

        private ActivityBuilder(Uri source) {
            this.source = source;
            options.putString(OPT_GUIDELINES, CropImageView.Guidelines.ON_TOUCH.name());
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            options.putString(OPT_GUIDELINES, guidelines.name());
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            options.putBoolean(OPT_FIX_ASPECT_RATIO, fixAspectRatio);
            return this;
        }

        /** Also fixes the aspect ratio, as the library does. */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            options.putInt(OPT_ASPECT_X, aspectRatioX);
            options.putInt(OPT_ASPECT_Y, aspectRatioY);
            options.putBoolean(OPT_FIX_ASPECT_RATIO, true);
            return this;
        }

        public ActivityBuilder setRequestedSize(int reqWidth, int reqHeight) {
            options.putInt(OPT_REQ_WIDTH, reqWidth);
            options.putInt(OPT_REQ_HEIGHT, reqHeight);
            return this;
        }

        public ActivityBuilder setOutputUri(Uri outputUri) {
            options.putParcelable(OPT_OUTPUT_URI, outputUri);
            return this;
        }

        /**
         * No option is checked here. The library validates its options when it builds the intent
         * and throws IllegalArgumentException for values such as a non-positive aspect ratio.
         */
        public Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(CROP_IMAGE_EXTRA_SOURCE, source);
            intent.putExtra(CROP_IMAGE_EXTRA_OPTIONS, options);
            return intent;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * This result holds and parcels only the original uri, the output uri and the error. The
     * library's result also carries the crop points, crop rectangle, rotation and sample size.
     */
    public static final class ActivityResult extends CropImageView.CropResult implements Parcelable {

        public ActivityResult(Uri originalUri, Uri uri, Exception error) {
            super(originalUri, uri, error);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(getOriginalUri(), flags);
            dest.writeParcelable(getUri(), flags);
            dest.writeSerializable(getError());
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                Uri originalUri = in.readParcelable(Uri.class.getClassLoader());
                Uri uri = in.readParcelable(Uri.class.getClassLoader());
                return new ActivityResult(originalUri, uri, (Exception) in.readSerializable());
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };
    }
}
