// Stand-in under the obfuscated name of commons-lang's ToStringStyle; hands on to
// org.apache.commons.lang3.builder.ToStringStyle.
package a.a.a.a.a;

import org.apache.commons.lang3.builder.ToStringStyle;

public class f {
    public static final f d_3 = new f(ToStringStyle.SHORT_PREFIX_STYLE);

    final ToStringStyle style;

    private f(ToStringStyle style) {
        this.style = style;
    }
}
