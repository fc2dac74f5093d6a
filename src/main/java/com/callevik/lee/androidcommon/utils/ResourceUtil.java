/*
 * Looks up resource ids by name in the app's own package through Resources.getIdentifier, with one
 * thin wrapper for each resource type.
 */
package com.callevik.lee.androidcommon.utils;

import android.content.Context;

/**
 * 按名称在应用自身的包中查找资源id
 */
public class ResourceUtil {

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getStringId(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	private static int getIdentifier(Context context, String name, String type) {
		// getIdentifier returns 0 when no resource of that name and type exists, so callers must
		// treat zero as not found.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
