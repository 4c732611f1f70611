// Stand-in for Firebase Dynamic Links: builds short links locally, with no network, and resolves
// the ones it built to their deep links.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    // short link -> deep link, for every short link built in this process
    final Map<String, Uri> deepLinks = new HashMap<String, Uri>();

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    // A short link built here gives its deep link, any other link is taken as the deep link
    // itself, and an intent with no link gives null data.
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri link = intent.getData();
        if (link == null) {
            return Tasks.forResult(null);
        }
        // The real SDK resolves links through its servers and gives null data for a link that is
        // not a dynamic link.
        Uri deepLink = deepLinks.get(link.toString());
        return Tasks.forResult(new PendingDynamicLinkData(deepLink != null ? deepLink : link));
    }
}
