/*
 * Maps MIME type codes to a display name, a family, a list of file extensions and a supported
 * flag, with a static index from extension back to type. Each constant's family is derived from
 * its code by MimeTypeFamily.fromString during construction, so every code needs one of the six
 * family prefixes or loading the enum fails. After all constants exist, the static block indexes
 * the lowercase extensions of supported constants only. That is why the unsupported duplicates for
 * m4a and 3gp never shadow AUDIO_MP4_LATM and VIDEO_3GPP. fromExtentions reads that index, and
 * getDefault supplies the generic byte-stream type.
 */
package com.elnebex.android.client.utility;

import java.util.HashMap;

public enum MimeType {

	// appplication
	APPLICATION_DTD("application/xml-dtd", "Document Type Definition", "dtd"),
	APPLICATION_JAVASCRIPT("application/javascript", "JavaScript", "js"),
	/**
	 * Constants declared with no extensions get an empty varargs array, so fromExtentions can
	 * never return them.
	 */
	APPLICATION_JSON("application/json", "JavaScript Object Notation"),
	/**
	 * Several constants share this octet-stream code and differ only in name and extensions, so
	 * the code alone does not pick out one constant.
	 */
	APPLICATION_OCTET_STREAM("application/octet-stream", "Arbitary byte stream"),
	APPLICATION_EXE("application/octet-stream", "Executable File", "exe"),
	APPLICATION_DLL("application/octet-stream", "Dynamic Link Library", "dll"),
	APPLICATION_BAT("application/octet-stream", "Batch File", "bat"),
	APPLICATION_PDF("application/pdf", "Portable Document Format", "pdf"),
	APPLICATION_MSWORD("application/msword", "Word Document", "doc", "dot", "docx"),
	APPLICATION_RTF("application/rtf", "Rich Text Document", "rtf"),
	APPLICATION_VND_MS_EXCEL("application/vnd.ms-excel", "Excel Document", "xla", "xlc",
			"xlm", "xls", "xlt", "xlw", "xlsx"),
	APPLICATION_VND_MS_POWERPOINT("application/vnd.ms-powerpoint", "PowerPoint Document", "pot",
			"potx", "pps", "ppsx", "ppt", "pptx"),
	APPLICATION_X_IWORK_NUMBERS("application/x-iwork-numbers-sffnumbers", "Apple Numbers",
			"numbers"),
	APPLICATION_X_IWORK_PAGES("application/x-iwork-pages-sffpages", "Apple Pages", "pages"),
	APPLICATION_X_IWORK_KEYNOTE("application/x-iwork-keynote-sffkey", "Apple Keynote", "key"),
	APPLICATION_VND_OASIS_OPENDOCUMENT_TEXT("application/vnd.oasis.opendocument.text",
			"Open Office Text Document", "odt"),
	APPLICATION_VND_OASIS_OPENDOCUMENT_PRESENTATION_TEMPLATE(
			"application/vnd.oasis.opendocument.presentation-template", "Open Office Presentation",
			"odp"),
	APPLICATION_VND_OASIS_OPENDOCUMENT_SPREADSHEET_TEMPLATE(
			"application/vnd.oasis.opendocument.spreadsheet-template", "Open Office Spreadsheet",
			"ods"),
	APPLICATION_XHTML("application/xhtml+xml", "Extensible Hypertext Markup Language", "xhtml"),
	APPLICATION_ZIP("application/zip", "ZIP", "zip"),

	// audio
	AUDIO_AC3("audio/ac3", "AC3 Audio)", "ac3"),
	AUDIO_M4P("application/octet-stream", "M4P Audio)", "m4p"),
	AUDIO_MPEG("audio/mpeg", "MPEG Audio (MP3)", "mp3", "mp2", "mpga"),
	AUDIO_REALAUDIO("audio/vnd.rn-realaudio", "RealAudio", "ram"),
	AUDIO_WMA("audio/x-ms-wma", "Windows Media Audio", "wma"),
	AUDIO_X_AIFF("audio/x-aiff", "AIFF Audio", "aif", "aifc", "aiff"),
	AUDIO_3GPP("audio/3gpp", "MPEG-4 Audio", "3ga"),
	AUDIO_MP4_LATM("audio/mp4-latm", "M4A Audio", "m4a"),

	// multipart
	MULTIPART_ALTERNATIVE("multipart/alternative", "MIME E-mail"),
	MULTIPART_FORM_DATA("multipart/form-data", "MIME Webform"),
	MULTIPART_MIXED("multipart/mixed", "MIME E-mail"),
	MULTIPART_RELATED("multipart/related", "MIME E-mail"),

	// text
	TEXT_CSS("text/css", "Cascading Style Sheet", "css"),
	TEXT_HTML("text/html", "Hypertext Markup Language", "htm", "html"),
	TEXT_JAVASCRIPT("text/javascript", "JavaScript"),
	TEXT_PLAIN("text/plain", "Textual data", "txt"),
	TEXT_XML("text/xml", "Extensible Markup Language", "xml"),

	// video
	VIDEO_MP4("video/mp4", "MP4 Video", "mp4"),
	VIDEO_MPEG("video/mpeg", "MPEG Video", "mpg", "mpeg"),
	VIDEO_QUICKTIME("video/quicktime", "Quicktime Video", "qt", "mov"),
	VIDEO_WMV("video/x-ms-wmv", "Windows Video", "wmv"),
	VIDEO_X_MSVIDEO("video/x-msvideo", "Windows Video", "avi"),
	VIDEO_3GPP("video/3gpp", "MPEG-4 Video", "3gp"),

	// image
	IMAGE_GIF("image/gif", "Graphics Interchange Format", "gif"),
	IMAGE_JPEG("image/jpeg", "JPEG", "jpg", "jpeg", "jpe", "jif", "jfif", "jfi"),
	IMAGE_PNG("image/png", "Portable Network Graphics", "png"),
	IMAGE_TIFF("image/tiff", "Tagged Image File Format", "tiff", "tif"),
	IMAGE_X_NIKON_NEF("image/x-nikon-nef", "Nikon RAW", "nef"), 
	IMAGE_VND_MICROSOFT_ICON("image/vnd.microsoft.icon", "Icon Image File Format", "ico"),
	IMAGE_X_CANON_CR2("image/x-canon-cr2", "Canon RAW", "cr2"),
	IMAGE_X_ADOBE_DNG("image/x-adobe-dng", "Adobe RAW", "dng"),
	IMAGE_X_RAW("image/x-raw", "Canon RAW", "crw"),
	IMAGE_X_SONY_RAW("image/x-sony-raw", "Sony RAW", "arw"),
	IMAGE_X_PEF("image/x-pef", "Pentax", "pef"),

	// not supported, left out of the extension lookup
	AUDIO_M4A("audio/mp4-latm", "M4A Audio", false, "m4a"), 
	VIDEO_3GP("video/3gpp", "MPEG-4 Video", false, "3gp");

	private String code;
	private String name;
	private MimeTypeFamily family;
	/**
	 * Stored without a leading dot, as declared; the index keys are the lowercase forms of these.
	 */
	private String[] extenstions;
	/**
	 * False only for constants built through the four-argument constructor; they remain ordinary
	 * enum values but are left out of the extension index.
	 */
	private boolean supported;

	/**
	 * Keys are lowercase extensions. HashMap.put replaces, so if two supported constants shared an
	 * extension, the one declared later would win.
	 */
	private static HashMap<String, MimeType> extensionLookUpTable = new HashMap<String, MimeType>();
	static {
		// Enum constants are initialized before the other static members, so values() is complete
		// when this block runs.
		for (MimeType mimeType : values()) {
			if (mimeType.isSupported() && mimeType.getExtenstions() != null) {
				String[] extensions = mimeType.getExtenstions();
				for (String build : extensions) {
					extensionLookUpTable.put(build.toLowerCase(), mimeType);
				}
			}
		}
	}

	private MimeType(String code, String name, String... extenstions) {
		this(code, name, true, extenstions);
	}

	private MimeType(String code, String name, boolean supported, String... extenstions) {
		this.code = code;
		this.name = name;
		// Throws IllegalArgumentException for a code outside the six families, which would make
		// initializing MimeType itself fail.
		this.family = MimeTypeFamily.fromString(code);
		this.extenstions = extenstions;
		this.supported = supported;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public MimeTypeFamily getFamily() {
		return family;
	}

	public String[] getExtenstions() {
		return extenstions;
	}

	public boolean isSupported() {
		return supported;
	}

	public static MimeType getDefault() {
		return APPLICATION_OCTET_STREAM;
	}

	/**
	 * Matches a bare extension case-insensitively: "PDF" gives APPLICATION_PDF, while ".pdf" or an
	 * unknown extension gives null. A null argument throws NullPointerException from toLowerCase.
	 */
	public static MimeType fromExtentions(String extentions) {
		return extensionLookUpTable.get(extentions.toLowerCase());
	}
}
