/*
 * Holds one result point for a chart: a percentage and a date. The date is parsed from text in the
 * "yyyy-MM-dd HH:mm:ss" form.
 */
package valrador.kanjiquiz;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChartResult {
    private static final String TAG = "ChartResult";
    private Integer percent;
    private Date date;

    // Setter & Getter

    public void setPercent(Integer p){
        this.percent = p;
    }

    public Integer getPercent(){
        return this.percent;
    }

    public void setDate(String df){
        SimpleDateFormat iso8601Format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        Date dd;
        try {
            dd = iso8601Format.parse(df);
        } catch (ParseException e) {
            // A string that does not match the pattern, such as "2011-03-05" with no time, falls
            // back to the current time. After setDate runs, getDate therefore never returns null.
            dd = new Date();
            Log.e(TAG, "Parserizzo un cazzo a livello di data ");
        }

        this.date = dd;

    }

    public Date getDate(){
        return this.date;
    }
}
