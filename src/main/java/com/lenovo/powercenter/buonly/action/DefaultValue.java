/*
 * Declares two Boolean constants, both false, as the power center's own built-in default values.
 */
package com.lenovo.powercenter.buonly.action;

/**
 *
 * power center 自定义的默认值
 */
public interface DefaultValue {

    Boolean CLEAR_SYS_APP = false;
    /**
     * 添加到断网白名单－爱能安全
     */
    Boolean DISABLE_LESAFE_WHITELIST = false;

}
