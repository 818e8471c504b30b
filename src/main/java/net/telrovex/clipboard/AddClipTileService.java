/*
 * Quick Settings tile that opens the add-clip screen when tapped, but only if the app is licensed;
 * before that it asks the system to close its dialogs and initializes AutoStarter. The tile is set
 * inactive whenever it starts listening.
 */
package net.telrovex.clipboard;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.util.Logger;

import net.telrovex.activity.AddClipActivity;
import net.telrovex.activity.LicenseManager;
import net.telrovex.autostart.AutoStarter;

public final class AddClipTileService extends TileService {

    final private String logTag = AddClipTileService.class.getName();

    @Override
    public void onClick() {
        try {
            // Closing system dialogs collapses the notification shade so the new screen can be
            // seen; a failure here is logged and the launch still goes ahead.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Throwable e) {
            Logger.error(logTag, "onClick", e);
        }
        AutoStarter.getInstance().initialize(getApplicationContext());
        try {
            if (LicenseManager.isLicensed(getApplicationContext())) {
                Intent intent = new Intent(getApplicationContext(), AddClipActivity.class);
                // NEW_TASK is needed because the activity is started from a service context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        } catch (Throwable e) {
            Logger.error(logTag, "onClick", e);
        }
    }

    @Override
    public void onStartListening() {
        final Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(Tile.STATE_INACTIVE);
            tile.updateTile();
        }
        super.onStartListening();
    }
}
