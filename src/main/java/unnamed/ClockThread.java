/*
 * Runs a background loop that reads its ScreenManager's shared calendar every two seconds and,
 * only when the minute has changed, sets the owner's title to the time as HH:MM and repaints it.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

final class ClockThread extends Thread {
	private ScreenManager owner;

	ClockThread(ScreenManager owner) {
		this.owner = owner;
	}

	public final void run() {
		// Starts at -1, a value no minute has, so the first reading always sets the title.
		int lastMinute = -1;
		while (true) {
			ScreenManager.getCalendar(this.owner).setTime(new Date(System.currentTimeMillis()));
			int hour = ScreenManager.getCalendar(this.owner).get(Calendar.HOUR_OF_DAY);
			int minute;
			if ((minute = ScreenManager.getCalendar(this.owner).get(Calendar.MINUTE)) != lastMinute) {
				lastMinute = minute;
				// Pads hour and minute to two digits, so 9:05 shows as "09:05".
				ScreenManager.setTitle(this.owner,
						(new StringBuffer())
								.append(hour < 10 ? "0" : "")
								.append(hour)
								.append(":")
								.append(minute < 10 ? "0" : "")
								.append(minute)
								.toString());

				owner.repaint();
			}

			try {
				sleep(2000L);
			} catch (Exception e) {
			}
		}
	}
}
