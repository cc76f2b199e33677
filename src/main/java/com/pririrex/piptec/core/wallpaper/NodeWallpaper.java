package com.pririrex.piptec.core.wallpaper;

/**
 * One wallpaper of the remote manifest.
 */
public class NodeWallpaper
{
    /**
     * name and url are always set by ManifestParser; author and thumbUrl may be "".
     */
    public String author;
    public String name;
    public String thumbUrl;
    public String url;
}
