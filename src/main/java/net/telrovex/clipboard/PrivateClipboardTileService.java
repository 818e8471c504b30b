/*
 * Quick Settings tile that opens the clipboard history screen on every tap, with no license check,
 * after asking the system to close its dialogs and initializing AutoStarter. The tile is shown
 * inactive whenever it starts listening.
 */
package net.telrovex.clipboard;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.util.Logger;

import net.telrovex.activity.MyClipboardHistoryActivity;
import net.telrovex.autostart.AutoStarter;

public final class PrivateClipboardTileService extends TileService {

    final private String logTag = PrivateClipboardTileService.class.getName();

    @Override
    public void onClick() {
        try {
            // A failed broadcast is only logged and does not stop the launch below.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Throwable e) {
            Logger.error(logTag, "onClick", e);
        }
        AutoStarter.getInstance().initialize(getApplicationContext());
        try {
            Intent intent = new Intent(getApplicationContext(), MyClipboardHistoryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        } catch (Throwable e) {
            Logger.error(logTag, "onClick", e);
        }
    }

    @Override
    public void onStartListening() {
        // getQsTile can return null, so the state is set only when a tile is bound.
        final Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(Tile.STATE_INACTIVE);
            tile.updateTile();
        }
        super.onStartListening();
    }

}
