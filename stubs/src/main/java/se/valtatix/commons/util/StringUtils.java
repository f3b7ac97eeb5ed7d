/*
 * Stand-in for the maker's commons library (not the maker's code). Joins the string forms of a
 * collection's items with a separator character.
 */
package se.valtatix.commons.util;

import java.util.Collection;

public class StringUtils
{
    private StringUtils()
    {
    }

    /** Joins the items' toString values with the separator, e.g. [10, 0, 19041] and '.' give "10.0.19041". */
    public static String join(Collection<?> items, char separator)
    {
        StringBuilder sb = new StringBuilder();
        for (Object item : items)
        {
            if (sb.length() > 0)
            {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
