package com.garrobex.runtimepermissions;

import static com.common.util.check.Checks.assertNotNull;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;

/**
 * PermissionUtils class contains various methods useful when working
 * with the permissions
 */
abstract class PermissionUtils
{
	/**
	 * Checks whether all values in the array are equal to {@link PackageManager#PERMISSION_GRANTED}
	 * @param values The array of integer values to check
	 * @return true if the array is not empty and all values equal to {@link PackageManager#PERMISSION_GRANTED}
	 */
	static boolean allGranted(int[] values)
	{
		// A null array fails the assertion. An empty array counts as not granted.
		assertNotNull(values);
		if (values.length < 1)
			return false;
		
		for (int value : values)
		{
			if (value != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Extracts permission names in the list and returns a new array of
	 * Strings with permission names
	 * @param permissions The permissions to extract
	 * @return The array of permission names
	 */
	static String[] getPermissionNames(List<Permission> permissions)
	{
		assertNotNull(permissions);
		// The names keep the order of the list.
		final String[] result = new String[permissions.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = permissions.get(i).getName();
		
		return result;
	}
	
	/**
	 * Finds and returns a permission with the given name in the list
	 * 
	 * @param permissions Permission list to look for a permission with the name
	 * @param name The name of the permission to find
	 * @return The permission found, or null if not found
	 */
	static Permission findPermission(List<Permission> permissions, String name)
	{
		assertNotNull(permissions);
		assertNotNull(name);
		
		// Names are compared exactly, with String.equals. If several entries share a name, the
		// first one wins.
		for (int i = 0; i < permissions.size(); i++)
		{
			final Permission permission = permissions.get(i);
			if (permission.getName().equals(name))
				return permission;
		}
		
		return null;
	}
	
	/**
	 * Opens the system's application settings for the given application
	 * @param packageUri application package uri
	 * @param ctx valid application context
	 */
	static void openAppSettings(Uri packageUri, Context ctx)
	{
		assertNotNull(ctx);
		try
		{
			// FLAG_ACTIVITY_NEW_TASK is required when ctx is not an Activity. CLEAR_TASK replaces
			// any settings task that is already open.
			final Intent appSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
			appSettings.addCategory(Intent.CATEGORY_DEFAULT);
			appSettings.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
					Intent.FLAG_ACTIVITY_CLEAR_TASK);
			ctx.startActivity(appSettings);
		}
		catch (ActivityNotFoundException e)
		{
			// If there is no details screen, this falls back to the list of all applications. This
			// second start is not guarded, so an ActivityNotFoundException from it reaches the
			// caller.
			final Intent appsSettingsIntent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			appsSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
			appsSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(appsSettingsIntent);
		}
	}
}
