package de.velribex.pam.gui;

import de.velribex.pam.Utils;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Keeps a document at no more than a maximum number of characters. Inserted or pasted text is cut
 * off where the document would grow past that length.
 */
public class LengthDocumentFilter extends DocumentFilter {
	private final int maxLength;

	public LengthDocumentFilter(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
		replace(fb, offset, 0, text, attr);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		// The replaced characters are removed in any case, so only the room left after removal counts.
		int room = Math.max(0, maxLength - (fb.getDocument().getLength() - length));
		super.replace(fb, offset, length, text == null ? null : Utils.limitLengthTo(room, text), attrs);
	}
}
