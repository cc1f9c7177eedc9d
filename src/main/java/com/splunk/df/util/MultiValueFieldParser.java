package com.splunk.df.util;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class MultiValueFieldParser {
	final static Logger logger = Logger.getLogger(MultiValueFieldParser.class);

	/**
	 * Values are written as $value$ separated by ';', with "$$" inside a value standing for one
	 * '$'; for example "$a$$b$;$c$" gives ["a$b", "c"]. A value not closed by "$;" or a final '$'
	 * is dropped.
	 */
	public static String[] parse(String input) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> result = new ArrayList<String>();
		boolean start = true;

		for (int i = 0; i < input.length(); i++) {
			// `start` means we're at the beginning of a value
			if (input.charAt(i) == '$' && start) {
				// so basically do nothing
				start = false;
			}
			// last char OR $; and isn't at the beginning (i.e. empty string),
			// so this matters
			else if (input.charAt(i) == '$' && (i == input.length() - 1 || input.charAt(i + 1) == ';') && start == false) {
				start = true;
				result.add(sb.toString());
				sb.setLength(0);
				// Moves past the ';' so that the next character starts a new value.
				i++; // skip over the ';'
			} else if (input.charAt(i) == '$' && i != input.length() - 1 && input.charAt(i + 1) == '$' && !start) {
				sb.append('$');
				i++;
			} else {
				sb.append(input.charAt(i));
			}
		}
		return result.toArray(new String[] {});
	}
}
