// Stand-in for the Bukkit server API's JavaPlugin, which no registry here serves: only the
// members that the plug-in calls.
package org.bukkit.plugin.java;

public abstract class JavaPlugin {

    public void onEnable() {
    }

}
