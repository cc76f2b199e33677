package com.pririrex.piptec.providers;

import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;

/**
 * The icons of every icon pack, filled by IconPacksService from the app's resources.
 */
public class IconPacksProvider extends SimpleProvider
{
    @Override
    public String getDatabaseFileName()
    {
        // Renaming this file starts with a new, empty database.
        return "icon_packs.db";
    }

    /**
     * Rows come sorted by name unless a query gives its own order.
     */
    @Table(value = "icon_packs", defaultSortOrder = "name")
    public interface IconPacks extends BaseTable
    {
        /**
         * The pack's index in R.array.icon_packs; -1 for icons of R.array.icon_pack in no pack.
         */
        @Column(type = Column.Type.INTEGER)
        String COLUMN_GROUP_ID = "group_id";
        @Column(type = Column.Type.TEXT)
        String COLUMN_NAME     = "name";
        @Column(type = Column.Type.INTEGER)
        String COLUMN_RES_ID   = "res_id";
    }
}
