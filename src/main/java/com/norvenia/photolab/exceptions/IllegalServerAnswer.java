package com.norvenia.photolab.exceptions;

/**
 * The server answered with success but the body could not be used (empty or unparsable).
 */
public class IllegalServerAnswer extends Exception {

    public IllegalServerAnswer() {
        super("Illegal server answer");
    }
}
