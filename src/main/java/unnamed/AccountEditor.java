package unnamed;

import shm.mobile.shmessenger.Main;

/**
 * The account editor: name, password and the invisible sign-in flag of one account. OK stores
 * them, ticks the account's toggle and signs it in when connected; Cancel drops a new account.
 */
final class AccountEditor extends ScrollPanel implements CommandHandler, ServiceConstants {
	private final TreeItem
		okCommand = new TreeItem(this, Labels.getLabel("shGUICmdOK")),
		cancelCommand = new TreeItem(this, Labels.getLabel("shGUICmdCancel"));

	private AccountsScreen owner;
	private TextField nameField;
	private PasswordField passwordField;
	private ToggleItem invisibleItem;
	private Account account;
	private boolean isNew;

	AccountEditor(AccountsScreen owner) {
		super(ui, new FormLayout());
		this.owner = owner;
		nameField = new TextField(this, Labels.getLabel("srvUser"));
		passwordField = new PasswordField(this, Labels.getLabel("srvPass"));
		invisibleItem = new ToggleItem(this, Labels.getLabel("srvInvisible"));
		addItem(nameField);
		addItem(passwordField);
		addItem(invisibleItem);
		addCommand(okCommand);
		// Cancel is the default command and OK is only an added one, so a new account is kept only
		// through OK.
		setDefaultCommand(cancelCommand);
		setCommandListener(this);
	}

	final void editAccount(Account account, boolean isNew) {
		this.account = account;
		this.isNew = isNew;
		// The service is the upper bits of the id: id 35 gives serviceNames[2].
		setCaption(serviceNames[account.id >> 4]);
		nameField.setText(account.name);
		passwordField.setText(account.password);
		invisibleItem.setChecked(account.invisible);
		setFocusedItem(nameField);
		ui.setScreen(this);
	}

	public final void onCommand(TreeItem command) {
		if (command == okCommand) {
			// The fields reach the account only here, so Cancel leaves an existing account as it
			// was.
			account.name = nameField.getText();
			account.password = passwordField.getText();
			account.invisible = invisibleItem.isChecked();
			account.item.setText(account.name);
			// This is set before syncAccounts, which signs in only accounts marked online.
			account.online = true;
			AccountsScreen.updateAccount(account);
			ui.setScreen(owner);
			// Signs in the accounts that are online but not yet signed in.
			if (Main.isConnected()) {
				Main.syncAccounts(false);
			}
		} else if (command == cancelCommand) {
			if (isNew) {
				// A new account was already added to the owner before editing, so Cancel takes it
				// out again.
				owner.removeAccount(account);
			}
			ui.setScreen(owner);
		}
	}
}
