/*
 * Stand-in for the board framework's user handle helper, handing on to the platform.
 */
package com.norletor.commonframework;

import android.content.ContentProvider;
import android.net.Uri;

public final class SMARTUserHandle {

    private SMARTUserHandle() {
    }

    public static Uri appendUriUserId(Uri uri, int userId) {
        return ContentProvider.maybeAddUserId(uri, userId);
    }
}
