/*
 * Form for choosing one's own presence status and an optional custom text; the text field is on
 * the form only for the first three choices. The set command sends the choice through Main.session
 * when one exists, saves the custom text in settings and returns to the main list. Cancel returns
 * there without sending.
 */
package unnamed;

import shm.mobile.shmessenger.Main;

public final class StatusForm extends ScrollPanel implements IntListener, CommandHandler 
{
	private final TreeItem
		settingsCommand = new TreeItem(this, Labels.getLabel("settingsSet")),
		cancelCommand = new TreeItem(this, Labels.getLabel("shGUICmdCancel"));

	private DropDownList statusChoice;
	private TextField customStatusField;

	public StatusForm(ScreenManager parent)
	{
		super(parent, new FormLayout());
		this.setCaption(Labels.getLabel("statusTitle"));
		setCommandListener(this);
		addCommand(settingsCommand);
		setDefaultCommand(cancelCommand);		

		statusChoice = new DropDownList(this, Labels.getLabel("statusComboCaption"));
		statusChoice.addItem(Labels.getLabel("statusAvailable"));
		statusChoice.addItem(Labels.getLabel("statusBusy"));
		statusChoice.addItem(Labels.getLabel("statusAway"));
		statusChoice.addItem(Labels.getLabel("statusInvisible"));
		statusChoice.addItem("shMessenger Mobile");
		statusChoice.setSelectionListener(this);

		customStatusField = new TextField(this, Labels.getLabel("statusCustomCaption"), true, false, (byte) 0);
		
		String customStatus;
		// A custom text saved on an earlier use prefills the field.
		if ((customStatus = (String) Main.settings.get("customStatus")) != null)
			customStatusField.setText (customStatus);

		addItem(statusChoice);
		
		if (statusChoice.getSelectedIndex() < 3) addItem(customStatusField);
	}
	
	public final void onCommand(TreeItem sender)
	{
		if (sender.equals(cancelCommand))
		{
			ChatController.instance.showMainList();
		}
		else if (sender.equals(settingsCommand))
		{
			if (Main.session != null)
			{
				int statusId = -1;
				
				// The fifth choice sends status 0 with a fixed text instead of the custom field.
				if (statusChoice.getSelectedIndex() == 4)
					Main.session.sendOwnStatus (0, "I'm on shMessenger Mobile http://www.im-client.example/");
				else
				{
					// map the list position to the protocol's status code
					switch (statusChoice.getSelectedIndex())
					{
						// So busy sends 2, away 3 and invisible 1, not their list positions.
						case 0 : statusId = 0; break;
						case 1 : statusId = 2; break;
						case 2 : statusId = 3; break;
						case 3 : statusId = 1; break;
					}

					Main.session.sendOwnStatus (statusId, customStatusField.getText ());
				}
			}
			
			// The text is saved even when there is no session.
			Main.settings.put ("customStatus", customStatusField.getText ());
			ChatController.instance.showMainList();
		}
	}

	public final void onSelected(int index)
	{
		if (index < 3)
		{
			// The field's repaint-requested flag serves as the test of whether it is on the form.
			if (!customStatusField.isRepaintRequested())
				addItem(customStatusField);
		}
		else if (customStatusField.isRepaintRequested())
		{
			removeItem(customStatusField);
		}
	}
}
