// Stand-in for the Bukkit server API's Player, which no registry here serves: only the members
// that the plug-in calls.
package org.bukkit.entity;

public interface Player {

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

}
