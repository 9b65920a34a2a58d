package unnamed;

/**
 * The keypad text input shared by all text fields, sending characters to the focused editor. On
 * an ITU keypad a digit key cycles through its letters (multi-tap); the pending letter is
 * committed when another key is pressed, when the key is held (it becomes the digit), or after a
 * second without a press. '#' cycles the input mode and '*' opens the symbol picker. On a full
 * keyboard the key codes are the characters themselves (mode 1).
 */
public final class InputMode {
	/**
	 * 0 = ITU keypad or unknown, 1 = full keyboard (detected by ScreenManager), 2 = half keyboard.
	 */
	public static int keyboardType;

	/**
	 * 1 = direct: key codes are characters (digits on a keypad), 2 = lower case letters, 3 = upper
	 * case letters.
	 */
	public static int mode;

	private static final String[] keyLetters = { " 0", ".,?!'\"-()@/:_1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
	private static final String[] modeNames = { "123", "abc", "ABC" };
	private static EditableText editor;
	private static int lastKey = -1;
	private static int taps;
	private static long lastTime;

	private InputMode() {
	}

	/**
	 * Picks the initial mode and starts the thread that commits a pending letter after a second.
	 */
	static void init() {
		// A keypad starts in lower-case letters, any other keyboard in direct mode.
		mode = keyboardType == 0 ? 2 : 1;
		new Thread() {
			public void run() {
				synchronized (InputMode.class) {
					while (true) {
						try {
							// Time left in the one-second window. A tap at 5000 ms with now at
							// 5400 ms leaves 600.
							long left = lastTime + 1000 - System.currentTimeMillis();
							if (lastKey == -1) {
								// The wait releases the class monitor, so the synchronized methods
								// can run. pressKey wakes it.
								InputMode.class.wait();
							} else if (left > 0) {
								InputMode.class.wait(left);
							} else {
								// commit sets lastKey to -1, so the next pass waits again.
								commit();
							}
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Sets the field that receives input, or null when the field loses focus; a letter pending in
	 * the previous field is committed.
	 */
	static synchronized void setEditor(EditableText e) {
		EditableText previous = editor;
		editor = e;
		if (previous != null && lastKey != -1) {
			previous.finish();
		}
		lastKey = -1;
		if (e != null) {
			e.setCaretVisible(true);
		}
	}

	/**
	 * Selects an input mode (the second argument is not used).
	 */
	static synchronized void setCurrent(int mode, boolean flag) {
		InputMode.mode = mode;
	}

	/**
	 * A key press that the field did not consume.
	 */
	static synchronized void pressKey(int k) {
		if (editor == null) {
			return;
		}
		if (keyboardType == 1) {
			mode = 1;
		}
		if (keyboardType == 0 && (k == '#' || k == '*')) {
			commit();
			if (k == '#') {
				// Cycles 1, 2, 3, then back to 1.
				mode = mode % 3 + 1;
				ScreenManager.showMessage(modeNames[mode - 1], 1000);
			} else {
				new CharPicker().open(editor);
			}
		} else if (mode != 1 && k >= '0' && k <= '9') {
			long now = System.currentTimeMillis();
			// The same key within a second steps on. On "abc2", taps give a, b, c, 2, then a
			// again.
			if (k == lastKey && now - lastTime < 1000) {
				taps++;
			} else {
				commit();
				taps = 0;
			}
			String letters = keyLetters[k - '0'];
			char ch = letters.charAt(taps % letters.length());
			editor.insertChar(mode == 3 ? Character.toUpperCase(ch) : ch);
			lastKey = k;
			lastTime = now;
			// Wakes the commit thread so its one-second countdown restarts from this tap.
			InputMode.class.notify();
		} else if (k >= 32 && k != 127) {
			commit();
			editor.pressKey(k);
		}
	}

	/**
	 * The repeat of a held key: a held digit replaces its pending letter with the digit.
	 */
	static synchronized void keyRepeated(int k) {
		// Acts only when the held key is the one whose letter is pending.
		if (k == lastKey && editor != null) {
			editor.insertChar((char) k);
			editor.finish();
		}
	}

	/**
	 * Ends the current multi-tap cycle and shows the caret of the field again.
	 */
	static synchronized void finish() {
		lastKey = -1;
		taps = 0;
		if (editor != null) {
			editor.setCaretVisible(true);
		}
	}

	private static void commit() {
		// finish is called only when a letter is pending.
		if (lastKey != -1 && editor != null) {
			editor.finish();
		}
		lastKey = -1;
	}
}
