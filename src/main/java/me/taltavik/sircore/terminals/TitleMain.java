/*
 * Declares one operation for showing a player a title and subtitle with fade-in, stay and fade-out
 * timings.
 */
package me.taltavik.sircore.terminals;

import org.bukkit.entity.Player;

public interface TitleMain {

    void send(Player player, String title, String subtitle,
              int fadeIn, int stay, int fadeOut);

}
