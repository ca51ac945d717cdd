// Stand-in under the obfuscated name of commons-lang's EqualsBuilder; hands on to
// org.apache.commons.lang3.builder.EqualsBuilder.
package a.a.a.a.a;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class b {
    public static boolean a(Object lhs, Object rhs, String[] excludeFields) {
        return EqualsBuilder.reflectionEquals(lhs, rhs, excludeFields);
    }
}
