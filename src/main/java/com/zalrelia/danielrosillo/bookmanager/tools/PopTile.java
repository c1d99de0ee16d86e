/*
 * Quick Settings tile that opens the Start activity and collapses the panel when tapped, and marks
 * itself active once added.
 */
package com.zalrelia.danielrosillo.bookmanager.tools;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.zalrelia.danielrosillo.bookmanager.views.Start;

public class PopTile extends TileService {


    private Tile tile;


    @Override
    public void onClick() {
        Intent intent = new Intent(getApplicationContext(), Start.class);
        // Needed because the activity is started from a service context, which has no existing
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityAndCollapse(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        tile = this.getQsTile();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        tile = this.getQsTile();
        // getQsTile can return null, so the tile is updated only when it is present.
        if (tile != null) {
            tile.setState(Tile.STATE_ACTIVE);
            tile.updateTile();
        }
    }
}
