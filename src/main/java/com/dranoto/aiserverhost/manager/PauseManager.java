/*
 * Holds a volatile paused flag that the chat listener and the idle timer check before doing work.
 * pause clamps the length to the configured maximum, sets the flag and schedules a one-shot
 * main-thread task that clears it. Calling pause again cancels the pending task, so the newest
 * call sets the end time. resume clears the flag early, and both paths log to whataido.
 */
package com.dranoto.aiserverhost.manager;

import com.dranoto.aiserverhost.AIServerHost;

public class PauseManager {
    private final AIServerHost plugin;
    private volatile boolean paused = false;
    private int maxPauseDuration;
    private int pauseTaskId = -1;

    public PauseManager(AIServerHost plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        this.maxPauseDuration = plugin.getConfig().getInt("ai.max-pause-duration", 30);
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * With the default maximum of 30, a request for 45 minutes becomes 30. A request of 0 or less
     * returns without changing an existing pause, and a configured maximum of 0 disables pausing
     * altogether.
     */
    public void pause(int minutes) {
        if (minutes > maxPauseDuration) {
            minutes = maxPauseDuration;
        }
        if (minutes <= 0) return;

        paused = true;
        plugin.getLogManager().logWhataido("PAUSE",
            "AI paused chat monitoring for " + minutes + " minutes to save tokens.");

        if (pauseTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(pauseTaskId);
        }

        // Minutes are converted to ticks at 20 per second: 10 minutes becomes 12000 ticks.
        pauseTaskId = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            paused = false;
            pauseTaskId = -1;
            plugin.getLogManager().logWhataido("RESUME",
                "AI resumed chat monitoring after pause.");
        }, minutes * 60L * 20L).getTaskId();
    }

    /**
     * Does nothing when not paused, so a stray resume writes no log entry.
     */
    public void resume() {
        if (paused) {
            paused = false;
            if (pauseTaskId != -1) {
                plugin.getServer().getScheduler().cancelTask(pauseTaskId);
                pauseTaskId = -1;
            }
            plugin.getLogManager().logWhataido("RESUME",
                "AI resumed chat monitoring (manual).");
        }
    }

    public int getMaxPauseDuration() {
        return maxPauseDuration;
    }
}
