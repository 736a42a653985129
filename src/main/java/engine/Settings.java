/*
 * Holds a table of 100 shared colors and stores named settings as script globals through ScriptVm.
 * Colors 0 and 1 start as black and white, and any other id is created black on its first get or
 * set; ids outside 0 to 99 throw. The put methods load one reused ScriptValue and hand it to
 * setGlobal. The getters read the global back and fall back to false, 0 or null when the name is
 * not defined.
 */
package engine;

import common.Color;
import common.ScriptValue;

public final class Settings {
   private static Color[]      colorTable = new Color[100];
   private static ScriptValue  valueStore = new ScriptValue();

   static {
      colorTable[0] = new Color(0x000000);
      colorTable[1] = new Color(0xFFFFFF);
   }
   
   public static Color getColor(int id) {
      if (colorTable[id] == null)
         colorTable[id] = new Color(0x000000);
      return colorTable[id];
   }

   public static void setColor(int id, int color) {
      if (colorTable[id] == null)
         colorTable[id] = new Color(0x000000);
      // Mutates the shared Color in place, so anyone holding getColor's result sees the change.
      colorTable[id].setRgb(color);
   }

   public static void putInt(String name, int value) {
      valueStore.setNumber(value);
      ScriptVm.setGlobal(name, valueStore);
   }

   public static void putString(String name, String value) {
      valueStore.setString(value);
      ScriptVm.setGlobal(name, valueStore);
   }

   public static void putBoolean(String name, boolean value) {
      valueStore.setBoolean(value);
      ScriptVm.setGlobal(name, valueStore);
   }

   public static boolean getBoolean(String name) {
      final ScriptValue value = ScriptVm.findGlobal(name);
      if (value != null)
         return value.isTrueBoolean();
      else
         return false;
   }

   public static int getInt(String name) {
      final ScriptValue value = ScriptVm.findGlobal(name);
      if (value != null)
         return value.toInt();
      else
         return 0;
   }

   public static String getString(String name) {
      final ScriptValue value = ScriptVm.findGlobal(name);
      if (value != null)
         return value.getString();
      else
         return null;
   }

}
