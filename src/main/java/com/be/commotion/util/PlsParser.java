package com.be.commotion.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the entries of a .pls playlist.
 */
public class PlsParser {

	private static final Pattern FILE_LINE = Pattern.compile("^\\s*File(\\d+)\\s*=\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE);

	/**
	 * Returns the FileN= URLs in order of N (File1 first), whatever their order in the file. Other
	 * lines (Title, Length, NumberOfEntries) are skipped. A read error returns what was read so far.
	 */
	public static ArrayList<String> getUrls(InputStream stream) {
		TreeMap<Integer, String> entries = new TreeMap<Integer, String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = FILE_LINE.matcher(line);
				// A FileN with an empty value is skipped; when a number repeats, the later line
				// wins.
				if (m.matches() && m.group(2).length() > 0) {
					entries.put(Integer.valueOf(m.group(1)), m.group(2));
				}
			}
		} catch (IOException e) {
		}
		ArrayList<String> urls = new ArrayList<String>();
		for (Map.Entry<Integer, String> entry : entries.entrySet())
			urls.add(entry.getValue());
		return urls;
	}
}
