/*
 * Base for data classes whose equality is field by field. equals uses commons-lang reflection to
 * compare every non-transient field and logs each comparison of two distinct objects under the
 * "Data Set " tag; hashCode stays constant to match. Subclasses also get the feature flags and
 * constants without qualifying them.
 */
package com.lenovo.powercenter.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;

public abstract class DataSet implements  FeatureFlags,  Constants, Cloneable {

    @Override
    public boolean equals(Object object) {

        boolean result = false;
        if (object == null) {
            return result;
        }
        // Names longer than 20 characters are cut to 17 plus "...", which keeps the log line
        // short.
        String classname = StringUtils.abbreviate(object.getClass().getSimpleName(), 20);
        if (object instanceof DataSet) {
            if (object == this) {
                result = true;
            } else {
                DataSet that = (DataSet) object;
                result = EqualsBuilder.reflectionEquals(this, that, new String[0]);
                PowerLog.logIfEnabled("Data Set ", classname + " EQUALS" + "|" + result);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // equals compares field contents, so every data set shares one hash value.
        return 0;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
