/*
 * Buffers raw touch samples for two pointer slots and turns them into press, drag and release
 * states, one sample per slot per update call. record and update are both synchronized. record
 * writes triples of state, x and y into a per-slot ring and merges consecutive samples of the same
 * state while they are unread. update reads the next triple, stores the position and advances
 * pressState. activeSlot names the slot a caller claimed through getPressState, and release hands
 * it back while marking its phase so it is not claimed again before its next release sample.
 */
package engine;

/**
 * Per-pointer input ring buffer: records touch samples and replays them into press,
 * drag (15-pixel movement threshold) and release states, tracking one active pointer.
 */
public final class PointerState {
   private static final int RELEASE = 0;
   private static final int PRESS   = 1;
   private static final int DRAG    = 2;

   /**
    * Each slot holds 126 ints, but indices wrap modulo 123, so a slot stores 41 triples; write
    * position 123 maps back to 0.
    */
   private static int[][]  history    = new int[2][2 * 3 * 21];
   private static int[]    pressState = new int[2];
   private static int[]    readIndex  = new int[2];
   private static int[]    writeIndex = new int[2];
   private static int[]    posX       = new int[2];
   private static int[]    posY       = new int[2];
   private static int[]    downX      = new int[2];
   private static int[]    downY      = new int[2];
   /**
    * Phase is PRESS from a press until its release, DRAG after release() hands the slot back, and
    * RELEASE otherwise; findSlot searches it.
    */
   private static int[]    phase      = new int[2];

   /**
    * -1 means that no slot is claimed.
    */
   private static int      activeSlot = -1;

   public static int getPressState(int pointer) {
      // A negative pointer means the claimed slot. If none is claimed, the first slot in the PRESS
      // phase is claimed, and 0 is returned when there is none.
      if (pointer < 0 && activeSlot < 0)
         if ((activeSlot = findSlot(PRESS)) < 0)
            return 0;
      return pointer < 0 ? pressState[activeSlot] : pressState[pointer];
   }

   /**
    * Positions and press origins are left as they were.
    */
   public static synchronized void reset() {
      for (int index = 0; index < 2; index++) {
         phase[index] = RELEASE;
         pressState[index] = 0;
         readIndex[index] = 0;
         writeIndex[index] = 0;
      }
      activeSlot = -1;
   }

   public static synchronized void record(int slot, int x, int y, int state) {
      // Slots 2 and above are dropped.
      if (slot >= 2)
         return;
      int[] buffer = history[slot];
      // While unread records remain, a sample with the same state as the newest record just
      // updates its coordinates, so a run of drag samples costs one record.
      if (readIndex[slot] < writeIndex[slot]) {
         // Newest triple; for example, write position 123 gives 120 % 123 = 120.
         int idx = (writeIndex[slot] - 3) % (buffer.length - 3);
         if (buffer[idx] == state) {
            buffer[idx + 1] = x;
            buffer[idx + 2] = y;
            return;
         }
      }
      int idx = writeIndex[slot] % (buffer.length - 3);
      writeIndex[slot] += 3;
      buffer[idx++] = state; // first record state
      buffer[idx++] = x;
      buffer[idx++] = y;
   }

   public static int getX(int pointer) {
      return posX[pointer];
   }

   public static synchronized void update() {
      // use phases to maintain press state
      for (int index = 0; index < 2; index++) {
         // Reads one record per slot per call; slots with nothing unread keep their state.
         if (readIndex[index] >= writeIndex[index])
            continue;
         int[] buffer = history[index];
         int offset = readIndex[index] % (buffer.length - 3);
         readIndex[index] += 3;
         int state = buffer[offset++];
         int x = buffer[offset++];
         int y = buffer[offset++];
         posX[index] = x;
         posY[index] = y;
         // A drag counts only once the point moves 15 pixels from the press on either axis.
         // Pressed at (100,100), a sample at (110,116) has dy 16 and switches to DRAG.
         if (state == DRAG && pressState[index] == PRESS) {
            if (Math.abs(downX[index] - x) >= 15 || Math.abs(downY[index] - y) >= 15)
               pressState[index] = DRAG;
         } else if (state == RELEASE && pressState[index] != RELEASE) {
            // A release from any pressed state resets the slot and drops its claim.
            pressState[index] = RELEASE;
            if (activeSlot == index)
               activeSlot = -1;
            phase[index] = RELEASE;
         } else if (state == PRESS && pressState[index] == RELEASE) {
            // A press is taken only from RELEASE, and its point becomes the origin for the drag
            // threshold.
            phase[index] = PRESS;
            pressState[index] = PRESS;
            downX[index] = x;
            downY[index] = y;
         }
      }
   }

   public static int getPrimaryPress() {
      // While any slot is in the DRAG phase, that is claimed and then handed back, pointer 0 reads
      // as released.
      if (findSlot(DRAG) >= 0)
         return RELEASE;
      else
         return pressState[0];
   }

   public static int getY(int pointer) {
      return posY[pointer];
   }

   public static int release() {
      // Precondition: a slot must be claimed; with activeSlot at -1, the phase access throws.
      int slot = activeSlot;
      activeSlot = -1;
      // Marking the phase DRAG keeps findSlot(PRESS) from claiming this slot again until its
      // release sample arrives.
      phase[slot] = DRAG;
      return slot;
   }

   private static int findSlot(int state) {
      // Returns the lowest matching slot.
      for (int index = 0; index < phase.length; index++)
         if (phase[index] == state)
            return index;
      return -1;
   }

   public static int getPrimaryX() {
      return posX[0];
   }

   public static int getPrimaryY() {
      return posY[0];
   }
}
