/*
 * Holds one translation's numeric id and display name for translationsAdapter rows.
 */
package com.garvatec.detl;

public class wordTranslations {
    public int translationID;
    public String translationName;

    public wordTranslations(int translationID,String translationName) {
        this.translationID=translationID;
        this.translationName=translationName;
    }
}
