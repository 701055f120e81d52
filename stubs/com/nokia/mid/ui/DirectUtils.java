/*
 * Stand-in for the phone's Nokia UI API on MicroEmulator. It draws through the emulator's own
 * J2SE graphics, so it must be loaded by the emulator's class loader, not from the game's jar.
 */
package com.nokia.mid.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEImmutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {

    /**
     * Only the emulator's J2SEDisplayGraphics is accepted, and any other Graphics ends in a
     * ClassCastException, whereas Nokia's library works on any Graphics.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(((J2SEDisplayGraphics) g).getGraphics());
    }

    /** A mutable image filled with argb; it keeps its alpha, so 0 leaves it transparent. */
    public static Image createImage(int width, int height, int argb) {
        ArgbImage image = new ArgbImage(width, height);
        Graphics2D g = image.img.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    static java.awt.Image awtImage(Image img) {
        return img.isMutable() ? ((J2SEMutableImage) img).getImage() : ((J2SEImmutableImage) img).getImage();
    }

    /** The emulator draws mutable images through J2SEMutableImage, which has no alpha of its own. */
    static final class ArgbImage extends J2SEMutableImage {
        final BufferedImage img;

        ArgbImage(int width, int height) {
            super(1, 1);
            img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }

        public Graphics getGraphics() {
            Graphics2D g = img.createGraphics();
            g.setClip(0, 0, img.getWidth(), img.getHeight());
            return new J2SEDisplayGraphics(g, this);
        }

        public java.awt.Image getImage() {
            return img;
        }

        public int getWidth() {
            return img.getWidth();
        }

        public int getHeight() {
            return img.getHeight();
        }
    }

    static final class Direct implements DirectGraphics {
        private final Graphics2D g;

        Direct(Graphics2D g) {
            this.g = g;
        }

        public void setARGBColor(int argbColor) {
            g.setColor(new Color(argbColor, true));
        }

        /**
         * Neither anchor nor manipulation is checked here, unlike Nokia's DirectGraphics, which
         * throws IllegalArgumentException for values it does not allow. Any other rotation value
         * is passed straight to the transform.
         */
        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int w = img.getWidth();
            int h = img.getHeight();
            int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
            boolean turned = rotation == ROTATE_90 || rotation == ROTATE_270;
            int dw = turned ? h : w;
            int dh = turned ? w : h;
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= dw;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= dw / 2;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= dh;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= dh / 2;
            }
            AffineTransform t = new AffineTransform();
            t.translate(x + dw / 2.0, y + dh / 2.0);
            t.rotate(-Math.toRadians(rotation));
            t.scale((manipulation & FLIP_HORIZONTAL) != 0 ? -1 : 1, (manipulation & FLIP_VERTICAL) != 0 ? -1 : 1);
            t.translate(-w / 2.0, -h / 2.0);
            g.drawImage(awtImage(img), t, null);
        }
    }
}
