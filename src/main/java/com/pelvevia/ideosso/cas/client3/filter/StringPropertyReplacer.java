package com.pelvevia.ideosso.cas.client3.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the <code>${name}</code> and <code>${name:default}</code>
 * references of a value by System properties.
 */
public final class StringPropertyReplacer {

	/** A reference: its name, then its default after the first colon. */
	private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?\\}");

	private StringPropertyReplacer() {
	}

	/**
	 * <code>${name}</code> becomes the System property <code>name</code>,
	 * <code>${name:default}</code> the default when that property is unset.
	 * A reference that resolves to nothing stays as written.
	 * 
	 * @param value
	 *            the value to replace in.
	 * @return the value with its references replaced.
	 */
	public static String replaceProperties(final String value) {
		final Matcher matcher = PROPERTY.matcher(value);
		final StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String replacement = System.getProperty(matcher.group(1));
			if (replacement == null) {
				replacement = matcher.group(2) != null ? matcher.group(2) : matcher.group();
			}
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
