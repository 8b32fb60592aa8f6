/*
 * Bukkit plugin entry point that builds the shared service objects when the plugin is enabled,
 * exposes them through getters and a static instance, and handles the admin command. onEnable
 * constructs each component with a reference back to this plugin, then registers the chat
 * listener, then creates the idle chat manager. onDisable shuts down the idle chat manager and the
 * chat client. The reload subcommand rereads the config and then asks four of the components to
 * reload from it.
 */
package com.dranoto.aiserverhost;

import com.dranoto.aiserverhost.action.ActionExecutor;
import com.dranoto.aiserverhost.api.DeepSeekClient;
import com.dranoto.aiserverhost.listener.ChatListener;
import com.dranoto.aiserverhost.manager.ContextManager;
import com.dranoto.aiserverhost.manager.IdleChatManager;
import com.dranoto.aiserverhost.manager.LogManager;
import com.dranoto.aiserverhost.manager.PauseManager;
import com.dranoto.aiserverhost.util.AdvancedBanBridge;
import com.dranoto.aiserverhost.util.CoreProtectBridge;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public class AIServerHost extends JavaPlugin {
    
    /**
     * Assigned at the start of onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static AIServerHost instance;
    
    private DeepSeekClient deepSeekClient;
    private ContextManager contextManager;
    private LogManager logManager;
    private PauseManager pauseManager;
    private ActionExecutor actionExecutor;
    private CoreProtectBridge coreProtectBridge;
    private AdvancedBanBridge advancedBanBridge;
    private IdleChatManager idleChatManager;
    
    @Override
    public void onEnable() {
        instance = this;
        
        saveDefaultConfig();
        
        // Each constructor receives this plugin and can reach the other components through the
        // getters, but fields assigned further down this method are still null while the earlier
        // constructors run.
        this.contextManager = new ContextManager(this);
        this.logManager = new LogManager(this);
        this.pauseManager = new PauseManager(this);
        this.coreProtectBridge = new CoreProtectBridge(this);
        this.advancedBanBridge = new AdvancedBanBridge(this);
        this.deepSeekClient = new DeepSeekClient(this);
        this.actionExecutor = new ActionExecutor(this);
        
        // The listener is registered only after every component above it has been assigned; the
        // idle chat manager is created after it.
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        
        this.idleChatManager = new IdleChatManager(this);
        
        getLogger().info("AIServerHost has been enabled!");
        getLogger().info("Author: Jordan Vale");
    }
    
    @Override
    public void onDisable() {
        // The null guards cover a disable that happens after onEnable stopped before these fields
        // were set.
        if (idleChatManager != null) {
            idleChatManager.shutdown();
        }
        
        if (deepSeekClient != null) {
            deepSeekClient.shutdown();
        }
        
        getLogger().info("AIServerHost has been disabled!");
    }
    
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (command.getName().equalsIgnoreCase("aiserverhost")) {
            // The permission check comes before any argument handling, so a sender without it sees
            // neither the reload nor the usage text.
            if (!sender.hasPermission("aiserverhost.admin")) {
                sender.sendMessage("§cYou don't have permission to use this command.");
                return true;
            }
            
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                // The config is reloaded first so the component reloads that follow read the new
                // values; the log manager, action executor and both bridges are not reloaded.
                reloadConfig();
                deepSeekClient.reload();
                contextManager.reload();
                pauseManager.reload();
                idleChatManager.reload();
                sender.sendMessage("§aAIServerHost configuration reloaded.");
                return true;
            }
            
            // Any first argument other than reload, or no argument at all, falls through to this
            // version and usage output.
            sender.sendMessage("§eAIServerHost v" + getDescription().getVersion());
            sender.sendMessage("§e/aiserverhost reload - Reload configuration");
            return true;
        }
        // Returning false for other command names tells Bukkit this handler did not process them.
        return false;
    }
    
    public static AIServerHost getInstance() {
        return instance;
    }
    
    public DeepSeekClient getDeepSeekClient() {
        return deepSeekClient;
    }
    
    public ContextManager getContextManager() {
        return contextManager;
    }
    
    public LogManager getLogManager() {
        return logManager;
    }
    
    public PauseManager getPauseManager() {
        return pauseManager;
    }
    
    public ActionExecutor getActionExecutor() {
        return actionExecutor;
    }
    
    public CoreProtectBridge getCoreProtectBridge() {
        return coreProtectBridge;
    }
    
    public AdvancedBanBridge getAdvancedBanBridge() {
        return advancedBanBridge;
    }
    
    public IdleChatManager getIdleChatManager() {
        return idleChatManager;
    }
}
