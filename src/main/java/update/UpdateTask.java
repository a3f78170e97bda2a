/*
 * Checks for a newer version on a background thread. It fetches UpdateInfo using args[0] as the
 * app id and the optional args[1] as the current version, stores it in the AppUpdater, then
 * compares the offered version with the installed versionName. The same inline loop splits both
 * strings into Version.ItemList trees, which are then compared. The handler receives code 0 when
 * the offer is newer, 2 when it is not, and 4 when the fetch failed.
 */
package update;

import android.content.pm.PackageManager;

import java.util.Locale;
import java.util.Stack;

public final class UpdateTask implements Runnable {
	public final AppUpdater manager;
	public final String[] args;
	
	public UpdateTask(final AppUpdater manager, final String[] args) {
		this.manager = manager;
		this.args = args;
	}

	@Override
	public final void run() {
		String applicationId = this.args[0];
		String currentVersion = this.args.length >= 2 ? this.args[1] : "";
		
		// fetchUpdateInfo returns null on a network, status or JSON failure, which is reported as
		// code 4.
		this.manager.updateInfo = this.manager.client.fetchUpdateInfo(applicationId, currentVersion);
		
		if(this.manager.updateInfo == null) {
			this.manager.handler.sendEmptyMessage(4);
			return;
		}
		UpdateClient client = this.manager.client;
		String latestVersion = this.manager.updateInfo.version;
		PackageManager packageManager = client.context.getPackageManager();
		// Falls back to 0.0.0 if the package lookup fails.
		String installedVersion = "0.0.0";
		try {
			installedVersion = packageManager.getPackageInfo(client.context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Split the offered version into nested comparable items
		Version.ItemList latest = new Version.ItemList();
		// Lower-cased with a fixed locale so qualifier matching does not depend on the device
		// language.
		String latestString = latestVersion.toLowerCase(Locale.ENGLISH);
		Stack<Version.ItemList> latestStack = new Stack<>();
		latestStack.push(latest);
		Version.ItemList latestList = latest;
		int latestStart = 0;
		boolean latestIsDigit = false;
		// A '.' ends a token, and an empty token counts as 0. A '-' also ends one and, after a
		// number, trims trailing zeros. A switch between letters and digits splits a token without
		// any separator, so '1.2-rc1' becomes (1,2,rc,1).
		for (int i = 0; i < latestString.length(); i++) {
			char c = latestString.charAt(i);
			if (c == '.') {
				if (i == latestStart) {
					latestList.add(Version.NumberItem.ZERO_ITEM);
				} else {
					latestList.add(Version.parse(latestIsDigit, latestString.substring(latestStart, i)));
				}
				latestStart = i + 1;
			} else if (c == '-') {
				if (i == latestStart) {
					latestList.add(Version.NumberItem.ZERO_ITEM);
				} else {
					latestList.add(Version.parse(latestIsDigit, latestString.substring(latestStart, i)));
				}
				latestStart = i + 1;
				if (latestIsDigit) {
					latestList.removeTrailingZeros();
					// For '1-1' this gives (1,(1)), so the part after the hyphen is compared as
					// its own list.
					if (latestStart < latestString.length() && Character.isDigit(latestString.charAt(latestStart))) {
						Version.ItemList sublist = new Version.ItemList();
						latestList.add(sublist);
						latestStack.push(sublist);
						latestList = sublist;
					}
				}
			} else if (Character.isDigit(c)) {
				if (!latestIsDigit && i > latestStart) {
					// Letters directly followed by digits are built with followedByDigit true, so
					// 'a1' reads as alpha then 1.
					latestList.add(new Version.StringItem(latestString.substring(latestStart, i), true));
					latestStart = i;
				}
				latestIsDigit = true;
			} else {
				if (latestIsDigit && i > latestStart) {
					latestList.add(Version.parse(true, latestString.substring(latestStart, i)));
					latestStart = i;
				}
				latestIsDigit = false;
			}
		}
		if (latestString.length() > latestStart) {
			latestList.add(Version.parse(latestIsDigit, latestString.substring(latestStart)));
		}
		// Trims trailing zeros from every list still on the stack, so 1.0 and 1 both end as (1).
		while (!latestStack.isEmpty()) {
			latestStack.pop().removeTrailingZeros();
		}
		latest.toString();

		// Split the installed version the same way
		Version.ItemList installed = new Version.ItemList();
		String installedString = installedVersion.toLowerCase(Locale.ENGLISH);
		Stack<Version.ItemList> installedStack = new Stack<>();
		installedStack.push(installed);
		Version.ItemList installedList = installed;
		int installedStart = 0;
		boolean installedIsDigit = false;
		for (int i = 0; i < installedString.length(); i++) {
			char c = installedString.charAt(i);
			if (c == '.') {
				if (i == installedStart) {
					installedList.add(Version.NumberItem.ZERO_ITEM);
				} else {
					installedList.add(Version.parse(installedIsDigit, installedString.substring(installedStart, i)));
				}
				installedStart = i + 1;
			} else if (c == '-') {
				if (i == installedStart) {
					installedList.add(Version.NumberItem.ZERO_ITEM);
				} else {
					installedList.add(Version.parse(installedIsDigit, installedString.substring(installedStart, i)));
				}
				installedStart = i + 1;
				if (installedIsDigit) {
					installedList.removeTrailingZeros();
					if (installedStart < installedString.length() && Character.isDigit(installedString.charAt(installedStart))) {
						Version.ItemList sublist = new Version.ItemList();
						installedList.add(sublist);
						installedStack.push(sublist);
						installedList = sublist;
					}
				}
			} else if (Character.isDigit(c)) {
				if (!installedIsDigit && i > installedStart) {
					installedList.add(new Version.StringItem(installedString.substring(installedStart, i), true));
					installedStart = i;
				}
				installedIsDigit = true;
			} else {
				if (installedIsDigit && i > installedStart) {
					installedList.add(Version.parse(true, installedString.substring(installedStart, i)));
					installedStart = i;
				}
				installedIsDigit = false;
			}
		}
		if (installedString.length() > installedStart) {
			installedList.add(Version.parse(installedIsDigit, installedString.substring(installedStart)));
		}
		while (!installedStack.isEmpty()) {
			installedStack.pop().removeTrailingZeros();
		}
		installed.toString();

		// Numbers compare as integers, so 1.10 beats 1.9; 1.2-rc1 ranks below 1.2 because rc sorts
		// before a missing qualifier.
		if (latest.compareTo(installed) > 0) {
			this.manager.handler.sendEmptyMessage(0);
		} else {
			this.manager.handler.sendEmptyMessage(2);
		}
	}
}
