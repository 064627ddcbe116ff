package com.drarara.engine.plugins.convergence.email;

public class OldEmailLocalPartParser implements EmailLocalPartParser {

	/**
	 * A null local part is handled as the empty string.
	 */
	@Override
	public LocalPartParseResult parse(String localPart) {
		if (localPart == null) {
			localPart = "";

		}

		return new LocalPartParseResult(isValid(localPart), cleanseUsername(localPart));
	}
	
	/*-----------------------
	 LOCAL PART VALIDATION
	  -----------------------*/

	 private boolean isValid(String localPart) {
	    // LOCAL PART
	    return  localPart.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*");
	  }
	 
	 private final String GENERALLY_UNSUPPORTED_CHARS =  "#$%*/?^`{|}~";
	 /**
	  * Extra characters dropped by cleanseUsername, on top of INVALID_LOCAL_PART_CHARS_TO_REMOVE.
	  */
	 private final String mAdditionalInvalidChars = GENERALLY_UNSUPPORTED_CHARS;
	

	/** Characters that are invalid in the localPart of email addresses.  
	 * They are replaced by a dot in the username unless it's a duplicate dot.
	 */
	private static final String INVALID_LOCAL_PART_CHARS_TO_DOT = " ,:;@";  
	/** Characters that are invalid in the localPart of email addresses.
	 * They are completely removed from the username when cleansing
	 */
	private static final String INVALID_LOCAL_PART_CHARS_TO_REMOVE = "\t\r\n\"()<>[]\\"; 

	/**
	 * This implementation trims any leading or trailing white spaces.
	 * Invalid characters to remove are dropped, invalid characters to replace
	 * (including spaces) become a dot, and other characters are replaced by their
	 * basic Latin equivalent when one exists.
	 * There can be no consecutive dots in the username nor any leading or trailing dot.
	 */
	public String cleanseUsername(String userName) {
		// ensure localPart is trimmed
		userName = userName.trim();

		String toRemove = INVALID_LOCAL_PART_CHARS_TO_REMOVE + mAdditionalInvalidChars;
		String toReplaceByDot = INVALID_LOCAL_PART_CHARS_TO_DOT;

		StringBuilder builder = new StringBuilder(userName.length());
		for (int i = 0; i < userName.length(); i++) {
			char originalChar = userName.charAt(i);
			// The order of checks matters. Letters, digits, '-' and '.' are kept before any list
			// is consulted. Anything not kept, removed or turned into a dot goes through the basic
			// Latin map, so unmapped characters such as '_' or '+' pass through unchanged.
			if (EmailParsingUtil.isBasicLatinAlpha(originalChar) || EmailParsingUtil.isNumeric(originalChar)) {
				builder.append(originalChar);
				continue;
			}
			
			if (originalChar == '-' || originalChar == '.') {
				builder.append(originalChar);
				continue;
			}
			
			if (toRemove.indexOf(originalChar) != -1) {
				continue;
			}
			
			if (toReplaceByDot.indexOf(originalChar) != -1) {
				// Example: after trimming, "a, b" becomes "a..b" here and "a.b" after cleanseDots.
				builder.append('.');
				continue;
			}
			
			builder.append(EmailParsingUtil.getBasicLatinReplacement(originalChar));

		}
		
		// Runs last, so dots produced by replacement are collapsed and stripped too. A null
		// userName throws at trim.
		return EmailParsingUtil.cleanseDots(builder.toString());
	}
}
