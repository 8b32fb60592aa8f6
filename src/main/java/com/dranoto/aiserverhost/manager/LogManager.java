/*
 * Keeps two YAML files in the plugin data folder: whataido.yml records AI actions, and log.yml
 * records punishments flagged for admin review. Both files are created if missing and loaded into
 * memory once, at construction. Each log call sets values in the in-memory config and then saves
 * the whole file. Old whataido records are pruned by age only during construction, and log.yml
 * entries are never pruned here.
 */
package com.dranoto.aiserverhost.manager;

import com.dranoto.aiserverhost.AIServerHost;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.bukkit.configuration.file.YamlConfiguration;

public class LogManager {
    private final AIServerHost plugin;
    private File whataidoFile;
    private File logFile;
    private YamlConfiguration whataidoConfig;
    private YamlConfiguration logConfig;
    private int retentionDays;

    public LogManager(AIServerHost plugin) {
        this.plugin = plugin;
        init();
    }

    /**
     * If a file cannot be created, a warning is logged and loading still goes ahead.
     */
    private void init() {
        this.retentionDays = plugin.getConfig().getInt("logging.whataido-retention-days", 30);
        this.whataidoFile = new File(plugin.getDataFolder(), "whataido.yml");
        if (!whataidoFile.exists()) {
            try {
                whataidoFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to create whataido.yml: " + e.getMessage());
            }
        }
        this.whataidoConfig = YamlConfiguration.loadConfiguration(whataidoFile);

        this.logFile = new File(plugin.getDataFolder(), "log.yml");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to create log.yml: " + e.getMessage());
            }
        }
        this.logConfig = YamlConfiguration.loadConfiguration(logFile);

        cleanOldRecords();
    }

    public void logWhataido(String action, String detail) {
        String timestamp = LocalDateTime.now().format(
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        );

        // The current time in milliseconds becomes the record key. If two records land in the same
        // millisecond, the loop tries N+1, N+2 and so on until a key is free, which keeps keys
        // unique and roughly in time order.
        long id = System.currentTimeMillis();
        while (whataidoConfig.contains("records." + id)) id++;
        String key = "records." + id;
        whataidoConfig.set(key + ".timestamp", timestamp);
        whataidoConfig.set(key + ".action", action);
        whataidoConfig.set(key + ".detail", detail);

        // The whole file is rewritten on each call, so the cost grows with the number of records
        // kept.
        saveWhataido();
    }

    public void logSeverePunishment(String target, int durationMinutes, String reason) {
        String timestamp = LocalDateTime.now().format(
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        );

        long id = System.currentTimeMillis();
        while (logConfig.contains("punishments." + id)) id++;
        String key = "punishments." + id;
        logConfig.set(key + ".timestamp", timestamp);
        logConfig.set(key + ".player", target);
        logConfig.set(key + ".duration-minutes", durationMinutes);
        logConfig.set(key + ".reason", reason);
        // The threshold in this text is read from config at logging time (default 10) and is
        // separate from the duration passed in.
        logConfig.set(key + ".detail", "AI recommended punishment exceeding " +
            plugin.getConfig().getInt("punishment.log-threshold", 10) +
            " minutes. Logged for admin review.");

        saveLog();
    }

    /**
     * Timestamps in "yyyy-MM-dd HH:mm:ss" form sort as plain strings in date order. A record from
     * the cutoff day starts with the cutoff string and is longer, so it compares greater and is
     * kept, while earlier days compare smaller and are removed. A record with no timestamp reads
     * as "", which is smaller than the cutoff, so it is removed too.
     */
    private void cleanOldRecords() {
        LocalDate cutoff = LocalDate.now().minus(retentionDays, ChronoUnit.DAYS);
        String cutoffStr = cutoff.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

        if (whataidoConfig.contains("records")) {
            boolean changed = false;
            for (String key : whataidoConfig.getConfigurationSection("records").getKeys(false)) {
                String timestamp = whataidoConfig.getString("records." + key + ".timestamp", "");
                if (timestamp.compareTo(cutoffStr) < 0) {
                    whataidoConfig.set("records." + key, null);
                    changed = true;
                }
            }
            // The file is saved only when something was removed.
            if (changed) {
                saveWhataido();
            }
        }
    }

    private void saveWhataido() {
        try {
            whataidoConfig.save(whataidoFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save whataido.yml: " + e.getMessage());
        }
    }

    private void saveLog() {
        try {
            logConfig.save(logFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save log.yml: " + e.getMessage());
        }
    }
}
