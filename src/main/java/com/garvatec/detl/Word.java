/*
 * A plain holder for one word row, as WordRepo reads it and later updates it.
 */
package com.garvatec.detl;

/**
 * One dictionary word; wordNote is never null, an empty note is "".
 */
public class Word {
    public int wordID;
    public String wordName;
    public String wordNote = "";
}
