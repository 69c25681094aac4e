/*
 * Runs the full-screen game canvas. The constructor reads configuration, paints the logo with a
 * loading strip and starts a worker thread on this object. The worker waits for the logo paint to
 * clear showingLogo. It then creates the engine, parses the virtual keypad layout, loads the
 * program chunks from a resource and runs the entry routine until it returns or throws.
 * renderFrame paints only when paintComplete is false, choosing between the logo, the loading
 * strip in overlay mode, and the game sprites with the optional keypad on top. Key and visibility
 * events go to GameCore once it exists, and release stops everything and clears the shared
 * statics.
 */
package unnamed;

import com.garsazo.dotama.bootstrap.AEEMidlet;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   public static GameScreen instance;
   /**
    * Set by release; at the end of run it decides whether the worker destroys the app or only
    * shuts the game core down.
    */
   private static boolean shuttingDown;
   private static Thread worker;
   public static boolean failed;
   public Engine engine;
   private static Image logoImage;
   private static boolean showingLogo;
   /**
    * Cleared to request a paint; every renderFrame branch sets it back, so each clear yields at
    * most one drawn frame.
    */
   public static boolean paintComplete = true;
   private static int logoY;
   private static String loadingText;
   /**
    * Once Utils.viewport is set, drawLoadingScreen copies its rectangle into these fields.
    */
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   /**
    * When true and the logo is done, renderFrame draws only the loading strip instead of the game.
    */
   public static boolean overlayMode;
   private int selOffsetX;
   private int selOffsetY;
   private int keyCount;
   private int[] keyCodes;
   private Rect[] keyRects;
   private static Image keypadImage;
   private static Image selectionImage;
   public int keypadX;
   public int keypadY;
   public boolean keypadVisible = false;
   private boolean selectionVisible = false;
   /**
    * Left true after keyPressed used a navigation key on the keypad; false once a key goes on to
    * GameCore.
    */
   public boolean keyHandled = false;
   private int selectedIndex;
   private int jumpStep;

   public GameScreen() {
      super(false);
      instance = this;
      shuttingDown = false;
      failed = false;
      Display.getDisplay(AEEMidlet.instance).setCurrent(this);
      this.setFullScreenMode(true);

      try {
         Thread.sleep(100L);
      } catch (Exception e) {
      }

      logoY = 10;
      Utils.ready = true;
      loadingText = "Please wait...";
      clipX = 0;
      // The default strip is one font line tall at the bottom of the 240x304 screen; a 16-pixel
      // font puts it at y 288 to 303.
      clipY = 304 - Font.getDefaultFont().getHeight();
      clipWidth = 240;
      clipHeight = Font.getDefaultFont().getHeight();
      Utils.backgroundColor = 16777215;
      overlayMode = false;
      // Constants are read after the defaults, so each present entry replaces its default and a
      // null entry keeps it.
      ConfigLoader.loadConfig();
      Short value;
      if ((value = (Short)ConfigLoader.constants[7]) != null) {
         logoY = value.shortValue();
      }

      if ((value = (Short)ConfigLoader.constants[8]) != null) {
         Clock.frameMillis = value.shortValue();
      }

      String text;
      if ((text = (String)ConfigLoader.constants[6]) != null) {
         loadingText = text;
      }

      int index;
      String list;
      // Entries are separated by "|"; the part before the first "|" is skipped.
      if ((list = (String)ConfigLoader.constants[10]) != null) {
         list = list.substring(list.indexOf("|") + 1);

         // Each slot takes the text up to the next "|". The list advances only while text remains
         // after that separator, so once the last entry is reached, the remaining slots repeat it.
         // "x|a|b|" with three slots gives a, b, b.
         for(index = 0; index < Sprite2.labels.length; ++index) {
            int separator;
            Sprite2.labels[index] = list.substring(0, separator = list.indexOf("|"));
            if (separator < list.length() - 1) {
               list = list.substring(separator + 1);
            }
         }
      }

      // Hints use the same format and fill rule as the labels.
      if ((list = (String)ConfigLoader.constants[11]) != null) {
         list = list.substring(list.indexOf("|") + 1);

         for(index = 0; index < Sprite2.hints.length; ++index) {
            int separator;
            Sprite2.hints[index] = list.substring(0, separator = list.indexOf("|"));
            if (separator < list.length() - 1) {
               list = list.substring(separator + 1);
            }
         }
      }

      Utils.textReady = true;
      Utils.drawReady = true;
      // The logo is painted here on the constructing thread; renderFrame then clears showingLogo,
      // which ends the worker's wait at the top of run.
      showingLogo = true;
      paintComplete = false;
      this.renderFrame(null);
      this.flushGraphics();
      (worker = new Thread(this)).start();
   }

   /**
    * Draws into the canvas's off-screen buffer from getGraphics, which shows only after
    * flushGraphics.
    */
   public final void renderFrame(Graphics graphics) {
      Graphics screen = this.getGraphics();
      if (!paintComplete) {
         if (showingLogo) {
            screen.setClip(0, 0, 240, 304);
            screen.setColor(16777215);
            screen.fillRect(0, 0, 240, 304);
            int y = logoY;

            try {
               // The logo is loaded on demand and dropped after drawing, so a later logo paint
               // reloads it.
               if (logoImage == null) {
                  logoImage = Image.createImage("/logo.png");
               }

               screen.drawImage(logoImage, 120, y, Graphics.HCENTER | Graphics.TOP);
               logoImage = null;
               if (showingLogo && Utils.ready) {
                  drawLoadingScreen(screen);
               }
            } catch (Exception e) {
            }

            // Cleared even when the image failed to load or draw, so the worker still proceeds.
            showingLogo = false;
            paintComplete = true;
         } else if (overlayMode) {
            drawLoadingScreen(screen);
            paintComplete = true;
         } else {
            if (GameCore.instance != null) {
               GameCore.renderSprites(screen);
            }

            if (keypadVisible) {
               // renderSprites leaves the clip on the last sprite it painted.
               screen.setClip(0, 0, 240, 304);
               screen.drawImage(keypadImage, keypadX, keypadY, Graphics.TOP | Graphics.LEFT);
               if (selectionVisible) {
                  // The selection is drawn at the keypad origin plus the key's rectangle origin
                  // plus the offset: keypad (10,200), key (40,0), offset (-2,-2) gives (48,198).
                  screen.drawImage(selectionImage, keypadX + keyRects[selectedIndex].x + selOffsetX, keypadY + keyRects[selectedIndex].y + selOffsetY, Graphics.TOP | Graphics.LEFT);
               }
            }

            paintComplete = true;
         }
      }
   }

   /**
    * Fills the strip with the background colour and centres the loading text in it. Until
    * Utils.textFont is set it uses the default font in black.
    */
   private static void drawLoadingScreen(Graphics graphics) {
      if (Utils.viewport != null) {
         clipX = Utils.viewport.x;
         clipY = Utils.viewport.y;
         clipWidth = Utils.viewport.width;
         clipHeight = Utils.viewport.height;
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      graphics.setColor(Utils.backgroundColor);
      graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
      if (Utils.textItem != null) {
         loadingText = Utils.textItem.key();
      }

      if (Utils.textFont == null) {
         graphics.setColor(0);
         // The y centres one font line vertically inside the strip.
         graphics.drawString(loadingText, clipX + clipWidth / 2, clipY + (clipHeight - Font.getDefaultFont().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
      } else {
         if (Utils.textItem != null) {
            // Centred by measured width: a 240-wide strip and 100-pixel text start 70 pixels in.
            int textWidth = Utils.textFont.stringWidth(Utils.textItem);
            DrawBuffer.draw(Utils.textItem, Utils.textFont, clipX + (clipWidth - textWidth) / 2, clipY, Graphics.TOP | Graphics.LEFT, graphics);
         }

      }
   }

   public final void run() {
      while(showingLogo) {
         Thread.yield();
      }

      this.engine = new Engine();

      try {
         // A failed image load is printed and the worker continues.
         keypadImage = Image.createImage("/virtual_keypad.png");
         keypadImage.getWidth();
         keypadImage.getHeight();
         selectionImage = Image.createImage("/vk_selection.png");
      } catch (Throwable t) {
         t.printStackTrace();
      }

      keypadY = 0;
      keypadX = 0;
      selectedIndex = 0;
      keypadVisible = false;
      String layout;
      // Format: offsetX|offsetY|showSelection|keyCount|jumpStep| followed by "x,y,w,h,code|" per key.
      if ((layout = (String)ConfigLoader.constants[12]) != null) {
         // Each header field is the number before the next "|".
         // "2|3|1|2|1|0,0,20,20,49|20,0,20,20,50|" gives offsets 2 and 3, selection shown, two
         // keys, jump step 1, and rectangles with codes 49 and 50.
         int sepX = layout.indexOf("|");
         selOffsetX = Integer.parseInt(layout.substring(0, layout.indexOf("|")));
         String afterX;
         int sepY = (afterX = layout.substring(sepX + 1)).indexOf("|");
         selOffsetY = Integer.parseInt(afterX.substring(0, afterX.indexOf("|")));
         String afterY;
         int sepVisible = (afterY = afterX.substring(sepY + 1)).indexOf("|");
         selectionVisible = Integer.parseInt(afterY.substring(0, afterY.indexOf("|"))) != 0;
         String afterVisible;
         int sepCount = (afterVisible = afterY.substring(sepVisible + 1)).indexOf("|");
         keyCount = Integer.parseInt(afterVisible.substring(0, afterVisible.indexOf("|")));
         String afterCount;
         int sepStep = (afterCount = afterVisible.substring(sepCount + 1)).indexOf("|");
         jumpStep = Integer.parseInt(afterCount.substring(0, afterCount.indexOf("|")));
         layout = afterCount.substring(sepStep + 1);
         keyRects = new Rect[keyCount];
         keyCodes = new int[keyCount];
         int count = 0;

         // Each entry has four comma-ended numbers (x, y, width, height) and a code ended by "|".
         // The loop ends when nothing follows the last "|".
         while(layout != null && !layout.equals("")) {
            int commaX = layout.indexOf(",");
            int rectX = Integer.parseInt(layout.substring(0, commaX));
            String afterRectX;
            int commaY = (afterRectX = layout.substring(commaX + 1)).indexOf(",");
            int rectY = Integer.parseInt(afterRectX.substring(0, commaY));
            String afterRectY;
            int commaW = (afterRectY = afterRectX.substring(commaY + 1)).indexOf(",");
            int rectW = Integer.parseInt(afterRectY.substring(0, commaW));
            String afterRectW;
            int commaH = (afterRectW = afterRectY.substring(commaW + 1)).indexOf(",");
            int rectH = Integer.parseInt(afterRectW.substring(0, commaH));
            String afterRectH;
            int bar = (afterRectH = afterRectW.substring(commaH + 1)).indexOf("|");
            int code = Integer.parseInt(afterRectH.substring(0, bar));
            keyCodes[count] = code;
            layout = afterRectH.substring(bar + 1);
            keyRects[count] = new Rect(rectX, rectY, rectW, rectH);
            ++count;
         }

         // Navigation wraps on the number of entries actually read, not the declared count.
         keyCount = count;
      }

      try {
         InputStream stream = "".getClass().getResourceAsStream("/x.bin");
         Engine target = this.engine;
         // Each record: marker byte 101, chunk index, 16-bit length, then the chunk bytes.
         byte[] header = new byte[4];

         try {
            // Reading stops at a short header or a first byte other than 101.
            while(stream.read(header, 0, 4) == 4 && header[0] == 101) {
               int chunkIndex = header[1] & 255;
               // Big-endian: length bytes 1 and 44 give 300.
               int chunkLength = (header[2] & 255) << 8 | header[3] & 255;
               // The table grows to exactly chunkIndex + 1 slots and keeps earlier chunks; a chunk
               // 2 arriving first leaves slots 0 and 1 null. A repeated index replaces its chunk.
               if (target.codeSegments == null || chunkIndex >= target.codeSegments.length) {
                  byte[][] grown = new byte[chunkIndex + 1][];
                  if (target.codeSegments != null) {
                     for(int i = 0; i < target.codeSegments.length; ++i) {
                        grown[i] = target.codeSegments[i];
                     }
                  }

                  target.codeSegments = grown;
               }

               byte[] chunk = new byte[chunkLength];

               int read;
               int count;
               // read may return fewer bytes than asked, so loop until the chunk is full or the
               // stream ends.
               for(read = 0; read < chunkLength && (count = stream.read(chunk, read, chunkLength - read)) >= 0; read += count) {
               }

               // If the stream ended early, the rest of the chunk stays zero.
               target.codeSegments[chunkIndex] = chunk;
            }

            // Marks the highest-numbered chunk as the entry point run by execute below.
            target.segmentIndex = target.codeSegments.length - 1;
         } catch (Throwable t) {
            t.printStackTrace();
         }

         // Reached even when the inner loop threw, because that catch absorbs it.
         stream.close();
      } catch (Throwable t) {
         t.printStackTrace();
      }

      // From here on, drawLoadingScreen uses this fixed rectangle and text.
      GameCore.initialize();
      Utils.textItem = new Link(loadingText);
      Utils.viewport = new Rect(clipX, clipY, clipWidth, clipHeight);

      try {
         // Runs the entry segment from its start; afterwards entryClass and entrySlot select the
         // routine that is called next.
         this.engine.execute(this.engine.segmentIndex, -1);
         RecordData record = this.engine.methodTable[this.engine.entryClass].routines[this.engine.entrySlot];
         // One slot per type tag; argRegisters names the slot each operand fills, and unnamed
         // slots stay 0.
         int[] args = new int[record.typeTags.length];

         // Fill the entry record's arguments from the boot registers before running it.
         for(int i = 0; i < record.argRegisters.length; ++i) {
            // Operand bytes follow the current position, one unsigned register number per argument.
            int bootReg = this.engine.code[++this.engine.pc] & 255;
            args[record.argRegisters[i]] = this.engine.registers[bootReg];
         }

         // pc is reset to -1 as for the first call, and execute then runs engine.codeSegment as it
         // stands after pushFrame.
         this.engine.pc = -1;
         this.engine.pushFrame(args, record);
         this.engine.execute(this.engine.codeSegment, this.engine.pc);
      } catch (Exception e) {
         failed = true;
         this.engine.printCrash();
         e.printStackTrace();
      }

      // If release() already started shutdown, the app is not destroyed a second time here; a
      // close from the host that the loop did not take is finished here, on this thread.
      if (!shuttingDown) {
         AEEMidlet.instance.destroyApp(true);
      } else if (GameCore.instance != null) {
         GameCore.shutdown(true);
      }

   }

   /**
    * While the keypad is shown, four navigation codes only move the selection and return with
    * keyHandled true, and -5 swaps in the selected key's code. That code and every other key go to
    * GameCore with keyHandled false.
    */
   public final void keyPressed(int keyCode) {
      if (keypadVisible) {
         keyHandled = true;
         switch (keyCode) {
            case -5:
               keyCode = keyCodes[selectedIndex];
               break;
            case -4:
               // Forward steps wrap: with 12 keys, key 11 plus one gives 0.
               selectedIndex = (selectedIndex + 1) % keyCount;
               return;
            case -3:
               selectedIndex = (selectedIndex + keyCount - 1) % keyCount;
               return;
            case -2:
               selectedIndex = (selectedIndex + jumpStep) % keyCount;
               return;
            case -1:
               // Adding keyCount before subtracting keeps the remainder non-negative: 12 keys,
               // jump 3, key 1 gives (1 + 12 - 3) % 12 = 10.
               selectedIndex = (selectedIndex + keyCount - jumpStep) % keyCount;
               return;
         }

         keyHandled = false;
      }

      if (GameCore.instance != null) {
         GameCore.recordKey(keyCode);
      }

   }

   /**
    * Repeats bypass the keypad.
    */
   public final void keyRepeated(int keyCode) {
      if (GameCore.instance != null) {
         GameCore.recordKey(keyCode);
      }

   }

   /**
    * Before the game core exists, this and showNotify do nothing.
    */
   public final void hideNotify() {
      if (GameCore.instance != null) {
         GameCore.pause();
      }

   }

   public final void showNotify() {
      if (GameCore.instance != null) {
         GameCore.resume();
      }

   }

   /**
    * Stops the clock and the game core, then drops shared state. A close from the host leaves the
    * exit event and the rest of the entry routine to the worker, and waits for it to end.
    */
   public static void release() {
      shuttingDown = true;
      Clock.stop();
      // True when called on a thread other than the worker.
      boolean host = Thread.currentThread() != worker;
      // The game core is made by the worker once the program is read.
      while(host && GameCore.instance == null && worker.isAlive()) {
         Thread.yield();
      }

      if (GameCore.instance != null) {
         // True only when release runs on the worker itself.
         GameCore.shutdown(!host);
      }

      // A call from another thread returns only after the worker has ended, so the statics below
      // are not cleared while it still uses them.
      while(host && worker.isAlive()) {
         Thread.yield();
      }

      Utils.textItem = null;
      Utils.textFont = null;
      Utils.viewport = null;
      ConfigLoader.constants = null;
      Vm.state = null;
      instance = null;
   }
}
