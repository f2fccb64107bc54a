package com.pelnenix.bearing.client.util.resource.loadable;

import android.net.Uri;

/**
 * A file loaded from a url: assetPath is where it is kept under the event's asset folder (the
 * url's host and path), assetName its file name.
 */
public class ListLoadable {
    public final String assetPath;
    public final String assetName;

    public ListLoadable(String url) {
        Uri uri = Uri.parse(url);
        // For example, a url with host h and path /a/b.pdf gives the path h/a/b.pdf and the name
        // b.pdf. A url without a host gives an empty path.
        assetPath = uri.getHost() == null ? "" : uri.getHost() + uri.getPath();
        assetName = uri.getLastPathSegment();
    }
}
