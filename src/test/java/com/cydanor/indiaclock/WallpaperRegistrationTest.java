/*
 * Checks the manifest as a wallpaper picker reads it: exactly one service answers the wallpaper
 * service action, it is IndiaClock, and it requires BIND_WALLPAPER.
 */
package com.cydanor.indiaclock;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: a wallpaper picker finds the service and, through its meta-data, the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperRegistrationTest {

	@Test
	public void pickerFindsWallpaperAndItsSettingsScreen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> found = pm.queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);

		assertEquals(1, found.size());
		ResolveInfo service = found.get(0);
		assertEquals(IndiaClock.class.getName(), service.serviceInfo.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, service.serviceInfo.permission);

		// WallpaperInfo parses the wallpaper meta-data fetched with GET_META_DATA, and the
		// settings activity it names must be IndiaClockSettings.
		String settings = new WallpaperInfo(context, service).getSettingsActivity();
		assertEquals(IndiaClockSettings.class.getName(), settings);
		ComponentName component = new ComponentName(context, settings);
		// getActivityInfo throws when the activity is not declared, so this also proves the named
		// settings screen exists.
		assertEquals(settings, pm.getActivityInfo(component, 0).name);
	}
}
