package me.taltavik.sircore;

import me.taltavik.sircore.terminals.TitleMain;
import me.taltavik.sircore.terminals.TitleMainImpl;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class, named in plugin.yml.
 */
public class SirCore extends JavaPlugin {

    private TitleMain titleMain;

    /**
     * onEnable runs before any caller can use getTitleMain, and it is the only place titleMain
     * gets set.
     */
    @Override
    public void onEnable() {
        titleMain = new TitleMainImpl();
    }

    /**
     * Hands the title sender to other plug-ins.
     */
    public TitleMain getTitleMain() {
        // Gives null if onEnable has not run yet.
        return titleMain;
    }

}
