package unnamed;

/** A rectangle (native kind 5); the static helpers serve the loop's dirty-region work. */
public final class Rect extends PooledObject {
   public int x;
   public int y;
   public int width;
   public int height;

   public Rect(int x, int y, int width, int height) {
      super((byte) 5);
      setBounds(x, y, width, height);
   }

   public Rect(Rect other) {
      this(other.x, other.y, other.width, other.height);
   }

   public void setBounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public void copyFrom(Rect other) {
      setBounds(other.x, other.y, other.width, other.height);
   }

   public void translate(int dx, int dy) {
      x += dx;
      y += dy;
   }

   /**
    * A zero or negative width or height counts as empty; union treats such a side as absent.
    */
   public boolean isEmpty() {
      return width <= 0 || height <= 0;
   }

   /** Centres this rectangle across other's width, or with end set puts it against other's right edge. */
   public void alignHorizontally(Rect other, boolean end) {
      // Integer division truncates: other at x 0 and width 240 with width 21 gives x 109, leaving
      // 109 pixels on the left and 110 on the right. With end set, x is 219.
      x = end ? other.x + other.width - width : other.x + (other.width - width) / 2;
   }

   /** Centres this rectangle across other's height, or with end set puts it against other's bottom edge. */
   public void alignVertically(Rect other, boolean end) {
      y = end ? other.y + other.height - height : other.y + (other.height - height) / 2;
   }

   /** Stores a and b's overlap in dst (which may be a or b); false when they do not overlap. */
   public static boolean intersect(Rect dst, Rect a, Rect b) {
      int left = Math.max(a.x, b.x);
      int top = Math.max(a.y, b.y);
      int right = Math.min(a.x + a.width, b.x + b.width);
      int bottom = Math.min(a.y + a.height, b.y + b.height);
      // Rectangles that only touch at an edge do not overlap, and dst is left unchanged.
      if (right <= left || bottom <= top) {
         return false;
      }
      // Every value is worked out before dst is written, so dst may be a or b.
      dst.setBounds(left, top, right - left, bottom - top);
      return true;
   }

   /** Stores the box around a and b in dst (which may be a or b); an empty side gives the other. */
   public static void union(Rect dst, Rect a, Rect b) {
      if (a.isEmpty()) {
         dst.copyFrom(b);
      } else if (!b.isEmpty()) {
         int left = Math.min(a.x, b.x);
         int top = Math.min(a.y, b.y);
         int right = Math.max(a.x + a.width, b.x + b.width);
         int bottom = Math.max(a.y + a.height, b.y + b.height);
         dst.setBounds(left, top, right - left, bottom - top);
      } else if (dst != a) {
         dst.copyFrom(a);
      }
   }

   /** True when inner lies wholly inside outer. */
   public static boolean contains(Rect inner, Rect outer) {
      // Shared edges count as inside.
      return inner.x >= outer.x && inner.y >= outer.y && inner.x + inner.width <= outer.x + outer.width
            && inner.y + inner.height <= outer.y + outer.height;
   }

   /**
    * Strict comparisons, so touching rectangles do not intersect, as in intersect.
    */
   public static boolean intersects(Rect a, Rect b) {
      return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
   }
}
