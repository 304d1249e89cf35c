/*
 * Maps file extensions to MIME types with one static table, filled once when the class loads and
 * afterwards only read by getMimeType. getMimeType drops any directory part, lowercases the text
 * after the last dot and looks that up.
 */
package com.zalletia.push;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// MIME type of a file by its extension. A name with no known extension gives "*/*", which the
// browser reads as "not a media or document file".
public class MimeTypes {

	/**
	 * Keys are lowercase extensions without the dot, and several share one type, such as jpg and
	 * jpeg.
	 */
	private static final Map<String, String> types = new HashMap<String, String>();

	static {
		types.put("jpg", "image/jpeg");
		types.put("jpeg", "image/jpeg");
		types.put("gif", "image/gif");
		types.put("png", "image/png");
		types.put("bmp", "image/bmp");
		types.put("webp", "image/webp");

		types.put("mp3", "audio/mpeg");
		types.put("wav", "audio/x-wav");
		types.put("ogg", "audio/ogg");
		types.put("m4a", "audio/mp4");
		types.put("aac", "audio/aac");
		types.put("flac", "audio/flac");
		types.put("wma", "audio/x-ms-wma");
		types.put("amr", "audio/amr");
		types.put("mid", "audio/midi");
		types.put("midi", "audio/midi");
		types.put("ape", "audio/x-ape");

		types.put("mp4", "video/mp4");
		types.put("m4v", "video/mp4");
		types.put("3gp", "video/3gpp");
		types.put("avi", "video/x-msvideo");
		types.put("mkv", "video/x-matroska");
		types.put("mov", "video/quicktime");
		types.put("wmv", "video/x-ms-wmv");
		types.put("flv", "video/x-flv");
		types.put("rm", "video/vnd.rn-realvideo");
		types.put("rmvb", "video/vnd.rn-realvideo");
		types.put("mpg", "video/mpeg");
		types.put("mpeg", "video/mpeg");
		types.put("ts", "video/mp2t");
		types.put("webm", "video/webm");

		types.put("txt", "text/plain");
		types.put("htm", "text/html");
		types.put("html", "text/html");
		types.put("xml", "text/xml");
		types.put("c", "text/x-csrc");
		types.put("cpp", "text/x-c++src");
		types.put("cs", "text/x-csharp");

		types.put("pdf", "application/pdf");
		types.put("doc", "application/msword");
		types.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		types.put("xls", "application/vnd.ms-excel");
		types.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		types.put("ppt", "application/vnd.ms-powerpoint");
		types.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		types.put("apk", "application/vnd.android.package-archive");
		types.put("zip", "application/zip");
		types.put("rar", "application/x-rar-compressed");
	}

	/**
	 * Only the static lookup is used, so the class has no instances.
	 */
	private MimeTypes() {
	}

	/**
	 * Type of a file name or path by the extension after its last dot, in any case.
	 */
	public static String getMimeType(String path) {
		// Dropping the directory first keeps a dot in a folder name from counting as the
		// extension: "/a.b/readme" becomes "readme", which has no dot. A null path throws
		// NullPointerException here.
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			// "Photo.JPG" gives "JPG", lowercased with Locale.US to "jpg" so that no locale's case
			// rules change the key, and the lookup returns "image/jpeg". A trailing dot gives an
			// empty extension, which has no entry.
			String type = types.get(name.substring(dot + 1).toLowerCase(Locale.US));
			if (type != null) {
				return type;
			}
		}
		// Reached for a name with no dot or an unknown extension: "backup.tar.gz" looks up only
		// "gz".
		return "*/*";
	}
}
