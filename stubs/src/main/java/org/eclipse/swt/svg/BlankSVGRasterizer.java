package org.eclipse.swt.svg;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.internal.image.SVGRasterizer;

/**
 * Stand-in for SWT's SVG rasterizer fragment, which is not on Maven Central: it renders every SVG
 * image (the JFace dialogs' icons among them) as a blank image of the SVG's size.
 */
public class BlankSVGRasterizer implements SVGRasterizer {

    private static final Pattern SIZE = Pattern.compile("<svg[^>]*?\\bwidth=\"(\\d+)[^\"]*\"[^>]*?\\bheight=\"(\\d+)", Pattern.DOTALL);

    @Override
    public ImageData rasterizeSVG(InputStream stream, int zoom) {
        try {
            Matcher size = SIZE.matcher(new String(stream.readAllBytes(), "UTF-8"));
            boolean found = size.find();
            return rasterizeSVG(null, found ? Integer.parseInt(size.group(1)) * zoom / 100 : 16 * zoom / 100,
                    found ? Integer.parseInt(size.group(2)) * zoom / 100 : 16 * zoom / 100);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Could not read the SVG image", e);
        }
    }

    @Override
    public ImageData rasterizeSVG(InputStream stream, int width, int height) {
        ImageData blank = new ImageData(Math.max(1, width), Math.max(1, height), 32, new PaletteData(0xFF00, 0xFF0000, 0xFF000000));
        // The all-zero alpha leaves every pixel transparent, where SWT's rasterizer draws the
        // SVG's content.
        blank.alphaData = new byte[blank.width * blank.height];
        return blank;
    }
}
