/*
 * Holds a drawable image, either a whole source image or a composite of rectangular regions cut
 * from it, and paints it with an alpha level and a transform. setAlphaTransform keeps a cached
 * ARGB pixel buffer: it builds the buffer on first need, rewrites the alpha byte of each visible
 * pixel, and rotates or mirrors the buffer by the difference between the requested and current
 * transform, swapping width and height on quarter turns. paint calls it first and then draws the
 * buffer, or draws straight from the source while no buffer exists. After a translucent paint the
 * buffer is dropped, so the next paint rebuilds it from the source.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite extends PooledObject {

    public int width;
    public int height;
    private Assets source;
    private int[] pixels = null;
    private int alpha = 255;
    private int transform = 0;
    protected boolean visible = true;
    protected int anchor = 0;
    private short[][] regions = null;

    /**
     * Each region is a 64-bit record starting at bit 32: source x and y, then end x and end y,
     * which become width and height (end 25 minus start 10 plus 1 gives 16), then the two drawing
     * offsets read with the last flag true, then a 4-bit transform code.
     */
    public Sprite(Assets source, byte[] shape) {
        super((byte) 4);
        if (shape != null) {
            int offset;
            int count = PngDecoder.readFlags(shape);
            regions = new short[count][];
            for (int i = 0; i < count; i++) {
                regions[i] = new short[7];
                offset = 32 + i * 64;
                regions[i][0] = (short) PngDecoder.readBitField(10, shape, offset, false);
                offset += 10;
                regions[i][1] = (short) PngDecoder.readBitField(10, shape, offset, false);
                offset += 10;
                regions[i][2] = (short) (PngDecoder.readBitField(10, shape, offset, false) - regions[i][0] + 1);
                offset += 10;
                regions[i][3] = (short) (PngDecoder.readBitField(10, shape, offset, false) - regions[i][1] + 1);
                offset += 10;
                regions[i][4] = (short) PngDecoder.readBitField(10, shape, offset, true);
                offset += 10;
                regions[i][5] = (short) PngDecoder.readBitField(10, shape, offset, true);
                offset += 10;
                regions[i][6] = (short) PngDecoder.mapTransform(PngDecoder.readBitField(4, shape, offset, false));
            }
            this.width = PngDecoder.readFrameWidth(shape);
            this.height = PngDecoder.readFrameHeight(shape);
        } else {
            // Without a shape the size comes from the source parameter, because the field is only
            // assigned after this.
            this.width = source.getWidth();
            this.height = source.getHeight();
        }
        this.source = source;
    }

    public final void setAlphaTransform(int a, int t) {
        int dt;
        int bt = 0;
        int x;

        if (a < 0) {
            a = 0;
        }
        if (a > 255) {
            a = 255;
        }
        // Zero alpha only hides the sprite; the buffer, alpha and transform are left as they were.
        if (a == 0) {
            visible = false;
            return;
        } else {
            visible = true;
        }
        // A fresh sprite painted at alpha 255 with transform 0 returns here, so no buffer is built
        // and paint draws from the source directly.
        if (this.alpha == a && this.transform == t) {
            return;
        }
        alpha = a;
        a = (a & 0xFF) << 24;

        // transform to apply on top of the current one
        if (this.transform != t) {
            // bt gets 0x10 when the mirror bits differ, and the quarter-turn count goes in its low
            // two bits. The new transform is added to the current one when a mirror changes and
            // subtracted otherwise. Going from 3 back to 0 gives dt of -3, and -3 & 3 is 1, so
            // case 1 runs.
            bt = (t ^ this.transform) & 0x10;
            if (bt != 0) {
                dt = t + this.transform;
            } else {
                dt = t - this.transform;
            }
            bt |= dt & 3;
            this.transform = t;
        }

        if (pixels == null) {
            if (regions != null) {
                Graphics g;
                // The regions are composed on a mutable image filled black and then read back.
                // Because such images are opaque, pure black is afterwards cleared to fully
                // transparent pixels, and this includes any black in the art itself.
                Image temp = Image.createImage(width, height);
                g = temp.getGraphics();
                g.setClip(0, 0, width, height);
                g.setColor(0x000000);
                g.fillRect(0, 0, width, height);
                for (int i = 0; i < regions.length; i++) {
                    g.drawRegion(source.getImage(),
                            regions[i][0],
                            regions[i][1],
                            regions[i][2],
                            regions[i][3],
                            regions[i][6],
                            regions[i][4],
                            regions[i][5],
                            Graphics.TOP | Graphics.LEFT);
                }
                pixels = new int[width * height];
                temp.getRGB(pixels, 0, width, 0, 0, width, height);
                // do transparent
                for (int i = 0; i < pixels.length; i++) {
                    if ((pixels[i] & 0x00FFFFFF) == 0) {
                        pixels[i] = 0;
                    }
                }
            } else {
                pixels = new int[width * height];
                source.getImage().getRGB(pixels, 0, width, 0, 0, width, height);
            }
        }

        // With no reorientation only the alpha byte changes, and fully transparent pixels stay
        // transparent.
        if (bt == 0) {
            for (x = 0; x < pixels.length; x++) {
                if ((pixels[x] & 0xFF000000) != 0) {
                    pixels[x] = (pixels[x] & 0x00FFFFFF) | a;
                }
            }
            return;
        }

        int[] temp = pixels;

        pixels = new int[width * height];

        // Each case writes source pixel (x, y) into a new buffer. Case 1 puts it at row x, column
        // height-1-y; case 2 at the 180-degree position; case 3 at row width-1-x, column y; case
        // 16 mirrors each row; case 17 puts it at row width-1-x, column height-1-y; case 18 flips
        // the order of rows; case 19 puts it at row x, column y. The quarter-turn cases use height
        // as the new row length.
        switch (bt) {
            case 1:
                for (int z = 0, y = 0; y < height; y++, z += width) {
                    for (x = 0, dt = height - y - 1; x < width; x++, dt += height) {
                        pixels[dt] = temp[z + x];
                        if ((pixels[dt] & 0xFF000000) != 0) {
                            pixels[dt] = (pixels[dt] & 0x00FFFFFF) | a;
                        }
                    }
                }
                break;
            case 2:
                for (int z = 0, y = 0; y < height; y++, z += width) {
                    for (x = 0, dt = height * width - y * width - 1; x < width; x++, dt--) {
                        pixels[dt] = temp[z + x];
                         if ((pixels[dt] & 0xFF000000) != 0) {
                            pixels[dt] = (pixels[dt] & 0x00FFFFFF) | a;
                        }
                    }
                }
                break;
            case 3:
                for (int z = 0, y = 0; y < height; y++, z += width) {
                    for (x = 0, dt = (width - 1) * height + y; x < width; x++, dt -= height) {
                        pixels[dt] = temp[z + x];
                         if ((pixels[dt] & 0xFF000000) != 0) {
                            pixels[dt] = (pixels[dt] & 0x00FFFFFF) | a;
                        }
                    }
                }
                break;
            case 16:
                for (int z = 0, y = 0; y < height; y++, z += width) {
                    for (x = 0, dt = (y + 1) * width - 1; x < width; x++, dt--) {
                        pixels[dt] = temp[z + x];
                         if ((pixels[dt] & 0xFF000000) != 0) {
                            pixels[dt] = (pixels[dt] & 0x00FFFFFF) | a;
                        }
                    }
                }
                break;
            case 17:
                for (int z = 0, y = 0; y < height; y++, z += width) {
                    for (x = 0, dt = width * height - y - 1; x < width; x++, dt -= height) {
                        pixels[dt] = temp[z + x];
                         if ((pixels[dt] & 0xFF000000) != 0) {
                            pixels[dt] = (pixels[dt] & 0x00FFFFFF) | a;
                        }
                    }
                }
                break;
            case 18:
                for (int z = 0, y = 0; y < height; y++, z += width) {
                    for (x = 0, dt = (height - y - 1) * width; x < width; x++, dt++) {
                        pixels[dt] = temp[z + x];
                         if ((pixels[dt] & 0xFF000000) != 0) {
                            pixels[dt] = (pixels[dt] & 0x00FFFFFF) | a;
                        }
                    }
                }
                break;
            case 19:
                for (int z = 0, y = 0; y < height; y++, z += width) {
                    for (x = 0, dt = y; x < width; x++, dt += height) {
                        pixels[dt] = temp[z + x];
                         if ((pixels[dt] & 0xFF000000) != 0) {
                            pixels[dt] = (pixels[dt] & 0x00FFFFFF) | a;
                        }
                    }
                }
                break;
        }

        // Swaps width and height without a temporary: width 4 and height 6 give width -2, then
        // height 4, then width 6.
        if (bt == 1 || bt == 3 || bt == 17 || bt == 19) {
            width -= height;
            height += width;
            width = height - width;
        }
    }

    protected final void paint(Graphics g, int x, int y, int a, int t) {
        this.setAlphaTransform(a, t);
        if (!visible) {
            return;
        }

        if (pixels == null) {
            if (regions != null) {
                for (int i = 0; i < regions.length; i++) {
                    g.drawRegion(source.getImage(),
                            regions[i][0],
                            regions[i][1],
                            regions[i][2],
                            regions[i][3],
                            regions[i][6],
                            x + regions[i][4],
                            y + regions[i][5],
                            Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.drawImage(source.getImage(), x, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            int os = 0;
            int w = width;
            int h = height;
            // Negative coordinates are clipped by hand. An x of -3 cuts 3 columns from w and
            // starts reading the buffer at offset 3. A y of -2 cuts 2 rows and adds 2*width to the
            // offset, while width stays the scan length.
            if (x < 0) {
                w = width + x;
                if (w <= 0) {
                    return;
                }
                os = -x;
                x = 0;
            }
            if (y < 0) {
                h = height + y;
                if (h <= 0) {
                    return;
                }
                os += -y * width;
                y = 0;
            }
            g.drawRGB(pixels, os, width, x, y, w, h, true);

            // Dropping the buffer and resetting alpha to 255 means the next call with the same
            // translucent alpha no longer matches, so the buffer is rebuilt from the source on
            // every translucent paint, while opaque transformed buffers stay cached.
            if (source.getImage() != null && alpha < 0xFF) {
                // The fresh copy has the source's orientation, so a quarter turn's swap is undone.
                if ((transform & 1) != 0) {
                    int swap = width;
                    width = height;
                    height = swap;
                }
                pixels = null;
                alpha = 0xFF;
                transform = 0;
            }
        }
    }
}
