package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An image (native kind 3): decoded from PNG bytes, or a blank mutable one that a script draws into
 * through its DrawBuffer; what was recorded there is drawn onto the image when the image is next
 * used. Its static items hold every object that display lists name by index.
 */
public final class Assets extends PooledObject {
   public static Vector items;
   private Image image;
   private DrawBuffer buffer;

   /** A blank image; drawable gives it a DrawBuffer to draw into. */
   public Assets(int width, int height, boolean drawable) {
      super((byte) 3);
      // createImage(width, height) gives a mutable image, which getImage needs in order to draw
      // the buffer into it.
      image = Image.createImage(width, height);
      if (drawable) {
         buffer = new DrawBuffer();
      }
   }

   public Assets(byte[] png) {
      super((byte) 3);
      image = PngDecoder.decodeImage(png);
   }

   /** The image, with any drawing recorded since the last use applied; null after release. */
   public Image getImage() {
      // This replays and clears the recording only when there is one. PNG images have no buffer,
      // so getGraphics is only ever asked of the mutable image.
      if (buffer != null && buffer.size > 0 && image != null) {
         buffer.paint(image.getGraphics(), null);
         buffer.invalidate();
      }
      return image;
   }

   public int getWidth() {
      return image.getWidth();
   }

   public int getHeight() {
      return image.getHeight();
   }

   public DrawBuffer getDrawBuffer() {
      return buffer;
   }

   public void release() {
      image = null;
      buffer = null;
   }
}
