/*
 * Turns the text of a shopping-list SMS into an array of PurchaseListItem objects. parseSms drops
 * everything up to and including an optional codeword, then splits the rest into lines. It sends
 * each line through parseLineNew, which sets the name, amount, default measure and comment. It
 * then trims the name and gives the item a database category, falling back to the locale's "other"
 * category. parseLine is a separate line parser that passes multi-word lines not found in the
 * catalogue to parseBraces or parseWithoutBraces.
 */
package com.draletro.db;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

public class SMSParser {

	public static PurchaseListItem[] parseSms(Context context, String codeword, String sms, String locale) {
		// A null sms gives null. A null codeword, or one not found in the text, keeps the whole
		// text.
		if(sms == null) return null;
		ArrayList<PurchaseListItem> items=new ArrayList<PurchaseListItem>();

		if (codeword != null) {
			int codewordIndex = sms.indexOf(codeword);
			if (codewordIndex >= 0) {
				// Only the first occurrence counts; the codeword and everything before it are
				// dropped.
				sms = sms.substring(codewordIndex + codeword.length());
			}
		}

		String[] itemLines;

		//Separating SMS into lines; comma, semicolon and new line are separators, otherwise whitespace is
		if (sms.contains(",") || sms.contains("\n") || sms.contains(";") || sms.contains(".")) {
			// A period alone also selects this split, although the pattern has no period, so "milk
			// 1.5" stays a single line.
			itemLines = sms.split("[,\\;\\n]+");
		} else {
			itemLines = sms.split("\\s+");
		}

		// Happens only when the text is nothing but separators, for example ",;" or "   ", because
		// split drops trailing empty strings.
		if(itemLines.length == 0) return null;

		// Looked up once and shared by every line of the message.
		String otherCategoryName = DatabaseAccessor.getProductOtherCategoryName(context, locale);
		String defaultMeasure = DatabaseAccessor.getDefaultMeasure(DatabaseConnection.getOrCreate(context).getReadableDatabase(), locale);

		PurchaseListItem parsedLine;
		for(int i=0;i<itemLines.length;i++) {
			parsedLine = parseLineNew(itemLines[i], defaultMeasure);
			// Lines for which parseLineNew set no name, such as a line starting with a digit, are
			// dropped here.
			if(!TextUtils.isEmpty(parsedLine.getName())) {
				//Removing spaces and colons from the end of SMS lines
				String supposedName = parsedLine.getName().trim();
				if(supposedName.endsWith(":")) {
					// parseLineNew keeps the text before the first digit, so "Milk: 2" arrives as
					// "Milk: ", is trimmed to "Milk:" and becomes "Milk".
					supposedName = supposedName.substring(0, supposedName.length() - 1);
				}
				parsedLine.setName(supposedName);
				//Finding category for the name
				String name = parsedLine.getName();
				String category = DatabaseAccessor.getCategoryByName(context, name);
				if(TextUtils.isEmpty(category)) category = otherCategoryName;
				parsedLine.setCategory(category);

				items.add(parsedLine);
			}
		}
		// Returns null rather than an empty array when no line yields a name, so callers must
		// check for null.
		if(!items.isEmpty()) {
			return items.toArray(new PurchaseListItem[items.size()]);
		}
		return null;
	}

	/**
	 * Gives a bare PurchaseListItem for an empty line. One word becomes the name, and a multi-word
	 * line that the catalogue knows becomes the name as a whole.
	 */
	private static PurchaseListItem parseLine(Context ctx, String line) {
		PurchaseListItem parsedLine = new PurchaseListItem();
		if(TextUtils.isEmpty(line)) return parsedLine;
		line = line.trim();

		String[] words = line.split("\\s+");

		if(words.length == 1) {
			//Simplest case when we have just a name in the line
			parsedLine.setName(words[0]);
		} else {
			if(DatabaseAccessor.isInCatalogue(ctx, line)) {
				parsedLine.setName(line);
			} else {
				int openBraceIndex = line.indexOf('(');
				if (openBraceIndex >= 0) {
					parsedLine = parseBraces(line, openBraceIndex);
				} else {
					parsedLine = parseWithoutBraces(line);
				}
			}
		}

		return parsedLine;
	}

	/**
	 * Splits a line at the first digit: text before it is the name, the unbroken digit run (with a
	 * decimal point between digits) is the amount, and everything from the next non-digit on is the
	 * comment. For "eggs 10 pcs" this gives name "eggs ", amount "10", comment " pcs".
	 */
	private static PurchaseListItem parseLineNew(String line, String defaultMeasure) {
		line = line.trim();
		String name = null;
		String amount = null;
		String comment = null;

		int first_digit_idx = -1;
		int comment_idx = -1;
		if (line != null) {
			for (int i=0; i<line.length(); i++) {
				char c = line.charAt(i);
				// The space sentinel at the end of the line stops a trailing period from counting
				// as part of the number.
				char next = i + 1 < line.length() ? line.charAt(i + 1) : ' ';
				// A period joins the run only after a digit has been seen, so in ".5" the amount
				// starts at "5".
				boolean digit = (c >= '0' && c <= '9')
						|| (c == '.' && first_digit_idx != -1 && next >= '0' && next <= '9');
				if (first_digit_idx == -1) {
					if (digit) {
						first_digit_idx = i;
					}
				} else if (!digit) {
					// A decimal point followed by a digit stays in the run, so "1.5" gives amount
					// "1.5"; "10." gives amount "10" and comment ".".
					comment_idx = i;
					break;
				}
			}
		}

		// With no digit, the whole trimmed line is the name.
		if (first_digit_idx == -1) {
			name = line;
		} else {
			// Keeps any trailing space before the number; parseSms trims it.
			name = line.substring(0, first_digit_idx);
			if (comment_idx == -1) {
				amount = line.substring(first_digit_idx);
			} else {
				amount = line.substring(first_digit_idx, comment_idx);
				comment = line.substring(comment_idx);
			}
		}

		PurchaseListItem item = new PurchaseListItem();
		if (!TextUtils.isEmpty(name)) item.setName(name);
		if (amount != null) {
			item.setAmount(amount);
			// A measure is set only when an amount was found, and it is always the locale default.
			item.setMeasure(defaultMeasure);
		}
		if (comment != null) item.setComment(comment);

		return item;
	}

	/**
	 * Name is every word before the first word that starts with a digit, amount is that word, and
	 * the rest is the comment. With no such word, the first word is the name and the rest is the
	 * comment, for example "milk fresh cold" gives "milk" and "fresh cold".
	 */
	private static PurchaseListItem parseWithoutBraces(String line) {
		PurchaseListItem item = new PurchaseListItem();
		String[] words = line.split("\\s+");

		int digitPos = -1;
		for(int i=0;i<words.length;i++) {
			if(words[i].length() > 0 && words[i].charAt(0) >= '0' && words[i].charAt(0) <= '9') {
				digitPos = i;
				break;
			} 
		}
		
		if(digitPos == -1) {
			item.setName(words[0]);
			StringBuilder comment = new StringBuilder();

			for(int i=1;i<words.length;i++) {
				if(i > 1) {
					comment.append(" ");
				}
				comment.append(words[i]);
			}
			item.setComment(comment.toString());
		} else {
			// Stays empty when the first word already starts with a digit.
			String name = "";

			for(int i=0;i<digitPos;i++) {
				if(i > 0) {
					name += " ";
				}
				name += words[i];
			}

			item.setName(name);

			boolean success = true;
			try {
				Double.parseDouble(words[digitPos]);
			} catch (Exception e) {
				success = false;
			}

			// "sugar 2 kg extra" gives amount "2", measure "kg" and comment "extra". The extra
			// increment here plus the one below skips both words.
			if(digitPos + 1 < words.length && success) {
				item.setAmount(words[digitPos]);
				item.setMeasure(words[digitPos + 1]);
				digitPos = digitPos + 1;

			} else {
                // Splits at digit and non-digit boundaries, so "2kg" gives "2" and "kg". Only a
                // two-part result is used.
                String[] digits = words[digitPos].split("(?=(?!^)\\d)(?<!\\d)|(?!\\d)(?<=\\d)");

                if(digits.length == 2) {
                    item.setAmount(digits[0]);
                    item.setMeasure(digits[1]);
                } else {
                    // A lone numeric last word such as "5" becomes the amount with no measure.
                    if(success) {
                        item.setAmount(words[digitPos]);
                    }
                }
			}
			
			digitPos = digitPos + 1;

			String comment = "";

			for(int i=digitPos;i < words.length;i++) {
				if(i > digitPos) comment += " ";
				comment += words[i];
			}

			item.setComment(comment);
		}

		return item;
	}

	/**
	 * Comment is the text between the first '(' and the last ')', for example "apples 2 kg
	 * (green)" gives "green". An empty "()" sets no comment because the index is 0.
	 */
	private static PurchaseListItem parseBraces(String line, int openBraceIndex) {
		PurchaseListItem item = new PurchaseListItem();
		String braceName = line.substring(openBraceIndex + 1);
		int closeingBraceIndex = braceName.lastIndexOf(')');
		if(closeingBraceIndex > 0) {
			item.setComment(braceName.substring(0, closeingBraceIndex));
		}

		String nameAndQuantity = line.substring(0, openBraceIndex);
		nameAndQuantity = nameAndQuantity.trim();
		String[] nameParts = nameAndQuantity.split("\\s+");
		if(nameParts.length > 1) {
			boolean lastIsWeightNumber = false, preLastIsWeightNumber = false;
			try {
				Double.parseDouble(nameParts[nameParts.length - 1]);
				lastIsWeightNumber = true;
			} catch(Exception ex) {
			}
			try {
				Double.parseDouble(nameParts[nameParts.length - 2]);
				preLastIsWeightNumber = true;
			} catch(Exception ex) {
			}

			//Amount and measure given as two separate words at the end
			if (!TextUtils.isDigitsOnly(nameParts[nameParts.length - 1]) && preLastIsWeightNumber) {
				item.setAmount(nameParts[nameParts.length - 2]);
				item.setMeasure(nameParts[nameParts.length - 1]);
				StringBuilder name = new StringBuilder();
				for (int i=0; i<nameParts.length - 2; i++) {
					name.append(nameParts[i]).append(" ");
				}
				item.setName(name.toString().trim());
			} else {
				String weightAndUnitString = nameParts[nameParts.length - 1];
				// Otherwise the last word is treated as a joined quantity. The name is the text
				// before its last occurrence, trailing space included.
				int indexOfWUS = nameAndQuantity.lastIndexOf(weightAndUnitString);
				item.setName(nameAndQuantity.substring(0, indexOfWUS));

				// Splits where digits and periods meet other characters, so "1.5kg" gives "1.5"
				// and "kg".
				String[] splittedW_U = weightAndUnitString.split("(?=(?!^)(\\d|\\.))(?<!(\\d|\\.))|(?!(\\d|\\.))(?<=(\\d|\\.))");
				if(splittedW_U.length == 2) {
					item.setAmount(splittedW_U[0]);
					item.setMeasure(splittedW_U[1]);
				} else if(splittedW_U.length == 1) {
					if (TextUtils.isDigitsOnly(splittedW_U[0])) {
						item.setAmount(splittedW_U[0]);
					} else {
						// The last word is not a quantity, so "red apples" keeps the whole text as
						// its name.
						item.setName(nameAndQuantity);
					}
				} else if (splittedW_U.length == 3 &&
						".".equals(splittedW_U[2])){
					item.setAmount(splittedW_U[0]);
					item.setMeasure(splittedW_U[1] + splittedW_U[2]);

				} else if (lastIsWeightNumber) {
					item.setAmount(weightAndUnitString);
				}
			}
		} else if(nameParts.length == 1) {
			// A line that starts with '(' has empty text before it and gets an empty name.
			item.setName(nameParts[0]);
		}

		return item;
	}
}
