/*
 * Holds fixed integer arrays in the nested Styleable class, grouped by view kind: title, summary,
 * icon, switch, progress, check, text, dialog, slider, scroll and root. There is no behavior here,
 * only constants.
 */
package com.lenovo.lenovoabout;

public final class ResourceIds {

	/**
	 * lenovo_about资源文件相关id
	 * */
    public static final class Styleable {
        /**
         * Each array lists consecutive ascending values. Final fixes only the array reference, so
         * any caller can still overwrite elements at runtime.
         */
        public static final int[] titleAttrs = {2130771968, 2130771969, 2130771970, 2130771971};
        /**
         * Group sizes differ: titleAttrs has 4 entries, summaryAttrs 18 and iconAttrs 11.
         */
        public static final int[] summaryAttrs = {2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988,
                2130771989, 2130771990, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996,
                2130771997, 2130771998, 2130771999, 2130772000};
        public static final int[] iconAttrs = {2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977,
                2130771978, 2130771979, 2130771980, 2130771981, 2130771982};
        
        /**
         * switchAttrs has 5 entries, progressAttrs and checkAttrs 10 each, textAttrs 24,
         * dialogAttrs 16 and sliderAttrs 6.
         */
        public static final int[] switchAttrs = {2130772053, 2130772054, 2130772055, 2130772056, 2130772057};

        public static final int[] progressAttrs = {2130772027, 2130772028, 2130772029, 2130772030, 2130772031, 2130772032,
                2130772033, 2130772034, 2130772035, 2130772036};

        public static final int[] checkAttrs = {2130772043, 2130772044, 2130772045, 2130772046, 2130772047, 2130772048,
                2130772049, 2130772050, 2130772051, 2130772052};
        public static final int[] textAttrs = {2130772002, 2130772003, 2130772004, 2130772005, 2130772006, 2130772007,
                2130772008, 2130772009, 2130772010, 2130772011, 2130772012, 2130772013, 2130772014, 2130772015,
                2130772016, 2130772017, 2130772018, 2130772019, 2130772020, 2130772021, 2130772022, 2130772023,
                2130772024, 2130772025};
        public static final int[] dialogAttrs = {2130772087, 2130772088, 2130772089, 2130772090, 2130772091, 2130772092,
                2130772093, 2130772094, 2130772095, 2130772096, 2130772097, 2130772098, 2130772099, 2130772100,
                2130772101, 2130772102};

        public static final int[] sliderAttrs = {2130772037, 2130772038, 2130772039, 2130772040, 2130772041, 2130772042};
        
        /**
         * A single-element array, like rootAttrs below.
         */
        public static final int[] scrollAttrs = {2130772026};
        
        public static final int[] rootAttrs = {2130772001};
        
    }
    
}
