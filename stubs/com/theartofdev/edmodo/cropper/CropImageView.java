// Stand-in for Android-Image-Cropper 2.8 (com.theartofdev.edmodo:android-image-cropper), which is not served by Maven Central here; it crops and scales for real, without a crop UI.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

/** Only the nested types the callers use; the stand-in has no crop view. */
public class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }

    public static class CropResult {
        private final Uri originalUri;
        private final Uri uri;
        private final Exception error;

        CropResult(Uri originalUri, Uri uri, Exception error) {
            this.originalUri = originalUri;
            this.uri = uri;
            this.error = error;
        }

        public boolean isSuccessful() {
            return error == null;
        }

        public Uri getOriginalUri() {
            return originalUri;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
