/*
 * Maps accented and other non-ASCII letters to plain Latin letters, tests characters for ASCII
 * letters and digits, and tidies dots in a string. The lookup map is built on first use by
 * getBasicLatinReplaceMap and shared by toBasicLatin and getBasicLatinReplacement, so callers need
 * no setup step; cleanseDots is independent of the map.
 */
package com.drarara.engine.plugins.convergence.email;

import java.util.HashMap;
import java.util.Map;

class EmailParsingUtil {
	/**
	 * Stays null until the first lookup; after that it holds the single map every caller reuses.
	 */
	private static Map<Character, String> sReplaceMap;
	/**
	 * Only the ASCII digits 0 to 9 count; digits from other scripts return false.
	 */
	public static boolean isNumeric(char originalChar) {
		if (originalChar >= '0' && originalChar <= '9') {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Only unaccented ASCII letters pass; accented letters return false.
	 */
	public static boolean isBasicLatinAlpha(char originalChar) {
		if ((originalChar >= 'a' && originalChar <= 'z')
				|| (originalChar >= 'A' && originalChar <= 'Z')) {
			return true;
		}
		return false;
	}
	/**
	 * Characters with no entry come back unchanged as a one-character string, so a caller always
	 * gets a usable value.
	 */
	public static String getBasicLatinReplacement(Character originalChar) {
		String rep = getBasicLatinReplaceMap().get(originalChar);
		if (rep!= null) {
			return rep;
		}
		return originalChar.toString();
	}
	
	/**
	 * Unmapped characters are copied as they are, and some mapped ones become two letters, so the
	 * result can be longer than the input; the builder size is only a starting capacity.
	 */
	public static String toBasicLatin(String strText) {

		Map<Character, String> replaceMap = getBasicLatinReplaceMap();
		StringBuilder builder = new StringBuilder(strText.length());
		for (int i = 0; i < strText.length(); i++) {
			char originalChar = strText.charAt(i);
			String replacement = replaceMap.get(originalChar);
			if (replacement == null) {
				builder.append(originalChar);
			} else {
				builder.append(replacement);
			}

		}

		return builder.toString();
	}

	private static Map<Character, String> getBasicLatinReplaceMap() {
		// The map is built only on the first call and then reused by every later call.
		if (sReplaceMap == null) {
			Map<Character, String> map = new HashMap<Character, String>();

			String original1Char = "\u0226\u0227\u0224\u0225\u0220\u0221\u022e\u022f\u022c\u022d\u022a\u022b\u0228\u0229\u0236\u0235\u0234\u0233\u0232\u0231\u0230\u0204\u0205\u0206\u0207\u0200\u0201\u0202\u0203\u020c\u020d\u020e\u020f\u0208\u0209\u020a\u020b\u0215\u0214\u0217\u0216\u0211\u0210\u0213\u0212\u021d\u021c\u021f\u021e\u0219\u0218\u021b\u021a\u00aa\u00ba\u00cd\u00cc\u00cf\u00ce\u00c9\u00c8\u00cb\u00ca\u00c5\u00c4\u00c7\u00c1\u00c0\u00c3\u00c2\u00dc\u00dd\u00d8\u00d9\u00da\u00db\u00d4\u00d5\u00d6\u00d0\u00d1\u00d2\u00d3\u00ef\u00ee\u00ed\u00ec\u00eb\u00ea\u00e9\u00e8\u00e7\u00e5\u00e4\u00e3\u00e2\u00e1\u00e0\u00ff\u00fc\u00fd\u00fa\u00fb\u00f8\u00f9\u00f6\u00f4\u00f5\u00f2\u00f3\u00f0\u00f1\u0113\u0112\u0111\u0110\u0117\u0116\u0115\u0114\u011b\u011a\u0119\u0118\u011f\u011e\u011d\u011c\u0102\u0103\u0100\u0101\u0106\u0107\u0104\u0105\u010a\u010b\u0108\u0109\u010e\u010f\u010c\u010d\u0131\u0130\u0135\u0134\u0137\u0136\u0139\u0138\u013b\u013a\u013d\u013c\u013f\u013e\u0120\u0121\u0122\u0123\u0124\u0125\u0126\u0127\u0128\u0129\u012a\u012b\u012c\u012d\u012e\u012f\u0157\u0156\u0155\u0154\u0151\u0150\u015f\u015e\u015d\u015c\u015b\u015a\u0159\u0158\u0146\u0147\u0144\u0145\u0142\u0143\u0140\u0141\u014e\u014f\u014c\u014d\u014a\u014b\u0148\u0149\u0175\u0174\u0177\u0176\u0171\u0170\u0173\u0172\u017d\u017c\u017f\u017e\u0179\u0178\u017b\u017a\u0164\u0165\u0166\u0167\u0160\u0161\u0162\u0163\u016c\u016d\u016e\u016f\u0168\u0169\u016a\u016b\u019a\u0198\u0199\u019e\u019f\u019c\u019d\u0192\u0193\u0190\u0191\u0196\u0197\u018b\u018a\u0189\u0188\u018f\u018e\u018d\u018c\u0183\u0182\u0181\u0180\u0187\u0186\u0185\u0184\u01bf\u01b0\u01b2\u01b3\u01b4\u01b5\u01b6\u01ab\u01ad\u01ac\u01af\u01ae\u01a1\u01a0\u01a5\u01a4\u01a6\u01de\u01df\u01dc\u01dd\u01da\u01db\u01d8\u01d9\u01d6\u01d7\u01d4\u01d5\u01d2\u01d3\u01d0\u01d1\u01cf\u01ce\u01cd\u01fe\u01ff\u01f8\u01f9\u01fa\u01fb\u01f4\u01f5\u01f7\u01f0\u01ed\u01ec\u01e9\u01e8\u01eb\u01ea\u01e5\u01e4\u01e7\u01e6\u01e1\u01e0";
			String replacement1Char = "AaZzNdOoOoOoEetnlyYoOEeEeAaAaOoOoIiIiuUuUrRrRzZhHsStTaoIIIIEEEEAACAAAAUYOUUUOOODNOOiiiieeeecaaaaaayuyuuouooooodneEdDeEeEeEeEgGgGAaAaCcAaCcCcDdCciIjJkKLqLlLlLlGgGgHhHhIiIiIiIirRrRoOsSsSsSrRnNnNlNlLOoOoNnnnwWyYuUuUZzszZYZzTtTtSsTtUuUuUuUulKknOMNfGEFIIDDDcAEddbBBbCObBwuVYyZzttTUToOpPRAaueuUuUuUuUoUiOIaAOoNnAaGgWjoOkKoOgGgGaA";

			// The two strings are paired by index, so the character at position i becomes the
			// character at the same position in the replacement string; the replacement string
			// must be at least as long, or charAt throws.
			for (int i = 0; i < original1Char.length(); i++) {
				map.put(original1Char.charAt(i),
						String.valueOf(replacement1Char.charAt(i)));
			}

			// Ligatures and similar characters map to two letters, which the paired strings above
			// cannot express.
			map.put('Ǣ', "AE");
			map.put('ǣ', "ae");
			map.put('þ', "th");
			map.put('ǳ', "dz");
			map.put('ǲ', "dz");
			map.put('Ǳ', "DZ");
			map.put('Ƕ', "HV");
			map.put('æ', "ae");
			map.put('Ĳ', "IJ");
			map.put('ĳ', "ij");
			map.put('ǽ', "ae");
			map.put('Ǽ', "AE");
			map.put('Ǆ', "DZ");
			map.put('ǅ', "dz");
			map.put('ǆ', "dz");
			map.put('Ǉ', "LJ");
			map.put('ǈ', "lj");
			map.put('ǉ', "lj");
			map.put('Ǌ', "NJ");
			map.put('ǋ', "nj");
			map.put('ß', "ss");
			map.put('ǌ', "nj");
			map.put('Þ', "TH");
			map.put('ƕ', "hv");
			map.put('Æ', "AE");
			map.put('ȣ', "ou");
			map.put('Œ', "OE");
			map.put('Ȣ', "OU");
			map.put('œ', "oe");
			 
			// The field is assigned only after every entry has been added.
			sReplaceMap = map;
		}

		return sReplaceMap;
	}
	
	

	protected static String cleanseDots(String cleansed) {
		//cleanse .. ...
		int prevLength = -1;
		// A single replace leaves runs behind, so it repeats until the length stops changing; for
		// example "a....b" becomes "a..b", then "a.b".
		do {
			prevLength = cleansed.length();
			cleansed = cleansed.replace("..", ".");
		} while (prevLength != cleansed.length());

		//cleanse leading dot
		if (cleansed.startsWith(".")) {
			// After collapsing, at most one leading dot can remain; "." alone becomes an empty
			// string and the trailing check then does nothing.
			cleansed = cleansed.substring(1);
		}

		//cleanse trailing dot
		if (cleansed.endsWith(".")) {
			// Drops the single trailing dot left after collapsing.
			cleansed = cleansed.substring(0, cleansed.length() - 1);
		}
		return cleansed;
	}
	
}
