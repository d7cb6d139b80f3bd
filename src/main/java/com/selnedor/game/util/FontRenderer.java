/*
 * Renders text to ARGB pixel arrays with a typeface taken from the system font folder or chosen by
 * family name. initTypeface sets the m_typeface shared by every Paint that newPaint builds, so
 * glyph checks and rendering use Typeface.DEFAULT until it is called. enumSysFontNames returns the
 * same extension-less names that initTypeface looks up as files in that folder.
 */
package com.selnedor.game.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Renders text for the engine with a system typeface into A8R8G8B8 pixels.
 */
public class FontRenderer
{
    /**
     * Resolved once from the system root directory; listing and loading both read from it.
     */
    private static final File FONTS_DIR = new File(Environment.getRootDirectory(), "fonts");

    private Typeface m_typeface = Typeface.DEFAULT;

    /**
     * The font files of the system, named without their extension, sorted.
     */
    public String[] enumSysFontNames()
    {
        List<String> names = new ArrayList<String>();
        File[] files = FONTS_DIR.listFiles();
        if(files != null)
        {
            for(File file : files)
            {
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                // dot > 0 skips names such as ".ttf" that have nothing before the dot; the
                // case-insensitive match turns "Roboto.TTF" into "Roboto".
                if(dot > 0 && name.substring(dot).matches("(?i)\\.(ttf|otf|ttc)"))
                    names.add(name.substring(0, dot));
            }
        }
        Collections.sort(names);
        return names.toArray(new String[names.size()]);
    }

    /**
     * A system font file's name, or a family name such as "serif" or "monospace".
     */
    public void initTypeface(String typeface_name)
    {
        // Tries the extensions in order, so a name with both a .ttf and an .otf file loads the
        // .ttf; a name with no matching file falls through to Typeface.create as a family name.
        for(String extension : new String[] {".ttf", ".otf", ".ttc"})
        {
            File file = new File(FONTS_DIR, typeface_name + extension);
            if(file.isFile())
            {
                m_typeface = Typeface.createFromFile(file);
                return;
            }
        }
        m_typeface = Typeface.create(typeface_name, Typeface.NORMAL);
    }

    public boolean hasSymbol(char ch)
    {
        // Size and color do not decide whether a glyph exists, so fixed values are enough here.
        return newPaint(12, 0, false).hasGlyph(String.valueOf(ch));
    }

    /**
     * The text on one line, as tall as the font's ascent and descent and as wide as its advance.
     */
    public ImageBuffer renderA8R8G8B8Text(String text, float size_in_pix, int color, boolean use_antialiasing)
    {
        Paint paint = newPaint(size_in_pix, color, use_antialiasing);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Both sides are rounded up so no partial pixel is clipped; ascent is negative, so an
        // ascent of -9.3 and a descent of 2.4 give a height of ceil(11.7) = 12.
        int width = (int)Math.ceil(paint.measureText(text));
        int height = (int)Math.ceil(metrics.descent - metrics.ascent);
        if(text.isEmpty() || width <= 0 || height <= 0)
            return ImageBuffer.empty();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The baseline sits at -ascent, so the tallest glyphs start at row 0.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        int[] pixels = new int[width * height];
        // The stride equals the width, so rows are packed with no padding, in the order
        // ImageBuffer expects.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels have already been copied out, so the bitmap's memory can be released at once.
        bitmap.recycle();
        return new ImageBuffer(width, height, pixels);
    }

    private Paint newPaint(float size_in_pix, int color, boolean use_antialiasing)
    {
        Paint paint = new Paint();
        paint.setTypeface(m_typeface);
        paint.setTextSize(size_in_pix);
        paint.setColor(color);
        paint.setAntiAlias(use_antialiasing);
        return paint;
    }
}
