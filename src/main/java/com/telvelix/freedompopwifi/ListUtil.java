/*
 * Tells whether a list of strings holds a value, ignoring letter case.
 */
package com.telvelix.freedompopwifi;

import java.util.ArrayList;

/**
 * List helpers.
 */
public class ListUtil {
    /**
     * Returns true at the first match; an empty list or a null value gives false.
     */
    public boolean containsIgnoreCase(ArrayList<String> list, String value) {
        for (String item : list)
            if (item.equalsIgnoreCase(value))
                return true;
        return false;
    }
}
