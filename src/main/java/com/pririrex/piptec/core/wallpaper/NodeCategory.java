package com.pririrex.piptec.core.wallpaper;

import java.util.ArrayList;

/**
 * A category of the remote manifest and its wallpapers.
 */
public class NodeCategory
{
    /**
     * Never null once ManifestParser has filled the category; it may be empty.
     */
    public String name;
    public ArrayList<NodeWallpaper> wallpaperList;
}
