package unnamed;

/**
 * Downloads and applies a theme in the background; on failure it tells the user and goes back to
 * the bundled theme.
 */
final class ThemeDownloadThread extends Thread {
	private String url;

	ThemeDownloadThread(String url) {
		this.url = url;
	}

	public final void run() {
		try {
			Theme.loadThemeFromUrl(url);
		} catch (Throwable e) {
			e.printStackTrace();
			ScreenManager.showAlert(Theme.getThemeErrorMsg());
			Theme.reloadDefaultTheme();
		}
		// Runs after both success and failure: progress is hidden, then the screen is marked
		// running and repainted.
		ScreenManager.hideProgress();
		System.gc();
		ScreenManager.running = true;
		Component.ui.repaint();
	}
}
