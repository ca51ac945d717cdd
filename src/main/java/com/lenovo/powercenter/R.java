package com.lenovo.powercenter;

public final class R {
    public static final class styleable {
        /**
         * 充电控件属性
         */
        public static final int[] Charging = {
            2130771987,
            2130771988,
            2130771989,
            2130771990,
            2130771991
        };
        /**
         * 带选项CheckBoxPreference的属性
         */
        public static final int[] CheckBoxPreference = {
            2130771968,
            2130771969,
            2130771970,
            2130771971,
            2130771972,
            2130771973,
            2130771974,
            2130771975,
            2130771976
        };
        public static final int[] CheckBoxPreferenceDiv = {
            2130771977,
            2130771978,
            2130771979,
            2130771980,
            2130771981,
            2130771982,
            2130771983,
            2130771984,
            2130771985,
            2130771986
        };
        /**
         * 剩余时间控件属性
         */
        public static final int[] RemainTime = {
            2130771992
        };
    };
};
