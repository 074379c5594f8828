package com.jalrero.dysolve.core.parser;

/**
 * Class represents a token in an input sequence.
 *
 */
public class Token {

    /**
     * Fields are set directly; nothing here initialises them except isLast.
     */
    public int order;
    public String token;
    public int type;
    public boolean isLast = false; // flags if this is the last token in sequence
}
