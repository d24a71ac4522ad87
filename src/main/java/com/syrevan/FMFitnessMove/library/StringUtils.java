/*
 * Holds one static text helper.
 */
package com.syrevan.FMFitnessMove.library;

import java.text.Normalizer;

public class StringUtils {

    // removes the diacritics ("Júlia" -> "Julia"), keeping case
    public static String stripAccents(String text) {
        if (text == null) {
            return null;
        }
        // NFD splits "ú" into "u" plus a combining mark, which the pattern then deletes.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
