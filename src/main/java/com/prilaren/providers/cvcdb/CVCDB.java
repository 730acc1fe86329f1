package com.prilaren.providers.cvcdb;

import android.net.Uri;

/**
 * The contract of CVCDBProvider: the voice tags trained for the current language.
 */
public final class CVCDB {
	public static final Uri TRAINED_CONTENT_URI = Uri.parse("content://com.prilaren.cvcdbprovider/trained");
}
