/*
 * Holds only the constant FRIEND_PICKER, parsed once when the class loads.
 */
package com.cybefen.hotkicksapp;

import android.net.Uri;

/**
 * Only the picker's name: KickActivity passes FRIEND_PICKER to its startPickerActivity, which
 * opens FriendsActivity.
 */
public class PickerActivity
{
	public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");
}
