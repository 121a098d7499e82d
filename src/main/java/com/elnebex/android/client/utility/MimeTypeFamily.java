/*
 * Classifies a MIME code into one of six top-level families by testing case-insensitive patterns
 * in a fixed order, returning the first match and throwing when none fits.
 */
package com.elnebex.android.client.utility;

import java.util.regex.Pattern;

public enum MimeTypeFamily {
	APPLICATION, AUDIO, IMAGE, MULTIPART, TEXT, VIDEO;

	private static final Pattern APPLICATION_REGEX = Pattern.compile("^application/(\\w|-|_|\\+|\\.)+$", Pattern.CASE_INSENSITIVE);
	private static final Pattern AUDIO_REGEX = Pattern.compile("^audio/(\\w|-|_|\\+|\\.)+$", Pattern.CASE_INSENSITIVE);
	private static final Pattern IMAGE_REGEX = Pattern.compile("^image/(\\w|-|_|\\+|\\.)+$", Pattern.CASE_INSENSITIVE);
	private static final Pattern MULTIPART_REGEX = Pattern.compile("^multipart/(\\w|-|_|\\+|\\.)+$", Pattern.CASE_INSENSITIVE);
	private static final Pattern TEXT_REGEX = Pattern.compile("^text/(\\w|-|_|\\+|\\.)+$", Pattern.CASE_INSENSITIVE);
	private static final Pattern VIDEO_REGEX = Pattern.compile("^video/(\\w|-|_|\\+|\\.)+$", Pattern.CASE_INSENSITIVE);

	/**
	 * Each pattern needs the exact prefix, a slash, then one or more word characters, hyphens,
	 * underscores, plus signs or dots up to the end. "Image/PNG" gives IMAGE and
	 * "application/xhtml+xml" gives APPLICATION. "text/plain; charset=utf-8" throws because of the
	 * semicolon and space, as does a bare "text".
	 */
	public static MimeTypeFamily fromString(String family) {
		if (APPLICATION_REGEX.matcher(family).matches()) {
			return APPLICATION;
		} else if (AUDIO_REGEX.matcher(family).matches()) {
			return AUDIO;
		} else if (IMAGE_REGEX.matcher(family).matches()) {
			return IMAGE;
		} else if (MULTIPART_REGEX.matcher(family).matches()) {
			return MULTIPART;
		} else if (TEXT_REGEX.matcher(family).matches()) {
			return TEXT;
		} else if (VIDEO_REGEX.matcher(family).matches()) {
			return VIDEO;
		} else {
			throw new IllegalArgumentException("Unable to determine mime-type family for code '"
					+ family + "'");
		}
	}
}
