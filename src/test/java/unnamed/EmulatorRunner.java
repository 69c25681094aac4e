package unnamed;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a test class inside MicroEmulator, as the start command runs the MIDlet: a headless 240x304
 * device, and the test loaded with the player's classes by MicroEmulator's MIDlet class loader,
 * which rewrites their resource calls. Its first folder (system property dotama.resources) lets a
 * test put its own /cfg and /x.bin in front of the shipped ones. The class loader's rewriting drops
 * annotations, so the test methods are those the original class marks with @Test.
 */
public final class EmulatorRunner extends BlockJUnit4ClassRunner {
   /**
    * One loader and one emulator serve the whole JVM and every test class this runner loads.
    * load() is synchronized, so only the first caller builds them.
    */
   private static MIDletClassLoader loader;
   /**
    * Maps each class as the MIDlet loader defines it back to the host class, whose annotations
    * survive.
    */
   private static final Map<Class<?>, Class<?>> originals = new HashMap<Class<?>, Class<?>>();

   public EmulatorRunner(Class<?> test) throws Exception {
      super(load(test));
   }

   private static synchronized Class<?> load(Class<?> test) throws Exception {
      if (loader == null) {
         final EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
               return display;
            }

            public InputMethod getDeviceInputMethod() {
               return input;
            }

            public DeviceDisplay getDeviceDisplay() {
               return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
               return fonts;
            }

            public InputStream getResourceAsStream(String name) {
               // Resources resolve through the running MIDlet's class, so that class's loader
               // folders apply, the override folder first.
               return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
               return false;
            }
         };
         Common common = new Common(context);
         // 240 by 304 is the screen the tests render to and compare pixels against.
         common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "304")),
               new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
         File resources = new File("target/test-resources-override");
         // The folder is created so that it exists when it is added as the loader's first URL.
         resources.mkdirs();
         System.setProperty("dotama.resources", resources.getAbsolutePath());
         loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
            // The emulator and JUnit are the host's, shared with the tests as with the MIDlet.
            public boolean classLoadByParent(String name) {
               // The "org." prefix covers both the emulator and JUnit packages. Loaded code
               // therefore sees the statics Common set up here, and the same JUnit classes the
               // runner uses.
               return super.classLoadByParent(name) || name.startsWith("org.") || name.startsWith("junit.");
            }
         };
         // The order of the URLs is the lookup order: overrides, then main classes, then test
         // classes.
         loader.addURL(resources.toURI().toURL());
         loader.addURL(new File("target/classes").toURI().toURL());
         loader.addURL(new File("target/test-classes").toURI().toURL());
         // The rewritten resource calls look up through this loader.
         MIDletResourceLoader.classLoader = loader;
      }
      Class<?> loaded = loader.loadClass(test.getName());
      originals.put(loaded, test);
      return loaded;
   }

   protected List<FrameworkMethod> computeTestMethods() {
      Class<?> loaded = getTestClass().getJavaClass();
      List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>();
      // Reads @Test from the host class, then takes the method of that name with no parameters
      // from the loaded copy. If that method is absent, the runner fails to construct.
      for (java.lang.reflect.Method method : originals.get(loaded).getMethods()) {
         if (method.isAnnotationPresent(Test.class)) {
            try {
               methods.add(new FrameworkMethod(loaded.getMethod(method.getName())));
            } catch (NoSuchMethodException e) {
               throw new IllegalStateException(e);
            }
         }
      }
      return methods;
   }
}
