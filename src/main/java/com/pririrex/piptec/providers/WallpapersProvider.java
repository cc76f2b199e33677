/*
 * Declares a SimpleProvider stored in the "wallpapers.db" file, with a "wallpapers" table that
 * keeps four text columns per wallpaper (author, name, thumbnail URL and full image URL) alongside
 * whatever BaseTimingTable contributes.
 */
package com.pririrex.piptec.providers;

import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;

public class WallpapersProvider extends SimpleProvider
{
    @Override
    public String getDatabaseFileName()
    {
        return "wallpapers.db";
    }

    @Table("wallpapers")
    public interface Wallpapers extends BaseTimingTable
    {
        @Column(type = Column.Type.TEXT)
        String COLUMN_AUTHOR        = "author";
        @Column(type = Column.Type.TEXT)
        String COLUMN_NAME          = "name";
        @Column(type = Column.Type.TEXT)
        String COLUMN_THUMBNAIL_URL = "thumbnail_url";
        @Column(type = Column.Type.TEXT)
        String COLUMN_URL           = "url";
    }
}
