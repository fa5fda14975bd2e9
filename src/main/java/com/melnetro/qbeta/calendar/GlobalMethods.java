/*
 * Static helper that converts date text from one format to another.
 */
package com.melnetro.qbeta.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GlobalMethods {

    /**
     * Parses the text with inputFormat's pattern and formats the result with outputFormat. Returns
     * null and prints the stack trace when parsing fails.
     */
    public static String convertDate(String dateInMilliseconds, SimpleDateFormat inputFormat, SimpleDateFormat outputFormat) {
        try {
            SimpleDateFormat sdf = inputFormat;
            Date netDate = (sdf.parse(dateInMilliseconds));
            return outputFormat.format(netDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
