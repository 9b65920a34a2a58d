/*
 * Lists themes; picking one shows a downloading progress message and asks Main for the theme by
 * name. onShow remembers the current screen, and the Back command restores it.
 */
package unnamed;

import shm.mobile.shmessenger.Main;

public final class SettingsScreen extends ScrollableItemList implements IntListener, CommandHandler{
    private final TreeItem backCmd = new TreeItem(this, Labels.getLabel("shGUICmdBack"));
    private static final String downloadingMsg = Labels.getLabel("themesDownloading");
    private Component previous;

    public SettingsScreen(ScreenManager screen) {
        super(screen);
        setCaption(Labels.getLabel("settingsTitle"));
        setSelectionListener(this);
        setDefaultCommand(backCmd);
        setCommandListener(this);
    }

    public final void onCommand(TreeItem command) {
        if (command.equals(backCmd)) {
            Component.ui.setScreen(previous);
        }
    }

    /**
     * Must be used to open this screen, since it records the screen Back returns to.
     */
    public final void onShow() {
        previous = Component.ui.getScreen();
        Component.ui.setScreen(this);
    }

    /**
     * The index argument is not used; the theme name comes from the selected NamedItem.
     */
    public final void onSelected(int index) {
        NamedItem item = (NamedItem) this.getSelectedItem();

        ScreenManager.showProgress(downloadingMsg);
        Main.requestTheme(item.getName());
    }
}
