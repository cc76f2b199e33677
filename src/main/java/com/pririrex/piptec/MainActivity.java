/*
 * Sets up the launcher screen as a pager of icon-pack pages, and starts refreshing the icon packs
 * and the remote wallpapers each time the activity is created. Its menu either adds the wallpapers
 * fragment over the pager or opens the change log screen.
 */
package com.pririrex.piptec;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.pririrex.piptec.fragment.WallpaperFrag;
import com.pririrex.piptec.fragment.adapters.IconsFragmentAdapter;
import com.pririrex.piptec.services.IconPacksService;
import com.pririrex.piptec.services.RemoteWallpapersUpdaterService;

/**
 * The launcher: the icon packs' pages, and from its menu the wallpapers and the change log.
 */
public class MainActivity extends BaseAdsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((ViewPager) findViewById(R.id.view_pager))
                .setAdapter(new IconsFragmentAdapter(this, getSupportFragmentManager()));

        // Both starts run on every onCreate, rotations included. This activity keeps no check of
        // its own against repeated updates.
        IconPacksService.IntentBuilder.newIconPacksUpdater(this).start();
        RemoteWallpapersUpdaterService.startToUpdateWallpapers(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_wallpapers:
                // The tag check stops a second wallpapers fragment from being stacked when the
                // item is chosen while one is showing. Putting it on the back stack lets Back
                // remove it and return to the pager.
                if (getSupportFragmentManager().findFragmentByTag(WallpaperFrag.FRAG_TAG) == null)
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, new WallpaperFrag(), WallpaperFrag.FRAG_TAG)
                            .addToBackStack(WallpaperFrag.FRAG_TAG)
                            .commit();
                return true;
            case R.id.menu_item_change_log:
                startActivity(new Intent(this, ChangeLogActivity.class));
                return true;
        }
        // Items not handled here fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
