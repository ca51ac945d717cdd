// Stand-in under the obfuscated name of commons-lang's ToStringBuilder; hands on to
// org.apache.commons.lang3.builder.ToStringBuilder.
package a.a.a.a.a;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class e {
    private final ToStringBuilder builder;

    public e(Object object) {
        builder = new ToStringBuilder(object);
    }

    public e a(String fieldName, int value) {
        builder.append(fieldName, value);
        return this;
    }

    public static String b(Object object, f style) {
        return ToStringBuilder.reflectionToString(object, style.style);
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
