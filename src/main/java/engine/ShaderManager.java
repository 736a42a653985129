/*
 * Turns rows of a shader data table into named shader entries and compiles GL programs for them on
 * demand. loadDefinitions must run first to read the rows, and loadShaderGroup then registers one
 * group's entries. compileProgram builds a program for an entry and variant the first time it is
 * requested and caches it in the entry. A variant is a 4-bit mask of skeleton, alpha, fog and mask
 * features, so each entry holds 16 program slots, and entries with a base reuse the base's slots
 * and flags. The active shader, program number, shader name and variant are plain static state for
 * callers to set and read.
 */
package engine;

import adapter.AdaGL;

import core.HashMap;
import core.ObjVector;
import core.Program;

import common.ScriptValue;

import shader.BaseShader;

/**
 * Compilation cache and lookup table for GLSL shader program variants, organized by group ID
 * and feature flags (skeleton, alpha, fog, mask) from a data table.
 */
public final class ShaderManager {
   /**
    * Feature bits whose OR indexes one of the SHADER_COUNT program slots, 0 to 15.
    */
   private static final int        VAR_MASK      = 1;
   private static final int        VAR_FOG       = 2;
   private static final int        VAR_ALPHA     = 4;
   private static final int        VAR_SKELETON  = 8;
   private static final int        SHADER_COUNT  = 16;

   /**
    * Maps a name to its ShaderEntry; loadShaderGroup fills it and release empties it.
    */
   private static HashMap          shaders       = new HashMap();
   /**
    * One row of string cells per data table item; group 1 is row 0.
    */
   private static String[][]       shaderDefs;
   private static BaseShader       activeShader;
   /**
    * -1 means no program, and release resets to it.
    */
   private static int              activeProgram = -1;
   private static String           currentShaderName;
   private static int              currentVariant;

   public static int compileProgram(AdaGL gl, String name, int variant) {
      ShaderEntry entry = (ShaderEntry) shaders.get(name);
      if (entry == null)
         throw new EngineException("Don't defined shader " + name);
      // A derived entry defers to its base, so both names compile into and share the same
      // programs.
      if (entry.base != null)
         entry = entry.base;
      // Features the entry does not support are dropped; flags 12 (skeleton and alpha) with a
      // request of 15 give slot 12.
      variant &= entry.flags;
      Program program = entry.programs[variant];
      // A nonzero handle means this variant is already compiled.
      if (program.pg != 0)
         return program.pg;

      // Each enabled feature adds one preprocessor define to the text passed to createProgram.
      StringBuffer defines = new StringBuffer();
      if ((variant & VAR_SKELETON) > 0)
         defines.append("#define GS_SKELETON \r\n");
      if ((variant & VAR_ALPHA) > 0)
         defines.append("#define GS_ALPHA \r\n");
      if ((variant & VAR_FOG) > 0)
         defines.append("#define GS_FOG \r\n");
      if ((variant & VAR_MASK) > 0)
         defines.append("#define GS_MASK \r\n");

      gl.createProgram(program, BaseShader.attributes, defines.toString());
      return program.pg;
   }

   public static BaseShader getActiveShader() {
      return activeShader;
   }

   public static void loadDefinitions(int shaderDataTableId) {
      // Reads one row per item; item numbers start at 1, so row index maps to item index + 1.
      shaderDefs = new String[DataTable.getItemCount(shaderDataTableId)][];
      for (int index = 0; index < shaderDefs.length; index++) {
         try {
            ObjVector values = new ObjVector();
            DataTable table = DataTable.getTable(shaderDataTableId);
            table.loadAllItems(index + 1, values, false);
            // Element 1 of the loaded item holds the array of cells.
            values = ((ScriptValue) values.get(1)).getArray();
            String[] row = new String[values.size()];
            for (int i = 0; i < values.size(); i++)
               row[i] = ((ScriptValue) values.get(i)).toString();
            shaderDefs[index] = row;
         } catch (Exception e) {
            e.printStackTrace(System.out);
            // Any parse error stops loading and names the failing row index.
            throw new EngineException("Can't parse " + index);
         }
      }
   }

   public static void release(AdaGL gl) {
      // delete shader program
      HashMap.Iterator iter = shaders.values();
      // Every compiled slot of every entry is deleted; afterwards the groups must be registered
      // again.
      while (iter.hasNext()) {
         ShaderEntry shader = (ShaderEntry) iter.next();
         for (int index = 0; index < SHADER_COUNT; index++) {
            // delete every program
            Program program = shader.programs[index];
            if (program.pg != 0)
               gl.deleteProgram(program);
         }
      }
      shaders.clear();
      activeShader = null;
      activeProgram = -1;
   }

   public static void setCurrentShaderName(String name) {
      currentShaderName = name;
   }

   private static void registerShader(String name, String base, String vs, String fs, int flags) {
      ShaderEntry shader = new ShaderEntry(vs, fs);
      // The base is resolved now, so it has to be registered before the derived name.
      if (base != null)
         shader.base = (ShaderEntry) shaders.get(base);
      shader.flags = flags;
      shaders.put(name, shader);
   }

   public static void setActiveShader(BaseShader shader) {
      activeShader = shader;
      shader.activate();
   }

   public static String getCurrentShaderName() {
      return currentShaderName;
   }

   // register the shader definitions of one group
   public static void loadShaderGroup(int group) {
      // Groups are numbered from 1.
      final String[] shaderDef = shaderDefs[group - 1];
      boolean isWhite = Settings.getBoolean("White");
      // Each definition spans 8 cells: name, base, vertex file, fragment file, then the skeleton,
      // alpha, fog and mask switches.
      for (int index = 0; index < shaderDef.length; index += 8) {
         String name = shaderDef[index + 0];
         String base = shaderDef[index + 1];

         // A base other than "-" makes a derived entry with no sources or flags of its own.
         if (!base.equals("-")) {
            registerShader(name, base, null, null, 0); // set variant flag from base
         } else {
            // variant flags from the table's switch columns
            int variant = (shaderDef[index + 4].equals("1") ? VAR_SKELETON: 0) |
                  (shaderDef[index + 5].equals("1") ? VAR_ALPHA: 0) |
                  (shaderDef[index + 6].equals("1") ? VAR_FOG: 0) |
                  (shaderDef[index + 7].equals("1") ? VAR_MASK: 0);

            String vs, fs;
            // In White mode fragment shaders are replaced by vertex file prefix: particle gets
            // white_particle, shape gets white, and the rest get white_texture. The standard entry
            // and font shaders keep their own.
            if (isWhite) {
               vs = shaderDef[index + 2] + ".vs";
               fs = shaderDef[index + 3] + ".fs";
               if (name.equals("standard") || vs.startsWith("font")) {
                  // keep the group's own fragment shader
               } else if (vs.startsWith("particle")) {
                  fs = "white_particle.fs";
               } else {
                  fs = "white_texture.fs";
                  if (vs.startsWith("shape"))
                     fs = "white.fs";
               }
            } else {
               vs = shaderDef[index + 2] + ".vs";
               fs = shaderDef[index + 3] + ".fs";
            }

            registerShader(name, null, vs, fs, variant);
         }
      }
   }

   public static int getCurrentVariant() {
      return currentVariant;
   }

   public static void setCurrentVariant(int variant) {
      currentVariant = variant;
   }

   public static int getActiveProgram() {
      return activeProgram;
   }

   public static void setActiveProgram(int program) {
      activeProgram = program;
   }

   private static class ShaderEntry {
      /**
       * One program per variant mask, each built from the same vertex and fragment files.
       */
      public Program[]   programs = new Program[SHADER_COUNT];
      public int         flags;
      public ShaderEntry base;

      public ShaderEntry(String vs, String fs) {
         for (int index = 0; index < programs.length; index++)
            programs[index] = new Program(vs, fs);
      }
   }

}
