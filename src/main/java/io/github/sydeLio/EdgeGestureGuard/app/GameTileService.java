/*
 * Adds a Quick Settings tile that toggles the armed state through ArmClient with the source
 * "tile". The tile's state, label and description are rebuilt from ArmClient.isArmed whenever the
 * system starts listening and after each click. requestRefresh lets other app code ask the system
 * to bind the tile again.
 */
package io.github.sydeLio.EdgeGestureGuard.app;

import android.content.ComponentName;
import android.content.Context;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;

/** 快速设置磁贴：一点开/关「游戏模式」。 */
public final class GameTileService extends TileService {
    @Override
    public void onStartListening() {
        super.onStartListening();
        updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        try {
            // The click inverts the current state and then redraws at once, instead of waiting for
            // the next listening callback.
            ArmClient.setArmed(this, !ArmClient.isArmed(this), "tile");
            updateTile();
        } catch (Throwable t) {
            Logx.w("tile click failed", t);
        }
    }

    /** 主应用侧状态变化后，请求刷新磁贴。 */
    public static void requestRefresh(Context context) {
        try {
            // This asks the system to schedule onStartListening for this tile. Any failure is
            // ignored, because a stale tile is only cosmetic.
            requestListeningState(context, new ComponentName(context, GameTileService.class));
        } catch (Throwable ignored) {
        }
    }

    private void updateTile() {
        try {
            Tile tile = getQsTile();
            // No tile object is available while the tile is not bound, so nothing is drawn.
            if (tile == null) return;
            boolean armed = ArmClient.isArmed(this);
            tile.setState(armed ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.setLabel(armed ? "游戏模式 已开" : "游戏模式");
            tile.setContentDescription(armed ? "游戏模式已开启：屏蔽顶部下拉与底部上滑，锁屏解锁自动退出" : "游戏模式已关闭");
            // The setters above take effect only once updateTile() pushes them to the system.
            tile.updateTile();
        } catch (Throwable t) {
            Logx.w("updateTile failed", t);
        }
    }
}
