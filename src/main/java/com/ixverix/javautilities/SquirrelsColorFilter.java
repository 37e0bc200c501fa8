/*
 * Builds an Android color filter from one color, plus static helpers for color math. Colors take
 * three forms: packed ints, int channel arrays in red, green, blue, alpha order with values
 * 0..255, and normalized floats made by dividing by 256. getColorComponents,
 * getNormalizedColorComponents, getAbnormalizedColorComponents and getColor convert between these
 * forms. colorize applies a ColorMatrix in software to one color or to each pixel of a bitmap, and
 * crop, grayscale and rasterize work on whole bitmaps. The per-channel arithmetic helpers take
 * boxed Number arrays and return doubles, so callers box the input with getFloatArray and narrow
 * the result with truncate.
 */
package com.ixverix.javautilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;

import java.nio.IntBuffer;

public class SquirrelsColorFilter
        extends ColorMatrixColorFilter {
    /**
     * Tag for the debug log written by getColorMatrix.
     */
    private static final String TAG =
            "SQ-ColorFilter";
    
    /**
     * Channel count per color and row count of the color matrix. It also serves as column index 4,
     * the offset column, because the matrix has one column more than there are channels.
     */
    private static final int COLOR_COMPONENT_COUNT =
            4;
    
    /**
     * Slot of each channel in every channel array in this class. The same numbers are the row
     * indexes of the matching color matrix rows.
     */
    private static final int COLOR_COMPONENT_INDEX_RED =
            0;
    private static final int COLOR_COMPONENT_INDEX_GREEN =
            1;
    private static final int COLOR_COMPONENT_INDEX_BLUE =
            2;
    private static final int COLOR_COMPONENT_INDEX_ALPHA =
            3;
    
    /**
     * Normalization divisor. Dividing by 256 maps 255 to 0.99609375, not to 1.
     * getAbnormalizedColorComponents multiplies by the same 256, which turns 0.99609375 back into
     * exactly 255.
     */
    private static final int COLOR_COMPONENT_SIZE =
            256;
    /**
     * Log base 2 of 256, which is 8. getColor shifts each channel left by a multiple of this value.
     */
    private static final int COLOR_COMPONENT_BITS =
            (int) getLogarithm(COLOR_COMPONENT_SIZE, 2D);
    
    /**
     * Clamp range used when normalized channels become ints again. A value of 1.0 scales to 256
     * and lands on 255.
     */
    private static final int COLOR_COMPONENT_VALUE_MINIMUM =
            0;
    private static final int COLOR_COMPONENT_VALUE_MAXIMUM =
            255;
    
    /**
     * Read from an identity ColorMatrix so the size matches the platform's 4×5 array of 20
     * entries.
     */
    private static final int COLOR_MATRIX_LENGTH =
            new ColorMatrix().getArray().length;
    /**
     * Entries per matrix row: 20 / 4 = 5. Each row holds four channel coefficients followed by one
     * offset, and this value turns a flat index into a row and a column.
     */
    private static final int COLOR_MATRIX_STRIDE =
            COLOR_MATRIX_LENGTH / COLOR_COMPONENT_COUNT;
    
    /**
     * Packed color the filter was built from. It is Color.TRANSPARENT when the Integer constructor
     * received null.
     */
    private int color;
    /**
     * The same matrix instance passed to the superclass, kept so getColorMatrix() can return it.
     */
    private ColorMatrix colorMatrix;
    
    /**
     * A null color stores Color.TRANSPARENT here. The matrix was built before this runs, and for
     * null the public Integer constructor passes in the identity matrix from
     * getColorMatrix(Integer).
     */
    private SquirrelsColorFilter(ColorMatrix colorMatrix, Integer color) {
        super(colorMatrix);
        
        if (color != null) {
            this.color =
                    color;
        } else {
            this.color =
                    Color.TRANSPARENT;
        }
        
        this.colorMatrix =
                colorMatrix;
    }
    /**
     * The public int constructor's this() call resolves to this overload, so no null check is
     * needed.
     */
    private SquirrelsColorFilter(ColorMatrix colorMatrix, int color) {
        super(colorMatrix);
        
        this.color =
                color;
        this.colorMatrix =
                colorMatrix;
    }
    
    /**
     * The matrix comes from getColorMatrix(int). Its red, green and blue rows have zero
     * coefficients and carry this color's channel in the offset column.
     */
    public SquirrelsColorFilter(int color) {
        this(SquirrelsColorFilter.getColorMatrix(color), color);
    }
    /**
     * A null color gives the identity matrix and a stored color of Color.TRANSPARENT.
     */
    public SquirrelsColorFilter(Integer color) {
        this(SquirrelsColorFilter.getColorMatrix(color), color);
    }
    
    public int getColor() {
        return (
                color
        );
    }
    public ColorMatrix getColorMatrix() {
        return (
                colorMatrix
        );
    }
    
    /**
     * Null maps to a new identity ColorMatrix instead of throwing. Any other value is unboxed into
     * the int overload.
     */
    public static ColorMatrix getColorMatrix(final Integer color) {
        if (color == null) {
            return (
                    new ColorMatrix()
            );
        }
        
        return (
                getColorMatrix(color.intValue())
        );
    }
    /**
     * Fills the 20 entries in row-major order. Rows 0–2 (red, green, blue) get 0 for the four
     * coefficients and that channel's value in column 4. Row 3 (alpha) gets 1 for each
     * coefficient and an offset of 0. Opaque red 0xFFFF0000 gives the rows [0,0,0,0,255],
     * [0,0,0,0,0], [0,0,0,0,0] and [1,1,1,1,0]. The same pass builds a bracketed text form for the
     * log.
     */
    public static ColorMatrix getColorMatrix(final int color) {
        // Row and column start at 0, so the first pass sees no row change and opens no extra
        // bracket.
        int row =
                0;
        int column =
                0;
        
        float[] components =
                new float[COLOR_MATRIX_LENGTH];
        float[] color_components =
                getNormalizedColorComponents(color);

        String color_matrix_string =
                "";
        color_matrix_string +=
                ("[\n");
        color_matrix_string +=
                ("[");
        
        for (int index = 0; (
                index != (
                        COLOR_MATRIX_LENGTH
                )
        ); index++) {
            // A new row starts exactly when the row grows and the column wraps to 0. Index 5, for
            // example, gives row 1, column 0 right after row 0, column 4, and that is where "],"
            // and a fresh "[" go into the log text.
            int row_previous =
                    row;
            int column_previous =
                    column;
            row =
                    (
                            index /
                            COLOR_MATRIX_STRIDE
                    );
            column =
                    (
                            index %
                            COLOR_MATRIX_STRIDE
                    );
            
            if (
                    (
                            row_previous < row
                    ) && (
                        column_previous > column
                    )
                ) {
                color_matrix_string +=
                        ("],\n");
                color_matrix_string +=
                        ("[");
            }

            // Row only ranges from 0 to 3, because 20 entries at stride 5 make four rows. Every
            // entry therefore hits one case, and no default is needed.
            switch (row) {
                case (
                        COLOR_COMPONENT_INDEX_RED
                ):
                case (
                        COLOR_COMPONENT_INDEX_GREEN
                ):
                case (
                        COLOR_COMPONENT_INDEX_BLUE
                ):
                    if (
                            column == (
                                    COLOR_COMPONENT_COUNT
                            )
                        ) {
                        // Column 4 is the offset column, on the platform's 0..255 scale.
                        // color_components is indexed by row because rows and channel arrays
                        // share the red, green, blue order.
                        components[index] =
                                color_components[row] * COLOR_COMPONENT_SIZE;
                    } else {
                        components[index] =
                                (0F);
                    }
                    break;
                case (
                        COLOR_COMPONENT_INDEX_ALPHA
                ):
                    if (
                            column == (
                                    COLOR_COMPONENT_COUNT
                            )
                        ) {
                        // The alpha row has weight 1 on all four inputs and no offset, so it sums
                        // the input channels.
                        components[index] =
                                (0F);
                    } else {
                        components[index] =
                                (1F);
                    }
                    break;
            }
            
            color_matrix_string +=
                    (components[index]);
            // No separator after column 4, so each logged row ends with its offset value.
            if (
                    column != (
                            COLOR_COMPONENT_COUNT
                    )
                ) {
                color_matrix_string +=
                        (", ");
            }
        }

        color_matrix_string +=
                ("]\n");
        color_matrix_string +=
                ("]");
        // The log line is written on every call, including the one inside each public constructor.
        Log.d(TAG, ("Color Matrix:\n" + color_matrix_string));
        
        // The float array is handed straight to the ColorMatrix constructor in the platform's
        // row-major layout.
        return (
                new ColorMatrix(
                        components
                )
        );
    }
    
    /**
     * Lists the stored color's channels in red, green, blue, alpha order. Opaque red gives "<[255,
     * 0, 0, 255]>".
     */
    @Override
    public String toString() {
        return (
                getIntegerArrayString(
                        getColorComponents(
                                color
                        )
                )
        );
    }
    
    /**
     * Computes value1 + (value2 − value1) · percent and clamps it into [value1, value2]. For
     * example, (0, 200, 0.25) gives 50, and a percent of 1.5 gives 300, which clamps to 200. The
     * bounds are passed to getClamp as lower = value1 and upper = value2, so the method expects
     * value1 ≤ value2.
     */
    public static <T extends Number> double getInterpolation(
            @NonNull final T value1,
            @NonNull final T value2,
            @NonNull final T percent
    ) {
        return (
                getClamp(
                        (
                                (
                                        value2.doubleValue() - value1.doubleValue()
                                ) * percent.doubleValue()
                        ) + value1.doubleValue(),
                        value1,
                        value2
                )
        );
    }
    
    /**
     * Change of base: ln(number) / ln(base). getLogarithm(256, 2) supplies the 8 used for
     * COLOR_COMPONENT_BITS.
     */
    public static <T extends Number> double getLogarithm(
            @NonNull final T number,
            @NonNull final T base
    ) {
        return (
                Math.log(
                        number.doubleValue()
                ) / Math.log(
                        base.doubleValue()
                )
        );
    }
    /**
     * Max is applied before min, so upper wins when the bounds cross. (5, 1, 9) gives 5, and (12,
     * 1, 9) gives 9.
     */
    public static <T extends Number> double getClamp(
            @NonNull final T number,
            @NonNull final T lower,
            @NonNull final T upper
    ) {
        return (
                Math.min(
                        upper.doubleValue(),
                        Math.max(lower.doubleValue(), number.doubleValue())
                )
        );
    }
    
    /**
     * Scales and clamps normalized channels to 0..255 before packing, so out-of-range floats
     * cannot spill into neighbouring bytes.
     */
    public static int getColor(
            final float[] channels
    ) {
        return (
                getColor(
                        getAbnormalizedColorComponents(
                                channels
                        )
                )
        );
    }
    /**
     * Each channel is shifted into its byte of the packed ARGB color and OR-ed in: red fills bits
     * 16–23, green 8–15, blue 0–7 and alpha 24–31. Values are not masked, so each must already lie
     * in 0..255. A null array gives Color.TRANSPARENT.
     */
    public static int getColor(
            final int[] channels
    ) {
        int color =
                Color.TRANSPARENT;
        
        if (channels != null) {
            for (int index = 0; (
                    index != (
                            channels.length
                    )
            ); index++) {
                // Example: [0x11, 0x22, 0x33, 0x44] packs to 0x44112233.
                color |=
                        (
                                (
                                        channels[index]
                                ) << (
                                        COLOR_COMPONENT_BITS *
                                        ((COLOR_COMPONENT_INDEX_BLUE - index + COLOR_COMPONENT_COUNT) % COLOR_COMPONENT_COUNT)
                                )
                        );
            }
        }
        
        return (
                color
        );
    }
    
    /**
     * Each channel is multiplied by 256, truncated toward zero, then clamped into 0..255. For
     * example, 0.5 gives 128, 1.2 gives 307 and then 255, and −0.1 gives −25 and then 0. A NaN
     * channel casts to 0, and an infinite one casts to Integer.MAX_VALUE, which clamps to 255.
     * Null input returns null.
     */
    public static int[] getAbnormalizedColorComponents(
            final float[] channels
    ) {
        if (channels == null) {
            return (
                    null
            );
        }
        
        int[] color_components =
                new int[channels.length];
        for (int index = 0; (
                index != (
                        channels.length
                )
        ); index++) {
            color_components[index] =
                    (int) getClamp(
                            (
                                    (int) (
                                            channels[index] *
                                            COLOR_COMPONENT_SIZE
                                    )
                            ),
                            COLOR_COMPONENT_VALUE_MINIMUM,
                            COLOR_COMPONENT_VALUE_MAXIMUM
                    );
        }
        
        return (
                color_components
        );
    }
    /**
     * Divides each 0..255 channel by 256 and keeps the red, green, blue, alpha order. A channel of
     * 128 becomes 0.5.
     */
    public static float[] getNormalizedColorComponents(
            final int color
    ) {
        int[] color_components =
                getColorComponents(
                        color
                );
        float[] channels =
                new float[color_components.length];
        
        for (int index = 0; (
                index != (
                        color_components.length
                )
        ); index++) {
            // The 1F factor forces float division. Integer division would turn every channel below
            // 256 into 0.
            channels[index] =
                    (
                            (
                                    (
                                            color_components[index]
                                    ) /
                                    (
                                            1F *
                                            COLOR_COMPONENT_SIZE
                                    )
                            )
                    );
        }
        
        return (
                channels
        );
    }
    
    /**
     * Splits a packed color with the platform Color accessors into a four-slot array ordered by
     * the COLOR_COMPONENT_INDEX constants.
     */
    public static int[] getColorComponents(
            final int color
    ) {
        int[] channels =
                new int[COLOR_COMPONENT_COUNT];
        
        for (int index = 0; (
                index != (
                        channels.length
                )
        ); index++) {
            // The switch ties each slot to its constant, so renumbering the constants reorders
            // every channel array in the class.
            switch (index) {
                case (
                        COLOR_COMPONENT_INDEX_RED
                ):
                    channels[index] =
                            (
                                    Color.red(
                                            color
                                    )
                            );
                    break;
                case (
                        COLOR_COMPONENT_INDEX_GREEN
                ):
                    channels[index] =
                            (
                                    Color.green(
                                            color
                                    )
                            );
                    break;
                case (
                        COLOR_COMPONENT_INDEX_BLUE
                ):
                    channels[index] =
                            (
                                    Color.blue(
                                            color
                                    )
                            );
                    break;
                case (
                        COLOR_COMPONENT_INDEX_ALPHA
                ):
                    channels[index] =
                            (
                                    Color.alpha(
                                            color
                                    )
                            );
                    break;
            }
        }
        
        return (
                channels
        );
    }
    
    /**
     * Formats a primitive float array by boxing it first. Null gives "<NULL>".
     */
    public static String getFloatArrayString(
            @Nullable final float[] color_components
    ) {
        return (
                getObjectArrayString(
                        getFloatArray(
                                color_components
                        )
                )
        );
    }
    /**
     * Boxing is needed because the arithmetic helpers accept only Number arrays. Null input
     * returns null.
     */
    public static Float[] getFloatArray(
            @Nullable final float[] color_components
    ) {
        if (color_components == null) {
            return (
                    null
            );
        }
        
        Float[] color_components_wrapped =
                new Float[
                        color_components.length
                        ];
        for (int index = 0; (
                index != (
                        color_components.length
                )
        ); index++) {
            color_components_wrapped[index] =
                    (color_components[index]);
        }
        
        return (
                color_components_wrapped
        );
    }
    
    /**
     * Integer counterpart of getFloatArrayString. toString() uses it for the stored color.
     */
    public static String getIntegerArrayString(
            @Nullable final int[] color_components
    ) {
        return (
                getObjectArrayString(
                        getIntegerArray(
                                color_components
                        )
                )
        );
    }
    /**
     * Boxes each int so getObjectArrayString can format it. Null input returns null.
     */
    public static Integer[] getIntegerArray(
            @Nullable final int[] color_components
    ) {
        if (color_components == null) {
            return (
                    null
            );
        }
        
        Integer[] color_components_wrapped =
                new Integer[
                        color_components.length
                        ];
        for (int index = 0; (
                index != (
                        color_components.length
                )
        ); index++) {
            color_components_wrapped[index] =
                    color_components[index];
        }
        
        return (
                color_components_wrapped
        );
    }
    
    /**
     * Produces "<[a, b, c]>", writes "NULL" for null elements, and returns "<NULL>" for a null
     * array. An empty array gives "<[]>".
     */
    public static <T> String getObjectArrayString(
            @Nullable final T[] color_components
    ) {
        String color_components_string =
                "";
        
        if (color_components == null) {
            color_components_string +=
                    ("<NULL>");
        } else {
            color_components_string +=
                    ("<[");
            
            for (int index = 0; (
                    index != (
                            color_components.length
                    )
            ); index++) {
                T color_component =
                        color_components[index];
                
                if (color_component == null) {
                    color_components_string +=
                            ("NULL");
                } else {
                    color_components_string +=
                            (
                                    color_component.toString()
                            );
                }
                
                // The separator is skipped only after the last element.
                if (
                        index != (
                                color_components.length -
                                1
                        )
                        ) {
                    color_components_string +=
                            (", ");
                }
            }
            
            color_components_string +=
                    ("]>");
        }
        
        return (
                color_components_string
        );
    }
    
    /**
     * Copies the bitmap's raw pixel bytes into a new IntBuffer. Capacity is the byte count divided
     * by 4, which is one int per pixel for 4-byte configs. Returns null for a null bitmap.
     */
    public static IntBuffer getPixels(
            @Nullable final Bitmap bitmap_raster
    ) {
        IntBuffer raster_pixels =
                null;

        if (bitmap_raster != null) {
            raster_pixels =
                    IntBuffer.allocate(
                            bitmap_raster.getByteCount() / 4
                    );
            bitmap_raster.copyPixelsToBuffer(
                    raster_pixels
            );
        }
        
        return (
                raster_pixels
        );
    }
    
    /**
     * Defaults to ARGB_8888, which uses four bytes per pixel.
     */
    public static Bitmap rasterize(
            @Nullable Drawable drawable
    ) {
        return (
                rasterize(
                        drawable,
                        Bitmap.Config.ARGB_8888
                )
        );
    }
    /**
     * Draws the drawable at its intrinsic size into a new bitmap of the given config. A null
     * drawable returns null. Bitmap.createBitmap rejects a width or height that is not positive,
     * so a drawable that reports no intrinsic size (−1) makes this throw.
     */
    public static Bitmap rasterize(
            @Nullable Drawable drawable,
            @NonNull final Bitmap.Config config
    ) {
        Bitmap bitmap =
                null;

        if (drawable != null) {
            // Below Lollipop the drawable is wrapped and mutated before drawing. Only the local
            // reference changes; the caller still holds the unwrapped drawable.
            if (
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                ) {
                drawable =
                        DrawableCompat.wrap(
                                drawable
                        ).mutate();
            }

            bitmap =
                    (
                            Bitmap.createBitmap(
                                    drawable.getIntrinsicWidth(),
                                    drawable.getIntrinsicHeight(),
                                    config
                            )
                    );
            Canvas canvas =
                    new Canvas(
                            bitmap
                    );
            // Bounds cover the whole canvas, so the drawable fills the bitmap instead of drawing
            // with whatever bounds it had before.
            drawable.setBounds(
                    0,
                    0,
                    canvas.getWidth(),
                    canvas.getHeight()
            );
            drawable.draw(
                    canvas
            );
        }

        return (
                bitmap
        );
    }
    
    /**
     * Applies a 4×5 matrix in software on normalized channels. Each output channel is the row's
     * offset in column 4 plus the sum of its four coefficients times the input channels, and the
     * offsets, which getColorMatrix writes on the platform's 0..255 scale, are divided by 256. With
     * getColorMatrix(0xFFFF0000) and opaque white, red is 0.99609375, green and blue are 0, and
     * alpha is 4 × 0.99609375 = 3.984375. Scaling and clamping then give channels [255, 0, 0,
     * 255]. A null matrix returns the color unchanged.
     */
    public static int colorize(
            final int color,
            @Nullable final ColorMatrix color_filter
    ) {
        if (color_filter == null) {
            return (
                    color
            );
        }
        
        // getArray() is laid out row by row, five floats per row.
        final float[] matrix =
                color_filter.getArray();
        float[] color_components =
                getNormalizedColorComponents(
                        color
                );
        float[] color_components_filtered =
                new float[
                        color_components.length
                        ];

        for (int index_output = 0; (
                index_output != (
                        color_components.length
                )
        ); index_output++) {
            // Output channel i's row begins at index i × 5.
            final int index_lookup =
                    (
                            (
                                    index_output
                            ) * (
                                    COLOR_MATRIX_STRIDE
                            )
                    );
            // Starts from the row's offset, which sits at lookup + 4 because there are four
            // channels, brought from the platform's 0..255 scale to the normalized one.
            float color_component_filtered =
                    (
                            (
                                    matrix[
                                            (
                                                    index_lookup
                                            ) + (
                                                    color_components.length
                                            )
                                            ]
                            ) / COLOR_COMPONENT_SIZE
                    );

            for (int index_input = 0; (
                    index_input != (
                            color_components.length
                    )
            ); index_input++) {
                final int offset =
                        (
                                index_lookup +
                                index_input
                        );
                
                // The coefficient for input channel index_input sits at column index_input of the
                // row.
                color_component_filtered +=
                        (
                                (
                                        matrix[offset]
                                ) * (
                                        color_components[index_input]
                                )
                        );
            }

            color_components_filtered[index_output] =
                    color_component_filtered;
        }
        
        // Packing goes through the float path, so results above 1 or below 0 clamp to 255 or 0.
        return (
                getColor(
                        color_components_filtered
                )
        );
    }
    
    /**
     * Writes into a new bitmap of the same size and config, so the source is unchanged. Each pixel
     * goes through colorize(int, ColorMatrix), so a null matrix yields a pixel-for-pixel copy. A
     * null bitmap returns null.
     */
    public static Bitmap colorize(
            @Nullable final Bitmap bitmap,
            @Nullable final ColorMatrix color_filter
    ) {
        if (bitmap == null) {
            return (
                    null
            );
        }
        
        final Bitmap bitmap_filtered =
                Bitmap.createBitmap(
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        bitmap.getConfig()
                );
        for (int x = 0; (
                x != (
                        bitmap.getWidth()
                )
        ); x++) {
            for (int y = 0; (
                    y != (
                            bitmap.getHeight()
                    )
            ); y++) {
                // Pixels are always read from the source bitmap, so earlier writes never feed
                // later reads.
                final int color =
                        bitmap.getPixel(x, y);
                final int color_filtered =
                        colorize(color, color_filter);
                bitmap_filtered.setPixel(
                        x,
                        y,
                        color_filtered
                );
            }
        }
        
        return (
                bitmap_filtered
        );
    }
    
    /**
     * Finds the smallest rectangle holding every pixel whose alpha byte is above 0 and returns
     * that region as a new bitmap. Returns null when the bitmap is null or has no such pixel.
     */
    public static Bitmap crop(
            @Nullable final Bitmap bitmap
    ) {
        if (bitmap == null) {
            return (
                    null
            );
        }
        
        // Lower bounds start past the last index and upper bounds start at −1, so any qualifying
        // pixel moves all four. If none qualifies, upper stays below lower.
        int x_lower =
                bitmap.getWidth();
        int x_upper =
                -1;
        int y_lower =
                bitmap.getHeight();
        int y_upper =
                -1;
        
        for (int x = 0; (
                x != (
                        bitmap.getWidth()
                )
        ); x++) {
            for (int y = 0; (
                    y != (
                            bitmap.getHeight()
                    )
            ); y++) {
                final int pixel =
                        bitmap.getPixel(
                                x,
                                y
                        );
                // Alpha occupies bits 24–31 of the packed pixel. The mask removes the sign bits
                // that the arithmetic shift copies in.
                final int color_alpha =
                        ((pixel >> 24) & 0b11111111);
                
                if (
                        color_alpha > 0
                ) {
                    if (x < x_lower) {
                        x_lower =
                                x;
                    }
                    if (x > x_upper) {
                        x_upper =
                                x;
                    }
                    if (y < y_lower) {
                        y_lower =
                                y;
                    }
                    if (y > y_upper) {
                        y_upper =
                                y;
                    }
                }
            }
        }
        
        // True only when no pixel had alpha above 0.
        if (
                (
                        x_upper < x_lower
                ) || (
                        y_upper < y_lower
                    )
                ) {
            return (
                    null
            );
        }
        
        // Bounds are inclusive, hence the +1. Qualifying pixels only at (2,3) and (5,7) give a 4 ×
        // 5 region starting at (2,3).
        return (
                Bitmap.createBitmap(
                        bitmap,
                        x_lower,
                        y_lower,
                        (
                                (
                                        x_upper - x_lower
                                ) + 1
                        ),
                        (
                                (
                                        y_upper - y_lower
                                ) + 1
                        )
                )
        );
    }
    
    /**
     * Rewrites the bitmap in place. Every pixel becomes a gray whose level is its largest red,
     * green or blue channel, with full alpha, so 10, 200, 50 becomes 200, 200, 200. Returns false
     * and changes nothing when the context or the bitmap is null. setPixel requires a mutable
     * bitmap.
     */
    public static boolean grayscale(
            final Context context,
            final Bitmap bitmap
    ) {
        if (
                (
                        context != null
                ) && (
                        bitmap != null
                )
                ) {
            // The platform black has only its alpha byte set. AND-ing a pixel with its complement
            // clears the pixel's alpha, and OR-ing with it sets alpha to full.
            final int alpha_mask =
                    ContextCompat.getColor(
                            context,
                            android.R.color.black
                    );
            
            for (int x = 0; (
                    x != (
                            bitmap.getWidth()
                    )
            ); x++) {
                for (int y = 0; (
                        y != (
                                bitmap.getHeight()
                        )
                ); y++) {
                    // Alpha is cleared first so the pixel's own alpha never wins the maximum; only
                    // red, green and blue compete.
                    final int color =
                            (
                                    bitmap.getPixel(
                                            x,
                                            y
                                    ) &
                                    ~(
                                            alpha_mask
                                    )
                            );
                    // Every channel takes the largest channel value of the pixel
                    final double[] color_components =
                            maximumClamp(
                                    getFloatArray(
                                            getNormalizedColorComponents(
                                                    color
                                            )
                                    )
                            );
                    
                    // All four channels carry the same value, so the byte order getColor uses does
                    // not change the result. The OR then forces the alpha byte to full, so every
                    // pixel, including a fully transparent one, comes out fully opaque.
                    final int color_filtered =
                            (
                                    (
                                            getColor(
                                                    truncate(
                                                            color_components
                                                    )
                                            )
                                    ) | (
                                            alpha_mask
                                    )
                            );
                    
                    bitmap.setPixel(
                            x,
                            y,
                            color_filtered
                    );
                }
            }
            
            // True whenever the loops ran, even for an empty bitmap.
            return (
                    true
            );
        }
        
        return (
                false
        );
    }
    
    /**
     * Adds two colors channel by channel on the normalized scale, alpha included, then scales back
     * and clamps. Red 200 plus red 100 gives 300/256, which becomes 300 and clamps to 255.
     */
    public static int addColors(
            final int color_1,
            final int color_2
    ) {
        return (
                getColor(
                        truncate(
                                add(
                                        getFloatArray(
                                                getNormalizedColorComponents(
                                                        color_1
                                                )
                                        ),
                                        getFloatArray(
                                                getNormalizedColorComponents(
                                                        color_2
                                                )
                                        )
                                )
                        )
                )
        );
    }
    
    /**
     * Per-channel difference. Results below zero clamp to 0, so 100 − 200 gives 0.
     */
    public static int subtractColors(
            final int color_1,
            final int color_2
    ) {
        return (
                getColor(
                        truncate(
                                subtract(
                                        getFloatArray(
                                                getNormalizedColorComponents(
                                                        color_1
                                                )
                                        ),
                                        getFloatArray(
                                                getNormalizedColorComponents(
                                                        color_2
                                                )
                                        )
                                )
                        )
                )
        );
    }
    
    /**
     * Per-channel product of normalized values. 128 and 128 give 0.5 × 0.5 = 0.25, which is stored
     * as 64.
     */
    public static int multiplyColors(
            final int color_1,
            final int color_2
    ) {
        return (
                getColor(
                        truncate(
                                multiply(
                                        getFloatArray(
                                                getNormalizedColorComponents(
                                                        color_1
                                                )
                                        ),
                                        getFloatArray(
                                                getNormalizedColorComponents(
                                                        color_2
                                                )
                                        )
                                )
                        )
                )
        );
    }
    
    /**
     * Per-channel quotient of normalized values. 64 ÷ 128 gives 0.25 / 0.5 = 0.5, stored as 128. A
     * zero divisor gives infinity, which clamps to 255, or NaN for 0 ÷ 0, which casts to 0.
     */
    public static int divideColors(
            final int color_1,
            final int color_2
    ) {
        return (
                getColor(
                        truncate(
                                divide(
                                        getFloatArray(
                                                getNormalizedColorComponents(
                                                        color_1
                                                )
                                        ),
                                        getFloatArray(
                                                getNormalizedColorComponents(
                                                        color_2
                                                )
                                        )
                                )
                        )
                )
        );
    }
    
    /**
     * Sets every element to the array's largest value; grayscale relies on this. An empty array
     * makes maximum unbox a null Double and throw NullPointerException.
     */
    public static <T extends Number> double[] maximumClamp(
            final T[] color_components
    ) {
        final double[] color_components_filtered =
                new double[
                        color_components.length
                        ];
        
        final double upper =
                maximum(color_components);
        
        for (int index = 0; (
                index != (
                        color_components.length
                )
        ); index++) {
            color_components_filtered[index] =
                    upper;
        }
        
        return (
                color_components_filtered
        );
    }
    /**
     * Same as maximumClamp, but uses the smallest value.
     */
    public static <T extends Number> double[] minimumClamp(
            final T[] color_components
    ) {
        final double[] color_components_filtered =
                new double[
                        color_components.length
                        ];
        
        final double lower =
                minimum(color_components);
        
        for (int index = 0; (
                index != (
                        color_components.length
                )
        ); index++) {
            color_components_filtered[index] =
                    lower;
        }
        
        return (
                color_components_filtered
        );
    }
    
    /**
     * Seeds from the first element through the null check, so no sentinel is needed and negative
     * values work. An empty array leaves the Double null, and unboxing it into the double return
     * throws NullPointerException.
     */
    public static <T extends Number> double maximum(
            final T[] color_components
    ) {
        Double color_component_maximum =
                null;
        
        for (int index = 0; (
                index != (
                        color_components.length
                )
        ); index++) {
            if (color_component_maximum == null) {
                color_component_maximum =
                        (color_components[index].doubleValue());
            } else if (
                    color_components[index].doubleValue() >
                    (
                            color_component_maximum
                    )
                    ) {
                color_component_maximum =
                        (color_components[index].doubleValue());
            }
        }
        
        return (
                color_component_maximum
        );
    }
    /**
     * Mirror of maximum, including the NullPointerException on an empty array.
     */
    public static <T extends Number> double minimum(
            final T[] color_components
    ) {
        Double color_component_minimum =
                null;
        
        for (int index = 0; (
                index != (
                        color_components.length
                )
        ); index++) {
            if (color_component_minimum == null) {
                color_component_minimum =
                        (color_components[index].doubleValue());
            } else if (
                    color_components[index].doubleValue() <
                    (
                            color_component_minimum
                    )
                    ) {
                color_component_minimum =
                        (color_components[index].doubleValue());
            }
        }
        
        return (
                color_component_minimum
        );
    }
    
    /**
     * Element-wise maximum. The result length follows the first array, so a shorter second array
     * throws ArrayIndexOutOfBoundsException, and extra elements of a longer one are ignored.
     */
    public static <T extends Number> double[] maximum(
            final T[] colors_components_1,
            final T[] colors_components_2
    ) {
        final double[] color_components_filtered =
                new double[
                        colors_components_1.length
                        ];
        
        for (int index = 0; (
                index != (
                        colors_components_1.length
                )
        ); index++) {
            color_components_filtered[index] =
                    (
                            Math.max(
                                    colors_components_1[index].doubleValue(),
                                    colors_components_2[index].doubleValue()
                            )
                    );
        }
        
        return (
                color_components_filtered
        );
    }
    /**
     * Element-wise minimum, with the same length rule as the pairwise maximum.
     */
    public static <T extends Number> double[] minimum(
            final T[] colors_components_1,
            final T[] colors_components_2
    ) {
        final double[] color_components_filtered =
                new double[
                        colors_components_1.length
                        ];
        
        for (int index = 0; (
                index != (
                        colors_components_1.length
                )
        ); index++) {
            color_components_filtered[index] =
                    (
                            Math.min(
                                    colors_components_1[index].doubleValue(),
                                    colors_components_2[index].doubleValue()
                            )
                    );
        }
        
        return (
                color_components_filtered
        );
    }
    
    /**
     * Element-wise sum, with the same length rule as the pairwise maximum.
     */
    public static <T extends Number> double[] add(
            final T[] colors_components_1,
            final T[] colors_components_2
    ) {
        final double[] color_components_filtered =
                new double[
                        colors_components_1.length
                        ];
        
        for (int index = 0; (
                index != (
                        colors_components_1.length
                )
        ); index++) {
            color_components_filtered[index] =
                    (
                            colors_components_1[index].doubleValue() +
                            colors_components_2[index].doubleValue()
                    );
        }
        
        return (
                color_components_filtered
        );
    }
    
    /**
     * Element-wise difference, first minus second, with the same length rule.
     */
    public static <T extends Number> double[] subtract(
            final T[] colors_components_1,
            final T[] colors_components_2
    ) {
        final double[] color_components_filtered =
                new double[
                        colors_components_1.length
                        ];
        
        for (int index = 0; (
                index != (
                        colors_components_1.length
                )
        ); index++) {
            color_components_filtered[index] =
                    (
                            colors_components_1[index].doubleValue() -
                            colors_components_2[index].doubleValue()
                    );
        }
        
        return (
                color_components_filtered
        );
    }
    
    /**
     * Element-wise product, with the same length rule.
     */
    public static <T extends Number> double[] multiply(
            final T[] colors_components_1,
            final T[] colors_components_2
    ) {
        final double[] color_components_filtered =
                new double[
                        colors_components_1.length
                        ];
        
        for (int index = 0; (
                index != (
                        colors_components_1.length
                )
        ); index++) {
            color_components_filtered[index] =
                    (
                            colors_components_1[index].doubleValue() *
                            colors_components_2[index].doubleValue()
                    );
        }
        
        return (
                color_components_filtered
        );
    }
    
    /**
     * Element-wise quotient under double rules: a zero divisor gives infinity or NaN rather than
     * an exception.
     */
    public static <T extends Number> double[] divide(
            final T[] colors_components_1,
            final T[] colors_components_2
    ) {
        final double[] color_components_filtered =
                new double[
                        colors_components_1.length
                        ];
        
        for (int index = 0; (
                index != (
                        colors_components_1.length
                )
        ); index++) {
            color_components_filtered[index] =
                    (
                            colors_components_1[index].doubleValue() /
                            colors_components_2[index].doubleValue()
                    );
        }
        
        return (
                color_components_filtered
        );
    }
    
    /**
     * Narrows each double to float, the form getColor(float[]) accepts.
     */
    public static float[] truncate(
            final double[] color_components
    ) {
        final float[] color_components_truncated =
                new float[
                        color_components.length
                        ];
        
        for (int index = 0; (
                index != (
                        color_components.length
                )
        ); index++) {
            color_components_truncated[index] =
                    (
                            (float) color_components[index]
                    );
        }
        
        return (
                color_components_truncated
        );
    }
}
