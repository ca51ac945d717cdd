// Stand-in under the obfuscated name of commons-lang's StringUtils; hands on to
// org.apache.commons.lang3.StringUtils.
package a.a.a.a;

import org.apache.commons.lang3.StringUtils;

public class e {
    public static String a(String str, int maxWidth) {
        return StringUtils.abbreviate(str, maxWidth);
    }
}
