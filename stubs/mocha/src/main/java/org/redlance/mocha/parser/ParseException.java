// Working replacement of the Molang library's syntax error.
package org.redlance.mocha.parser;

import java.io.IOException;

/**
 * A syntax error, with the source offset where it was found.
 */
public class ParseException extends IOException {

    private final int position;

    public ParseException(final String message, final int position) {
        super(message + " at " + position);
        this.position = position;
    }

    public int position() {
        return this.position;
    }

}
