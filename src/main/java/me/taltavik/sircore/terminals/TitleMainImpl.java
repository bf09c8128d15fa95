package me.taltavik.sircore.terminals;

import org.bukkit.entity.Player;

/**
 * Sends the title through Bukkit's own Player.sendTitle.
 */
public class TitleMainImpl implements TitleMain {

    @Override
    public void send(Player player, String title, String subtitle,
                     int fadeIn, int stay, int fadeOut) {
        // Passes every argument on unchanged; Bukkit reads the three times in ticks.
        player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }

}
