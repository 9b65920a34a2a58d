/*
 * Shows one row per file transfer and lets the user stop each transfer, then clear it from the
 * list. addTransfer builds a row whose default command starts as Stop and makes the roster screen
 * show its transfers entry. endTransfer relabels that command to Remove, and onCommand reads the
 * label to tell the two cases apart. The tab closes once the last row is gone.
 */
package unnamed;

import shm.mobile.shmessenger.Main;

/**
 * Lists file transfers, each with a Stop command that turns into Remove once the transfer has
 * ended.
 */
public final class FileTransfersScreen extends ScrollPanel implements CommandHandler {
	private final TreeItem hideCommand;
	private static final String removeCmdLabel = Labels.getLabel("srvCmdRemove");
	private static final String stopCmdLabel = Labels.getLabel("fileTransfersCmdStop");
	private static final String sizeLabel = Labels.getLabel("fileTransfersSize");

	public FileTransfersScreen(Container parent) {
		super(parent, new FormLayout());
		hideCommand = new TreeItem(this, Labels.getLabel("imCmdAvatarHide"));

		setCaption(Labels.getLabel("fileTransfersTitle"));
		addCommand(hideCommand);
		this.setCommandListener(this);
	}

	public final FileTransferItem addTransfer(String handle, int size) {
		FileTransferItem item;
		TreeItem stopCommand;

		// The caption is the handle followed by the size label with the byte count filled in.
		item = new FileTransferItem(this, handle+" "+Labels.formatLabel(sizeLabel, new String[] { ""+size }));
		item.setTotalBytes(size);
		stopCommand=new TreeItem(item, stopCmdLabel);
		addItem(item);
		item.setDefaultCommand(stopCommand);
		item.setCommandListener(this);
		Main.ui.rosterScreen.setTransfersVisible(true);

		return item;
	}

	public final void endTransfer(FileTransferItem item) {
		// Only the label changes here, and onCommand chooses between stopping and removing by
		// comparing it.
		item.getDefaultCommand().label=removeCmdLabel;
		
		repaint();
	}

	public final void onCommand(TreeItem item) {
		FileTransferItem transfer;

		if (item==hideCommand) {
			ChatController.instance.screens.removeTab(this);
		} else {
			// Every command other than hide is expected to be owned by a transfer row.
			transfer=(FileTransferItem) item.getOwner();

			boolean quit = true;
			if (item.label.equals(stopCmdLabel)) {
				//Stop transfer
				if (ScreenManager.askYesNo(Labels.getLabel("fileTransfersStopConfirmation")) == 0) {
					try {
						Main.session.closeTransfer(transfer);
					} catch (Exception e) {
						e.printStackTrace();
					}

					removeItem(transfer);
				} else {
					quit = false;
				}

			} else {
				//Remove transfer from list
				removeItem(transfer);
			}

			// A declined stop leaves quit false, so the tab only closes after a removal empties
			// the list.
			if (quit && items.size()==0) {
				Main.ui.rosterScreen.setTransfersVisible(false);
				ChatController.instance.screens.removeTab(this);
			}
		}
	}
}
