// Stand-in for CoreProtect's API class: CoreProtectBridge only looks the class up and asks for an instance.
package net.coreprotect;

public class CoreProtectAPI {
}
