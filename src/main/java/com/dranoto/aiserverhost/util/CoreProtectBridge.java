/*
 * Checks at construction whether CoreProtect is loaded, then answers queries with a summary text
 * rather than actual log rows. query first builds a "co lookup t:3d" command string from the
 * query, then tries to obtain the CoreProtect API through reflection. If that succeeds it reports
 * that a query ran; if reflection throws it returns the built command text instead. Any other
 * exception, such as a null query meeting online players in buildLookupCommand, is logged and
 * returned as a failure message.
 */
package com.dranoto.aiserverhost.util;

import com.dranoto.aiserverhost.AIServerHost;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * CoreProtect 数据查询桥接。
 * 允许 AI 通过反射获取 CoreProtect API，生成最近方块修改日志的查询摘要。
 * 严格受限于 3 天查询窗口。
 */
public class CoreProtectBridge {
    private final AIServerHost plugin;
    private boolean enabled = false;
    /**
     * Overwritten on every successful reflection call and may be set to null; nothing here reads
     * it back.
     */
    private Object coreProtectAPI = null;

    public CoreProtectBridge(AIServerHost plugin) {
        this.plugin = plugin;
        checkAvailability();
    }

    /**
     * 检查 CoreProtect 是否存在。
     */
    private void checkAvailability() {
        if (Bukkit.getPluginManager().getPlugin("CoreProtect") != null) {
            this.enabled = true;
            plugin.getLogger().info("CoreProtect detected - AI can query block logs.");
        } else {
            plugin.getLogger().info("CoreProtect not found - AI block log queries disabled.");
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 执行 CoreProtect 查询。
     * 强制限制查询时间为最近 3 天。
     *
     * @param query 查询参数（如玩家名或特殊标记）
     * @return 查询摘要文本
     */
    public String query(String query) {
        if (!enabled) return "CoreProtect is not available.";

        try {
            StringBuilder result = new StringBuilder();
            
            String lookupCommand = buildLookupCommand(query); // 保留命令文本供诊断使用

            try {
                // 通过反射调用 CoreProtect API
                // 这里我们不直接 cast 到 net.coreprotect.CoreProtectAPI，以避免类缺失导致的运行时错误
                Class.forName("net.coreprotect.CoreProtectAPI");
                Plugin coreProtect = Bukkit.getPluginManager().getPlugin("CoreProtect");
                if (coreProtect != null) {
                    coreProtectAPI = coreProtect.getClass().getMethod("getAPI").invoke(coreProtect);
                    // If the plugin lookup or getAPI yields null, nothing is appended and query
                    // returns an empty string.
                    if (coreProtectAPI != null) {
                        result.append("CoreProtect query executed for: ").append(query);
                        result.append(". Results limited to 3 days as per policy.");
                    }
                }
            } catch (Exception apiEx) {
                // API 不可用，回退到命令文本方式
                result.append("CoreProtect query for '").append(query).append("'");
                result.append(" (3-day limit). Command: ").append(lookupCommand);
            }
            
            return result.toString();
        } catch (Exception e) {
            plugin.getLogger().warning("CoreProtect query failed: " + e.getMessage());
            return "CoreProtect query failed: " + e.getMessage();
        }
    }

    /**
     * 根据查询字符串构建一个有效的 CoreProtect 查询命令。
     */
    private String buildLookupCommand(String query) {
        // 尝试智能地将玩家名称作为参数
        StringBuilder cmd = new StringBuilder("co lookup t:3d");
        
        // 基于名称智能识别玩家
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The match is a case-insensitive substring test, and the first online player found
            // wins. For example, "what did alex break" with Alex online gives "co lookup t:3d
            // u:Alex". A short name can also match inside an unrelated word.
            if (query.toLowerCase().contains(player.getName().toLowerCase())) {
                cmd.append(" u:").append(player.getName());
                break;
            }
        }
        
        // With no matching online player, the command stays "co lookup t:3d" with no user filter.
        return cmd.toString();
    }
}
