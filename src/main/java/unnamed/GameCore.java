/*
 * Runs the engine as one cooperative loop over shared static state. initialize builds the queues
 * and two fixed timers; runMainLoop then takes one message at a time from eventQueue and routes it
 * by kind. Each pass also applies deferred pause, resume and shutdown requests held in pauseFlags,
 * turns due timers from timerQueue into new messages, and hands recorded key presses to sprites.
 * Paint messages are batched into paintQueue, which renderSprites drains by merging their regions
 * and redrawing the overlapping sprites in layer order. recordKey, pause, resume and shutdown only
 * set fields that the loop reads on a later pass.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Main game loop. Singleton engine that owns the canvas, dispatches queued messages, runs timers and paints sprites. */
public final class GameCore extends PooledObject {
   private static GameScreen canvas;
   private static CircularQueue eventQueue;
   /**
    * Active timers sit at the front in ascending deadline order, with inactive ones behind them;
    * the loop, insertTimer, removeTimer and rescheduleTimer all rely on this order.
    */
   static CircularQueue timerQueue;
   /**
    * Sorted by ascending layer: index 0 is painted first, and the last index receives keys first.
    */
   private static CircularQueue spriteList;
   /**
    * Paint messages already dispatched that renderSprites has not yet drawn.
    */
   private static CircularQueue paintQueue;
   private static ScheduledEvent gcTimer;
   private static ScheduledEvent idleTimer;
   /**
    * Scratch rectangle: it first holds the bounding box of all dirty regions, then is reused for
    * each sprite as the visible part of its bounds.
    */
   private static Rect clipRect;
   private static Rect dirtyRect;
   /**
    * Paint bounds are clipped to this area, and a region lying wholly outside it is dropped.
    */
   private static Rect screenRect;
   public static boolean paused = false;
   private static boolean stopRequested = false;
   public static ResourceCache cache;
   public static Sprite2 focusSprite = null;
   private static boolean fullRepaint;
   public static Menu messageFactory;
   /** The object a script keeps in the system slot SYSTEM group 10, selector 1. */
   public static PooledObject layer;
   /**
    * Origin for every elapsed time the loop and recordKey compute; resume shifts it so the paused
    * span is skipped.
    */
   static long startTime;
   /**
    * Set by pause, resume and shutdown and cleared by the loop; once shutdown sets bit 4, nothing
    * clears it.
    */
   private static byte pauseFlags;
   public static boolean exited;
   public static int activeScreen;
   public static GameCore instance = null;
   /**
    * Elapsed ms at the last dispatched message or at pause; resume rebuilds startTime from it.
    */
   public static long pausedElapsed = 0L;
   /**
    * One pending press as three ints: the key code, 1 if the same key repeated within a second,
    * and the repeat count.
    */
   private static int[] keyHistory = new int[3];
   private static int keyHistoryCount = 0;
   private static int lastKeyTime;
   private static int lastKey;
   public static int repeatCount;

   public static void requestStop() { stopRequested = true; }
   private GameCore() {
      // Registers the engine in the object table with kind 10, which gives it a handle.
      super((byte) 10);
      eventQueue = new CircularQueue(16);
      spriteList = new CircularQueue(16);
      timerQueue = new CircularQueue(8);
      paintQueue = new CircularQueue(4);
      (gcTimer = new ScheduledEvent()).element.kind = 4;
      gcTimer.nextTime = 2000;
      gcTimer.interval = 2000;
      gcTimer.active = true;
      gcTimer.repeating = true;
      gcTimer.lastFired = 0;
      (idleTimer = new ScheduledEvent()).element.kind = 5;
      idleTimer.nextTime = 500;
      idleTimer.interval = 500;
      idleTimer.active = true;
      idleTimer.repeating = true;
      idleTimer.lastFired = 0;
      // No loop runs until runMainLoop starts one, so the worker's shutdown finishes at once until
      // then.
      stopRequested = true;
      paused = false;
      focusSprite = null;
      clipRect = new Rect(0, 0, 0, 0);
      dirtyRect = new Rect(0, 0, 0, 0);
      screenRect = new Rect(0, 0, 240, 304);
      fullRepaint = false;
      messageFactory = new Menu();
      startTime = System.currentTimeMillis();
      repeatCount = 0;
      lastKey = 0;
      lastKeyTime = 0;
      exited = false;
      activeScreen = 0;
      pauseFlags = 0;
   }
   /** Initialize singletons. */
   public static void initialize() {
      // GameScreen.instance must already exist, because the loop and renderSprites use canvas
      // without a null check.
      canvas = GameScreen.instance;
      instance = new GameCore();
   }
   /** Set which screen index is currently active. Only messages targeting this screen are processed. */
   public static void setActiveScreen(int screen) { GameCore.activeScreen = screen; }

   /**
    * A first pass counts the matches so the array has the exact size, and a second pass fills it,
    * stopping at the last match; when no timer has the kind, the result is null rather than an
    * empty array.
    */
   public static ScheduledEvent[] findTimersByKind(int kind) {
      int count = 0;
      for(int i = 0;i < timerQueue.size;i++) if(((ScheduledEvent)timerQueue.get(i)).kind == kind) count++;
      if(count == 0) return null;
      ScheduledEvent[] result = new ScheduledEvent[count];
      int j = 0;
      for(int i = 0;j < count;i++) {
         ScheduledEvent ev = (ScheduledEvent)timerQueue.get(i);
         if(ev.kind == kind) result[j++] = ev;
      }
      return result;
   }
   /** Post a message to the event queue for dispatch in the game loop. */
   public static void postMessage(Element message) { if (instance != null) eventQueue.add(message); }
   /** Main game loop. Polls events, dispatches messages, advances timers, and triggers rendering. Runs until stopRequested. */
   public static void runMainLoop() {
      if(cache == null) cache = new ResourceCache();
      int passes = 0;
      // Vm.ip is put back when the loop ends, so the caller sees the same value afterwards.
      int savedIp = Vm.ip;
      // Clears the flag the constructor set, so that requestStop or shutdown can end this loop
      // from now on.
      stopRequested = false;
      while (!stopRequested) {
         // At most one message is taken per pass; while the engine is paused or a deferred request
         // is pending, messages wait in the queue.
         if (!paused && pauseFlags == 0 && eventQueue.size > 0) {
            pausedElapsed = System.currentTimeMillis() - startTime;
            Element message = (Element)eventQueue.poll();
            if (message == null) continue;
            switch (message.kind) {
               case 0:
                  // Only dispatch screen messages for the currently active screen.
                  // Messages for other screens are re-queued.
                  if (message.screen == activeScreen) {
                     canvas.engine.dispatchEvent(message);
                  } else eventQueue.add(message);
               break;
               // Paint messages waiting at the front of the queue join this one, so a run of them
               // costs a single frame render; overlay mode makes that render cover the whole
               // viewport.
               case 1:
                  PaintMessage paint = (PaintMessage) message;
                  paint.target.handler.dispatch(paint);
                  paintQueue.add(message);
                  Element next;
                  while (eventQueue.size > 0 && (next = (Element)eventQueue.get(0)).kind == 1) {
                     PaintMessage nextPaint = (PaintMessage) next;
                     nextPaint.target.handler.dispatch(nextPaint);
                     paintQueue.add(eventQueue.poll());
                  }
                  if (GameScreen.overlayMode) { GameScreen.overlayMode = false; fullRepaint = true; }
                  GameScreen.paintComplete = false;
                  canvas.renderFrame(null);
                  canvas.flushGraphics();
               break;
               case 2:
                  InputMessage inputMsg = (InputMessage) message;
                  // The engine sees input only once Utils.textReady is set, while the target's
                  // handler always receives it.
                  if(Utils.textReady) canvas.engine.dispatchEvent(inputMsg);
                  inputMsg.target.handler.dispatch(inputMsg);
               break;
               case 3:
                  // Messages whose owner is not on the active screen are re-queued.
                  ScreenMessage timerMessage = (ScreenMessage) message;
                  if (timerMessage.owner.screenIndex != activeScreen) {
                     eventQueue.add(message);
                  } else { canvas.engine.dispatchEvent(timerMessage); timerMessage.owner.handler.dispatch(timerMessage); }
               break;
               case 4:
                  // Kind 4 messages come from gcTimer and kind 5 messages from idleTimer.
                  collectGarbage();
                  gcTimer.handler.dispatch(message);
               break;
               case 5:
                  Clock.reset();
                  idleTimer.handler.dispatch(message);
               break;
               default:
                  System.out.println("something is dubious");
               break;
            }
         }
         // Yield to other threads every few iterations.
         if (++passes > 3) { Thread.yield(); passes = 0; }

         // Apply deferred state changes: bit 1 = pause, bit 2 = resume, bit 4 = shutdown.
         if (pauseFlags != 0) {
            // Pause is handled before resume, so when both are pending the engine gets them in
            // that order.
            if ((pauseFlags & 1) != 0) { pauseFlags &= ~1; postSystemMessage(1); }
            if ((pauseFlags & 2) != 0) { pauseFlags &= ~2; postSystemMessage(2); }
            if ((pauseFlags & 4) != 0) {
               // releaseResources nulls the queues, so the loop must break before it touches them
               // again.
               postSystemMessage(3); releaseResources();
               exited = true; stopRequested = true;
            }
            if (stopRequested) break;
         }
         if (!paused && pauseFlags == 0) {
            int elapsed = (int)(System.currentTimeMillis() - startTime);
            // Each fixed timer fires at most once per pass, and its next deadline counts from now,
            // so missed intervals are not made up.
            advanceTimer(gcTimer, elapsed);
            advanceTimer(idleTimer, elapsed);
            ScheduledEvent timer;
            // Only the front timer needs checking, since the active timers behind it are due no
            // sooner; the walk stops at the first timer that is inactive or not yet due.
            while (timerQueue.size > 0 && (timer = (ScheduledEvent)timerQueue.get(0)).isActive()) {
               long deadline = timer.deadline();
               boolean expired = deadline <= elapsed;
               if (!expired) break;
               // The fired message carries the timer's handle as its argument.
               Element timerMsg = timer.element.duplicate(new int[] { timer.handle });
               eventQueue.add(timerMsg);
               // A one-shot timer moves to the tail as inactive, behind every active timer.
               if (!timer.isRepeating()) { timerQueue.remove(timer); timer.active = false; timerQueue.add(timer); }
               else {
                  timer.lastFired = elapsed;
                  timer.nextTime = timer.interval;
                  long newDeadline = timer.deadline();
                  // Move the timer back past every active timer that is due earlier.
                  int insertPos = 0;
                  ScheduledEvent other;
                  while (++insertPos < timerQueue.size && (other = (ScheduledEvent)timerQueue.get(insertPos)).isActive() && other.deadline() < newDeadline) timerQueue.set(insertPos - 1, other);
                  timerQueue.set(insertPos - 1, timer);
               }
            }
            // Deliver recorded key presses to the focused sprite, or else to every
            // focusable visible sprite from top to bottom.
            if(keyHistoryCount > 0) {
               if(Utils.textReady) {
                  int i, base;
                  for(i = 0,base = 0;i < keyHistoryCount;i++,base += 3) {
                     if(focusSprite == null) for(int j = spriteList.size - 1;j >= 0;j--) {
                        Sprite2 sprite = (Sprite2)spriteList.get(j);
                        if(sprite.focusable && sprite.visible) sprite.apply(keyHistory[base],keyHistory[base+1] != 0,keyHistory[base+2]);
                     } else focusSprite.apply(keyHistory[base],keyHistory[base+1] != 0,keyHistory[base+2]);
                  }
               }
               // Presses are discarded when text is not ready, so stale keys are never delivered
               // later.
               keyHistoryCount = 0;
            }
            // Repaint right away when the canvas handled a key.
            if(canvas.keyHandled) {
               GameScreen.paintComplete = false;
               canvas.renderFrame(null);
               canvas.flushGraphics();
            }
         }
      }
      Vm.ip = savedIp;
   }
   /** Run System.gc() only when the event queue holds nothing but timer messages and no timer is due within a second. */
   static void collectGarbage() {
      // The heap is compacted on every gc message, even when System.gc is skipped.
      canvas.engine.heap.compact();
      boolean allIdle = true;
      for(int i = 0;i < eventQueue.size;i++) if (
         ((Element) eventQueue.get(i)).kind != 4 && ((Element) eventQueue.get(i)).kind != 5
      ) { allIdle = false; break; }
      if (allIdle) {
         int elapsed = (int)(System.currentTimeMillis() - startTime);
         // For example, when the front active timer is due in 800 ms, System.gc is skipped.
         if (timerQueue.size > 0) { ScheduledEvent t = (ScheduledEvent)timerQueue.get(0); if (t.isActive() && t.deadline() - elapsed < 1000) allIdle = false; }
      }
      if (allIdle) System.gc();
      Thread.yield();
   }
   /** Render all sprites that overlap the pending paint regions (dirty-region optimized). */
   public static void renderSprites(Graphics graphics) {
      if(paintQueue.size == 0) return;
      Rect rect = ((PaintMessage)paintQueue.get(0)).bounds;
      // The box starts from the first region before it is clipped; every region is then clipped to
      // screenRect in place, which changes each message's bounds.
      clipRect.copyFrom(rect);
      Rect clip = clipRect;
      CircularQueue dirtyRegions = new CircularQueue(paintQueue.size);
      if (fullRepaint) { Rect.union(clip, clip, Utils.viewport); dirtyRegions.add(Utils.viewport); fullRepaint = false; }
      PaintMessage paint;
      while ((paint = (PaintMessage)paintQueue.poll()) != null) {
         if (Rect.intersect(paint.bounds, paint.bounds, screenRect)) {
            // Dropping the target's cached rectangle forces its buffer to be redrawn further down.
            Vm.release(paint.target.spriteState.cachedRect);
            paint.target.spriteState.cachedRect = null;
            Rect.union(clip, clip, paint.bounds);
            boolean added = true;
            // Keeps only regions that no other region covers: a new region inside an existing one
            // is skipped, and existing regions inside the new one are removed.
            for(int k = 0;k < dirtyRegions.size;k++) {
               Rect existing = (Rect)dirtyRegions.get(k);
               if (Rect.contains(paint.bounds, existing)) { added = false; break; }
               if (Rect.contains(existing, paint.bounds)) { dirtyRegions.remove(existing); k--; }
            }
            if (added) dirtyRegions.add(paint.bounds);
         }
      }
      // Example: two 50 by 100 halves of a 100 by 100 box give dirtyArea 10000, below 12000, so
      // they merge into one; two 10 by 10 corners give 200 and no overlap, so they stay separate.
      int clipArea = clip.width * clip.height;
      int dirtyArea = 0;
      int overlapArea = 0;
      for(int i = 0;i < dirtyRegions.size;i++) {
         Rect region = (Rect)dirtyRegions.get(i);
         dirtyArea += region.width * region.height;
         for(int j = i + 1;j < dirtyRegions.size;j++) if (Rect.intersect(dirtyRect, region, (Rect)dirtyRegions.get(j))) overlapArea += dirtyRect.width * dirtyRect.height;
      }
      // Repaint the whole bounding box when the regions nearly fill it or overlap a lot.
      if (clipArea < dirtyArea * 120 / 100 || overlapArea > dirtyArea * 30 / 100) {
         dirtyRect.copyFrom(clip);
         // Empties the list through its internal fields instead of polling it, then adds dirtyRect
         // as the only region.
         while(dirtyRegions.size > 0) {
            dirtyRegions.items.setElementAt(null, dirtyRegions.head);
            dirtyRegions.head = (dirtyRegions.head + 1) % dirtyRegions.capacity;
            dirtyRegions.size--;
         }
         dirtyRegions.head = dirtyRegions.tail = 0;
         dirtyRegions.add(dirtyRect);
      }
      for(int i = -1;++i < dirtyRegions.size;) {
         Rect region = (Rect)dirtyRegions.get(i);
         int pos = spriteList.size;
         // Start from the topmost visible sprite with a background fill (0xFF00FF means none) that
         // covers the region; with no sprite at all, nothing is painted.
         while (--pos > 0) {
            Sprite2 sprite = (Sprite2)spriteList.get(pos);
            if (sprite.visible && sprite.colorKey != 0xFF00FF && Rect.contains(region, sprite.bounds)) break;
         }
         if (pos < 0) pos = 0;
         // Sprites are drawn upward from the starting point, so higher layers end up on top.
         while (pos < spriteList.size) {
            Sprite2 sprite = (Sprite2)spriteList.get(pos++); if (sprite.visible) {
               Rect spriteBounds = sprite.bounds;
               DrawBuffer state = sprite.spriteState;
               // clipRect is overwritten here with the part of the sprite inside the region; the
               // overall box is no longer needed at this point.
               if (Rect.intersect(clipRect, spriteBounds, region)) {
                  // The buffer is redrawn only when it has no cached area or that area does not
                  // cover the needed part; the paint message carries the sprite, buffer and
                  // rectangle handles and goes to both the engine and the sprite's handler.
                  if (state.cachedRect == null || !Rect.contains(clipRect, state.cachedRect)) {
                     state.invalidate();
                     state.cachedRect = new Rect(clipRect);
                     Element paintMsg = sprite.factory.duplicate(new int[] { sprite.handle, state.handle, state.cachedRect.handle });
                     canvas.engine.dispatchEvent(paintMsg);
                     sprite.handler.dispatch(paintMsg);
                  }
                  graphics.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
                  // Drawing happens in sprite coordinates; afterwards both graphics and clipRect
                  // are shifted back, so the next sprite starts from screen coordinates.
                  graphics.translate(spriteBounds.x, spriteBounds.y);
                  clipRect.translate(-spriteBounds.x, -spriteBounds.y);
                  if (sprite.colorKey != 0xFF00FF) { graphics.setColor(sprite.colorKey); graphics.fillRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height); }
                  state.paint(graphics, clipRect);
                  clipRect.translate(spriteBounds.x, spriteBounds.y);
                  graphics.translate(-spriteBounds.x, -spriteBounds.y);
               }
            }
         }
      }
   }
   /**
    * One insertion step: the sprite is appended, then shifted back past sprites with a higher
    * layer, so equal layers keep insertion order and the newest is painted above its peers.
    */
   protected static void insertSprite(Sprite2 sprite) {
      spriteList.add(sprite);
      int index = spriteList.size - 2;
      for (Sprite2 s; index >= 0 && (s = (Sprite2)spriteList.get(index)).layer > sprite.layer; index--)
         spriteList.set(index + 1, s);
      spriteList.set(index + 1, sprite);
   }
   /** Gives the sprite a new layer and moves it to its place in the painting order. */
   static void setLayer(Sprite2 sprite, int layer) {
      sprite.layer = layer;
      // A sprite that is not in the list only has its layer changed.
      if (spriteList != null && spriteList.remove(sprite)) insertSprite(sprite);
   }
   public static Sprite2 addSprite(Rect bounds) { Sprite2 sprite = new Sprite2(bounds); insertSprite(sprite); return sprite; }
   public static void removeSprite(Sprite2 sprite) {
      spriteList.remove(sprite);
      // The repaint covers the bounds the sprite has now, which a script may have replaced.
      sprite.handler.bounds = sprite.bounds;
      // The handler object itself is queued, so its bounds decide the area handled on a later
      // pass.
      postMessage(sprite.handler);
      sprite.spriteState.invalidate();
   }
   /**
    * Fires the timer if it is due, then restarts its interval from now.
    */
   private static void advanceTimer(ScheduledEvent timer, int now) {
      if (timer.deadline() <= now) { eventQueue.add(timer.element.duplicate(new int[] { timer.handle })); timer.lastFired = now; timer.nextTime = timer.interval; }
   }
   /**
    * Precondition: self is already in timerQueue, otherwise nothing happens. The timer only moves
    * toward the front, past inactive timers and later deadlines, so this suits a timer that became
    * active or is now due sooner.
    */
   protected static void insertTimer(ScheduledEvent self) {
      int index = timerQueue.size;
      while (--index >= 0 && (self != timerQueue.get(index)));
      if (index < 0) return;
      long deadline = self.deadline();
      for (ScheduledEvent t; --index >= 0 && (!(t = (ScheduledEvent)timerQueue.get(index)).isActive() || t.deadline() > deadline); )
         timerQueue.set(index + 1, t);
      timerQueue.set(index + 1, self);
   }
   /**
    * Moves self to just behind the run of active timers that follow it, which is the start of the
    * inactive tail; its active flag is left as it is.
    */
   protected static void removeTimer(ScheduledEvent self) {
      int index = -1;
      do { ++index; } while (index < timerQueue.size && (self != timerQueue.get(index)));
      if (index == timerQueue.size) return;
      while (true) {
         ++index;
         if (index >= timerQueue.size) break;
         ScheduledEvent t = (ScheduledEvent)timerQueue.get(index);
         if (!t.isActive()) break;
         timerQueue.set(index - 1, t);
      }
      timerQueue.set(index - 1, self);
   }
   /**
    * Moves self toward the back past active timers that are due strictly earlier; it stops at an
    * equal deadline, so the timer lands before peers due at the same time.
    */
   protected static void rescheduleTimer(ScheduledEvent self) {
      int index = -1;
      do { ++index; } while (index < timerQueue.size && (self != timerQueue.get(index)));
      if (index == timerQueue.size) return;
      long deadline = self.deadline();
      while (true) {
         ++index;
         if (index >= timerQueue.size) break;
         ScheduledEvent t = (ScheduledEvent)timerQueue.get(index);
         if (!t.isActive() || t.deadline() >= deadline) break;
         timerQueue.set(index - 1, t);
      }
      timerQueue.set(index - 1, self);
   }
   /** Send a lifecycle message with the given code to the engine. */
   private static void postSystemMessage(int kind) {
      // The message goes straight to the engine without being queued: code 1 for pause, 2 for
      // resume and 3 for shutdown.
      Element message = messageFactory.duplicate(new int[] { kind });
      canvas.engine.dispatchEvent(message);
   }
   public static void pause() {
      if (paused) return;
      paused = true;
      pausedElapsed = System.currentTimeMillis() - startTime;
      Clock.stop();
      Clock.pauseDepth--;
      // Replaces any pending resume bit but never overwrites a pending shutdown.
      if ((pauseFlags & 4) == 0) pauseFlags = 1;
   }
   public static void resume() {
      if (!paused) return;
      // Presses recorded before the pause are dropped.
      keyHistoryCount = 0;
      // Moves startTime forward so elapsed time picks up where pause recorded it.
      startTime = System.currentTimeMillis() - pausedElapsed;
      // The bit is ORed in, so a pause that is still pending is sent first.
      if ((pauseFlags & 4) == 0) pauseFlags |= 2;
      paused = false;
   }
   /**
    * Shut down the game engine: on the worker once the loop has stopped, right away; otherwise on
    * the loop's next pass, or when the entry routine returns without one (GameScreen.run).
    */
   public static void shutdown(boolean onWorker) {
      // After a failure, resources are released at once and no shutdown message is sent.
      if (GameScreen.failed) { releaseResources(); exited = true; stopRequested = true; return; }
      if (stopRequested && onWorker) { postSystemMessage(3); releaseResources(); exited = true; return; }
      // Overwrites any pending pause or resume bits; after this, pause and resume no longer set
      // bits.
      pauseFlags = 4;
   }
   private static void releaseResources() {
      // disposeAll reads instance and the queues, so it must run before they are nulled;
      // afterwards postMessage drops every message.
      disposeAll();
      instance = null; canvas = null; eventQueue = null; timerQueue = null; spriteList = null;
      paintQueue = null; gcTimer = null; idleTimer = null; clipRect = null; dirtyRect = null;
      screenRect = null; Assets.items = null; Resources.data = null; focusSprite = null;
      messageFactory = null; layer = null; ResourceCache.clear(); cache = null;
   }
   /** Record a key press. Presses within 100 ms are ignored; repeats of the same key within a second are counted. Only one press is kept pending. */
   public static void recordKey(int key) {
      if(!Utils.textReady || !Utils.drawReady) return;
      int elapsed = (int)(System.currentTimeMillis() - startTime);
      // Example: key 5 pressed at 1000 ms and again at 1500 ms gives repeatCount 1 with the flag
      // set; a third press at 2600 ms comes over a second later and resets the count to 0.
      if (elapsed - lastKeyTime < 100) return;
      boolean hadSameKey = false;
      if (elapsed - lastKeyTime < 1000 && lastKey == key) { repeatCount++; hadSameKey = true; } else { repeatCount = 0; hadSameKey = false; }
      lastKey = key;
      lastKeyTime = elapsed;
      // With room for one entry, the shift loop runs zero times, so a new press simply replaces
      // the pending one.
      if (keyHistoryCount == 1) { for(int i = 0;i < keyHistory.length - 3;i++) keyHistory[i] = keyHistory[i + 3]; keyHistoryCount--; }
      int pos = keyHistoryCount * 3;
      keyHistory[pos++] = key;
      keyHistory[pos++] = hadSameKey ? 1 : 0;
      keyHistory[pos] = repeatCount;
      keyHistoryCount++;
      // Blocks the calling thread for about 50 ms after each accepted press.
      Thread.yield();
      try { Thread.sleep(50); } catch (Exception e) {}
   }
   /** Empty the given queue, removing every occurrence of each of its items from the event queue. */
   static void drainQueue(CircularQueue queue) {
      Object obj;
      while ((obj = queue.poll()) != null) while (eventQueue.remove(obj));
   }
   public static void removeScreenMessages(int screenIdx) {
      // i steps back after a removal so the entry that moved into this slot is also checked.
      for(int i = 0;i < eventQueue.size;i++) { Element e = (Element)eventQueue.get(i); if (e.screen == screenIdx) { eventQueue.remove(e); i--; } }
   }
   /** Release all engine objects. */
   public static void disposeAll() {
      if (instance == null) return;
      // Release the cached entries
      if (cache != null && ResourceCache.entries != null)
      for(int i = ResourceCache.nextIndex;i < ResourceCache.entries.length;i++) Vm.release(ResourceCache.entries[i]);
      for(int i = spriteList.size-1;i>=0;i--) Vm.release(spriteList.get(i));
      for(int i = timerQueue.size-1;i>=0;i--) Vm.release(timerQueue.get(i));
      for(int i = 0;i<eventQueue.size;i++) Vm.release(eventQueue.get(i));
      Vm.release(messageFactory);
      Vm.release(Utils.viewport);
      Vm.release(Utils.textFont);
      Vm.release(Utils.textItem);
      Vm.release(ScheduledEvent.pool);
      Vm.release(Sprite2.spritePool);
      Vm.release(DrawBuffer.pool);
   }
}
