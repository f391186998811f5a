/*
 * Plays one media resource at a time through a single MMAPI Player. The player is reused while the
 * same path is requested and closed when the path changes or stop is called. volumeStep, 0 to 5,
 * becomes a level of volumeStep × 20, applied through a cached VolumeControl that is cleared
 * whenever the player closes. Player releases are counted so that System.gc runs only on every
 * twelfth one.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    /**
     * Path of the resource held by player. An empty string means none is loaded, so the next play
     * builds a new player.
     */
    private String currentPath = "";
    private Player player;
    private VolumeControl volumeControl;
    /**
     * Public and not range-checked here; adjustVolume and setMuted keep it within 0 to 5.
     */
    public byte volumeStep = 3;
    private byte idleCount;

    /**
     * Every path returns false, so the result never tells whether sound started. A loopCount of -1
     * loops forever.
     */
    public final boolean play(String filePath, String fileType, int loopCount, boolean restartIfPlaying) {
        // 檢查音量是否為 0
        if (this.volumeStep == 0) {
            return false;
        }
        
        // 如果播放器已存在
        if (this.player != null) {
            // 檢查當前是否正在播放 (狀態為 400)
            if (this.player.getState() == 400) {
                // 如果不需要重新開始，直接返回
                if (!restartIfPlaying) {
                    return false;
                }
                
                // 停止播放並清理資源
                try {
                    // For the same path while playing, the player is only stopped, so the later
                    // rewind and start replay it from the beginning without reloading.
                    if (this.currentPath.equals(filePath)) {
                        this.player.stop();
                    } else {
                        // 路徑不同，完全關閉並重新建立
                        this.player.stop();
                        this.volumeControl = null;
                        this.player.close();
                        this.player = null;
                        this.currentPath = "";
                        maybeCollectGarbage();
                    }
                } catch (Exception e) {
                }
            } else {
                // 狀態不是 400，但路徑不同，重新建立播放器
                if (!this.currentPath.equals(filePath)) {
                    this.volumeControl = null;
                    this.player.close();
                    this.player = null;
                    maybeCollectGarbage();
                }
            }
        }
        
        // 如果路徑改變，建立新的播放器
        if (!this.currentPath.equals(filePath)) {
            // Reached whenever the path differs, with the player already closed or null. Realizing
            // and prefetching here leaves start little work.
            this.currentPath = filePath;
            
            try {
                // 建立新播放器
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream(filePath), fileType);
                this.player.realize();     // 實現資源準備
                this.player.prefetch();    // 預取資料
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("Loading Media files failed !");
                // Clearing both fields makes the next call for this path try to load it again, and
                // the later null checks skip playback.
                this.player = null;
                this.currentPath = "";
            } catch (MediaException e) {
                e.printStackTrace();
                System.out.println("Loading Media files failed !");
                this.player = null;
                this.currentPath = "";
            }
        } else {
            // 路徑相同且需要重新開始，將播放時間歸零
            if (restartIfPlaying) {
                try {
                    this.player.setMediaTime(0L);
                } catch (Exception e) {
                }
            }
        }
        
        // 應用音量設定
        this.applyVolume(this.volumeStep * 20);
        
        // 設定循環次數
        if (this.player != null && this.player.getState() != 400) {
            // setLoopCount is not allowed on a started player, hence the state check. A player
            // still playing keeps its old loop count.
            if (loopCount != -1) {
                this.player.setLoopCount(loopCount);
            } else {
                this.player.setLoopCount(-1);  // 無限循環
            }
        }
        
        // 開始播放
        this.startPlayer();
        return false;
    }

    public final void stop() {
        if (this.player != null) {
            // 正在播放時先停止 (狀態為 400)
            if (this.player.getState() == 400) {
                try {
                    this.player.stop();
                } catch (Exception e) {
                }
            }
            
            // 關閉和清理資源
            this.volumeControl = null;
            this.player.close();
            this.player = null;
            maybeCollectGarbage();
        }
        this.currentPath = "";
    }

    // 每釋放數次播放器後進行垃圾回收
    private void maybeCollectGarbage() {
        // idleCount starts at 0 and rises by one per release. The 12th release sees 11 > 10, runs
        // the collector and restarts the count.
        if (this.idleCount > 10) {
            System.gc();
            this.idleCount = 0;
        } else {
            this.idleCount++;
        }
    }

    // 調整音量
    public final void adjustVolume(int change) {
        // Step 4 with change +3 gives 7, clamped to 5, so the level becomes 100. The level only
        // reaches a player if one exists.
        this.volumeStep += change;
        
        // 限制音量範圍
        if (this.volumeStep > 5) {
            this.volumeStep = 5;
        } else if (this.volumeStep < 0) {
            this.volumeStep = 0;
        }
        
        // 應用新音量
        this.applyVolume(this.volumeStep * 20);
    }

    // 設定靜音狀態
    public final void setMuted(boolean muted) {
        if (muted) {
            this.volumeStep = 0;
        } else {
            // Unmuting always restores step 3, level 60, not the step used before muting.
            this.volumeStep = 3;
        }
        this.applyVolume(this.volumeStep * 20);
    }

    // 開始播放
    private boolean startPlayer() {
        if (this.player != null) {
            try {
                if (this.player.getState() != 400) {  // 如果尚未在播放，則開始播放
                    this.player.start();
                }
            } catch (MediaException e) {
                System.out.println("Playing media files failed !");
            }
        }
        return true;
    }

    // 應用音量設定
    private boolean applyVolume(int volumeLevel) {
        // A missing player or a level outside 0 to 100 changes nothing and returns false.
        if (this.player != null && volumeLevel >= 0 && volumeLevel <= 100) {
            // 如果音量控制尚未初始化
            if (this.volumeControl == null) {
                // The control is fetched once per player and cached. Every place that closes the
                // player nulls it, so a new player gets its own control.
                this.volumeControl = (VolumeControl)this.player.
                        getControl("VolumeControl");
                this.volumeControl.setLevel(volumeLevel);
                return true;
            } else {
                // 已有音量控制，直接設定音量
                this.volumeControl.setLevel(volumeLevel);
                return true;
            }
        }
        return false;
    }
}
