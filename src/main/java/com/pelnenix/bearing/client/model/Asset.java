package com.pelnenix.bearing.client.model;

/**
 * A file of the event: its url, its path under the event's asset folder and its name.
 */
public class Asset {
    public final String assetUrl;
    /**
     * This path is relative to the event's asset folder; FileManager.getEventAssetAbsolutePath
     * gives that folder.
     */
    public final String assetPath;
    public final String name;

    public Asset(String assetUrl, String assetPath, String name) {
        this.assetUrl = assetUrl;
        this.assetPath = assetPath;
        this.name = name;
    }
}
