/*
 * Lists the supported UI languages, each with a two-letter code and a Locale built from it.
 */
package de.calvania.specialpro.preferences;

import java.util.Locale;

public enum  Language {
    GERMAN {
        @Override
        public String getCode() {
            return "de";
        }
    },
    ENGLISH {
        @Override
        public String getCode() {
            return "en";
        }
    },
    POLISH {
        @Override
        public String getCode() {
            return "pl";
        }
    },
    DUTCH {
        @Override
        public String getCode() {
            return "nl";
        }
    },
    SPANISH {
        @Override
        public String getCode() {
            return "es";
        }
    };

    /**
     * Runs for each constant during construction; getCode() returns a literal, so it is usable at
     * this point.
     */
    private final Locale locale = new Locale(getCode());

    public Locale getLocale() {
        return locale;
    }

    abstract public String getCode();

    /**
     * Linear scan over the constants. An unknown or null code returns null.
     */
    public static Language fromCode(String code) {
        for (Language l : values()) {
            if (l.getCode().equals(code)) return l;
        }

        return null;
    }

    /**
     * Returns index 0, the position of GERMAN in values().
     */
    public static int getDefault() {
        return 0;
    }

}
