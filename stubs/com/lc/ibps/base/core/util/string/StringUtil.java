package com.lc.ibps.base.core.util.string;

/**
 * Stand-in for the host platform's string utility, which is not published: only the member this
 * module calls.
 */
public class StringUtil {

    /**
     * Joins the text of the arguments in order; a null argument gives "null".
     */
    public static String build(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            sb.append(arg);
        }
        return sb.toString();
    }
}
