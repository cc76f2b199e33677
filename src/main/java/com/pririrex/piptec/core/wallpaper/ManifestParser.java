/*
 * Turns the wallpapers manifest JSON into a list of categories, each with its wallpapers in
 * manifest order. A missing categories or wallpapers array, or a wallpaper without name or url,
 * throws JSONException and aborts the whole parse, so no partial list is returned.
 */
package com.pririrex.piptec.core.wallpaper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Parses the wallpapers manifest:
 * <pre>
 * {"categories": [{"name": "...", "wallpapers": [
 *     {"name": "...", "author": "...", "thumbUrl": "...", "url": "..."}]}]}
 * </pre>
 */
public class ManifestParser
{
    public ArrayList<NodeCategory> getResults(final JSONObject json) throws JSONException
    {
        final ArrayList<NodeCategory> categories = new ArrayList<>();
        final JSONArray jsonCategories = json.getJSONArray("categories");
        for (int i = 0; i < jsonCategories.length(); i++)
        {
            final JSONObject jsonCategory = jsonCategories.getJSONObject(i);
            final NodeCategory category = new NodeCategory();
            // optString gives an empty string when the key is absent. The author and thumbUrl
            // fields below behave the same way.
            category.name = jsonCategory.optString("name");
            category.wallpaperList = new ArrayList<>();

            // An empty wallpapers array still yields a category, with an empty list.
            final JSONArray jsonWallpapers = jsonCategory.getJSONArray("wallpapers");
            for (int j = 0; j < jsonWallpapers.length(); j++)
            {
                final JSONObject jsonWallpaper = jsonWallpapers.getJSONObject(j);
                final NodeWallpaper wallpaper = new NodeWallpaper();
                wallpaper.name = jsonWallpaper.getString("name");
                wallpaper.author = jsonWallpaper.optString("author");
                wallpaper.thumbUrl = jsonWallpaper.optString("thumbUrl");
                wallpaper.url = jsonWallpaper.getString("url");
                category.wallpaperList.add(wallpaper);
            }
            categories.add(category);
        }
        return categories;
    }
}
