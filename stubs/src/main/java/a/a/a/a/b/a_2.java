// Stand-in under the obfuscated name of commons-lang's FastDateFormat; hands on to
// org.apache.commons.lang3.time.FastDateFormat.
package a.a.a.a.b;

import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

public class a_2 {
    private final FastDateFormat format;

    private a_2(FastDateFormat format) {
        this.format = format;
    }

    public static a_2 a(String pattern) {
        return new a_2(FastDateFormat.getInstance(pattern));
    }

    public String a(Date date) {
        return format.format(date);
    }
}
