// Stand-in for the CoreProtect plug-in: its main class hands out the API object that CoreProtectBridge asks for.
package stub.coreprotect;

import net.coreprotect.CoreProtectAPI;

import org.bukkit.plugin.java.JavaPlugin;

public class CoreProtect extends JavaPlugin {
    private final CoreProtectAPI api = new CoreProtectAPI();

    public CoreProtectAPI getAPI() {
        return api;
    }
}
