package com.selnedor.game.util;

import java.io.File;

public final class StringUtils
{
    /**
     * Drops the leading and trailing path separators: "/a/b/" gives "a/b".
     */
    public static String trimPathSeparators(String path)
    {
        int begin = 0;
        int end = path.length();
        while(begin < end && path.charAt(begin) == File.separatorChar)
            begin++;
        while(end > begin && path.charAt(end - 1) == File.separatorChar)
            end--;
        return path.substring(begin, end);
    }
}
