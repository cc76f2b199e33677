package com.pririrex.libs.app_widgets.inventory.providers;

import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;

/**
 * The apps in each inventory widget's slots.
 */
public class InventoryAppWidgetActivitiesProvider extends SimpleProvider {

    @Override
    public String getDatabaseFileName() {
        // Database file for the slot rows, kept apart from other settings.
        return "inventory_app_widget_activities.db";
    }

    @Table("inventory_app_widget_activities")
    public interface InventoryAppWidgetActivities extends BaseTable {
        /**
         * One row per filled slot. Rows are found and deleted by this widget id.
         */
        @Column(type = Column.Type.INTEGER)
        String COLUMN_APP_WIDGET_ID = "app_widget_id";
        /** The slot's index in the widget's theme. */
        @Column(type = Column.Type.INTEGER)
        String COLUMN_ITEM_ORDER = "item_order";
        /** The app's icon, as a URI the content resolver opens. */
        @Column(type = Column.Type.TEXT)
        String COLUMN_ICON_URI = "icon_uri";
        /**
         * Package and class together rebuild the app's ComponentName.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_PACKAGE = "package";
        @Column(type = Column.Type.TEXT)
        String COLUMN_CLASS = "class";
    }
}
