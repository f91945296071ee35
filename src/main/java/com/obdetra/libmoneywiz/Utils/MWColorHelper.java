/*
 * Gives a stable colour for a numeric index: indices below nine read a fixed RGBA table, and
 * larger ones derive opaque components from the index by modular arithmetic, so the same index
 * always yields the same colour.
 */
package com.obdetra.libmoneywiz.Utils;

import android.graphics.Color;

public class MWColorHelper {

    private static final int PREDEFINED_COLOR_COUNT = 9;
    /**
     * Rows hold red, green, blue and alpha as fractions from 0 to 1, scaled to 0 to 255 on use.
     */
    private static final double[][] colorRGBA = new double[][]{
            {0.3529411852359772, 0.5411764979362488, 1.0, 1.0},
            {0.8941176533699036 ,0.2823529541492462, 0.3294117748737335, 1.0},
            {0.9607843160629272, 0.4901960790157318, 0.27450981736183167,1.0},
            {0.9686274528503418, 0.7411764860153198, 0.3176470696926117, 1.0},
            {0.5333333611488342, 0.7411764860153198, 0.5098039507865906, 1.0},
            {0.3137255012989044, 0.6470588445663452, 0.6431372761726379, 1.0},
            {0.3294117748737335, 0.5254902243614197, 0.7529411911964417, 1.0},
            {0.7176470756530762, 0.4941176474094391, 0.7254902124404907, 1.0},
            {0.32156863808631897, 0.37254902720451355, 0.41960784792900085, 1.0}
    };

    public static int predefinedColor(int number) {

        // Callers must pass a non-negative number, since any value below nine indexes the table
        // directly.
        if (number < PREDEFINED_COLOR_COUNT) {
            int alpha = (int)(255*colorRGBA[number][3]);
            int red = (int)(255*colorRGBA[number][0]);
            int green = (int)(255*colorRGBA[number][1]);
            int blue = (int)(255*colorRGBA[number][2]);
            return Color.argb(alpha, red, green, blue);
        } else {
            int a = 255;
            // While the products don't overflow, each channel lies between 0.2 and just under 1.0;
            // e.g. number 9 gives (9*321+1234)%1000 = 123, so red = 0.2+0.8*0.123 = 0.2984, i.e.
            // 76 out of 255.
            float r = 0.2f + (0.8f) * ((number * 321 + 1234) % 1000 / 1000.0f);
            float g = 0.2f + (0.8f) * ((number * 265 + 9864) % 1000 / 1000.0f);
            float b = 0.2f + (0.8f) * ((number * 827 + 4321) % 1000 / 1000.0f);

            return Color.argb(a, (int)(255*r), (int)(255*g), (int)(255*b));
        }
    }
}
