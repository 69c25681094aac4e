package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import com.garsazo.dotama.bootstrap.AEEMidlet;

/** Starts and stops the MIDlet in the emulator the way MicroEmulator's launcher does. */
final class Emu {
   private Emu() {
   }

   /** Puts bytes in front of the shipped resource of that name; null takes the shipped one again. */
   static void resource(String name, byte[] bytes) throws Exception {
      File file = new File(System.getProperty("dotama.resources"), name);
      // Deleted first, so a null leaves only the shipped resource.
      file.delete();
      if (bytes != null) {
         FileOutputStream out = new FileOutputStream(file);
         out.write(bytes);
         out.close();
      }
   }

   /** A red PNG of the given size. */
   static byte[] red(int w, int h) throws Exception {
      BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int i = 0; i < w * h; i++) {
         // Row-major walk: pixel i is at column i % w and row i / w.
         image.setRGB(i % w, i / w, 0xFF0000);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      return out.toByteArray();
   }

   /**
    * Stands as the current MIDlet until the started one's startApp, as the launcher does in the
    * emulator: the screen's worker may load its images before that, through the current MIDlet.
    */
   static final class Host extends MIDlet {
      protected void startApp() {
      }

      protected void pauseApp() {
      }

      protected void destroyApp(boolean unconditional) {
      }
   }

   private static Host host;

   /** Starts the MIDlet with this program (and the shipped /cfg) and returns its engine. */
   static Engine start(byte[] program) throws Exception {
      resource("x.bin", program);
      // Host is made once, under its own context, and reused for every start.
      if (host == null) {
         MIDletBridge.setThreadMIDletContext(new MIDletContext());
         host = new Host();
      }
      MIDletBridge.setCurrentMIDlet(host);
      MIDletContext context = new MIDletContext();
      // A fresh context owns the AEEMidlet made next. It is cleared afterwards so later code on
      // this thread does not run as that MIDlet.
      MIDletBridge.setThreadMIDletContext(context);
      GameScreen screen;
      try {
         // The screen, not GameScreen.instance, which a program that ends at once has cleared.
         screen = (GameScreen) Display.getDisplay(new AEEMidlet()).getCurrent();
         context.getMIDletAccess().startApp();
      } finally {
         MIDletBridge.setThreadMIDletContext(null);
      }
      // Waits up to 5 seconds for the engine and returns null when none appears.
      for (int i = 0; i < 500 && screen.engine == null; i++) {
         Thread.sleep(10);
      }
      return screen.engine;
   }

   /**
    * Waits until the MIDlet has ended by itself, and its screen's worker too, which still tells the
    * emulator after that (a new MIDlet started before would be taken for it); false after 10 s.
    */
   static boolean ended() throws Exception {
      // Up to 10 seconds for the MIDlet, then at most 2 more for the worker.
      for (int i = 0; i < 1000 && AEEMidlet.instance != null; i++) {
         Thread.sleep(10);
      }
      Thread worker = worker();
      if (worker != null) {
         worker.join(2000);
      }
      return AEEMidlet.instance == null;
   }

   private static Thread worker() {
      for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
         // The worker is found by GameScreen.run on its stack; null when no thread is in it.
         if (Arrays.toString(thread.getValue()).contains("unnamed.GameScreen.run(")) {
            return thread.getKey();
         }
      }
      return null;
   }

   /** Runs a program to its end and returns the engine that ran it. */
   static Engine run(byte[] program) throws Exception {
      Engine engine = start(program);
      if (!ended()) {
         throw new AssertionError("the MIDlet did not end");
      }
      return engine;
   }

   /** Waits until static field of class cls holds value (a script sets one to say where it is). */
   static void await(Engine engine, int cls, int field, int value) throws Exception {
      for (int i = 0; i < 500 && statics(engine, cls)[field] != value; i++) {
         Thread.sleep(10);
      }
      if (statics(engine, cls)[field] != value) {
         throw new AssertionError("static " + field + " never became " + value);
      }
   }

   /** The static fields of a class; all zero while the boot chunk has not yet declared it. */
   static int[] statics(Engine engine, int cls) {
      MethodInfo info = engine.methodTable[cls];
      // A fresh zeroed array of 256, so polls before the declaration read 0.
      return info == null || info.staticFields == null ? new int[256] : info.staticFields;
   }

   /** Closes the MIDlet as the host does, and waits for the screen's worker, which runs on after release. */
   static void close() throws Exception {
      // Taken before destroyApp, since once the worker leaves run it can no longer be found.
      Thread worker = worker();
      AEEMidlet midlet = AEEMidlet.instance;
      if (midlet != null) {
         midlet.destroyApp(true);
      }
      ended();
      if (worker != null) {
         worker.join(2000);
      }
   }

   /** What the screen shows now. */
   static int[] screen() {
      Image image = Image.createImage(240, 304);
      // Painted into an offscreen image of the screen's size rather than read from the device.
      GameScreen.instance.paint(image.getGraphics());
      int[] pixels = new int[240 * 304];
      image.getRGB(pixels, 0, 240, 0, 0, 240, 304);
      return pixels;
   }

   static int pixel(int[] screen, int x, int y) {
      // Alpha is dropped, so colours compare as 0xRRGGBB.
      return screen[y * 240 + x] & 0xFFFFFF;
   }
}
