// Stand-in for Firebase Dynamic Links: a link builder whose short link is a stable hash of the long link.
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class DynamicLink {
    private static final String DIGITS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private DynamicLink() {
    }

    public static class Builder {
        private Uri link;
        private String domain;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            this.androidParameters = parameters;
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            this.iosParameters = parameters;
            return this;
        }

        // Completes later with https://<domain>/<code>; fails if the link or domain is missing.
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            final TaskCompletionSource<ShortDynamicLink> source = new TaskCompletionSource<ShortDynamicLink>();
            // The real service makes the short link on its servers; here the code comes from a
            // hash of the long link, with no network, so equal settings always give the same short
            // link.
            final Uri shortLink = (link == null || domain == null) ? null
                    : Uri.parse("https://" + domain + "/" + code(longLink()));
            if (shortLink != null) {
                // Recording the pair is what lets getDynamicLink resolve this link later, and only
                // in this process, since the map is held in memory.
                FirebaseDynamicLinks.getInstance().deepLinks.put(shortLink.toString(), link);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (shortLink == null) {
                        source.setException(new IllegalArgumentException("Link and domain are required"));
                        return;
                    }
                    source.setResult(new ShortDynamicLink() {
                        @Override
                        public Uri getShortLink() {
                            return shortLink;
                        }
                    });
                }
            });
            return source.getTask();
        }

        private String longLink() {
            StringBuilder s = new StringBuilder("https://").append(domain)
                    .append("/?link=").append(Uri.encode(link.toString()));
            if (androidParameters != null) {
                s.append("&apn=").append(androidParameters.packageName)
                        .append("&amv=").append(androidParameters.minimumVersion);
            }
            if (iosParameters != null) {
                s.append("&ibi=").append(iosParameters.bundleId)
                        .append("&isi=").append(iosParameters.appStoreId)
                        .append("&imv=").append(iosParameters.minimumVersion);
            }
            return s.toString();
        }
    }

    public static class AndroidParameters {
        final String packageName;
        final int minimumVersion;

        private AndroidParameters(String packageName, int minimumVersion) {
            this.packageName = packageName;
            this.minimumVersion = minimumVersion;
        }

        public static class Builder {
            private final String packageName;
            private int minimumVersion;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName, minimumVersion);
            }
        }
    }

    public static class IosParameters {
        final String bundleId;
        final String appStoreId;
        final String minimumVersion;

        private IosParameters(String bundleId, String appStoreId, String minimumVersion) {
            this.bundleId = bundleId;
            this.appStoreId = appStoreId;
            this.minimumVersion = minimumVersion;
        }

        public static class Builder {
            private final String bundleId;
            private String appStoreId;
            private String minimumVersion;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public Builder setAppStoreId(String appStoreId) {
                this.appStoreId = appStoreId;
                return this;
            }

            public Builder setMinimumVersion(String minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public IosParameters build() {
                return new IosParameters(bundleId, appStoreId, minimumVersion);
            }
        }
    }

    // Eight base-62 digits of an FNV-1a hash, so the same long link gives the same code.
    private static String code(String longLink) {
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < longLink.length(); i++) {
            hash ^= longLink.charAt(i);
            hash *= 0x100000001b3L;
        }
        hash &= Long.MAX_VALUE;
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(DIGITS.charAt((int) (hash % 62)));
            hash /= 62;
        }
        return code.toString();
    }
}
