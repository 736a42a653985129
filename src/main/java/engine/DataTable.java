/*
 * Loads binary data tables by id, keeps them in a shared cache and decodes single rows into nested
 * script values. getTable looks a table up by id and, on a miss, parses its resource file into a
 * string pool, per-column type lists, row offsets and one raw byte block, charging an estimated
 * size to the memory budget. loadItem and loadItemSimple then decode one row from that block into
 * a list of cells, one per column or per filtered column, each holding that column's values.
 * Unless fresh objects are requested, results and cells come from static ring pools, so a held
 * result is cleared and refilled when its slot comes round again.
 */
package engine;

import adapter.AdaIO;

import common.CacheEntry;
import common.Checksum;
import common.IntKey;
import common.ResourceCache;
import common.ScriptValue;

import core.ObjVector;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class DataTable implements CacheEntry {
   private static ResourceCache tableCache;
   /**
    * Ring of 512 reusable values handed out by acquireItem for decoded values; a slot is handed
    * out again after 512 further acquisitions.
    */
   private static ScriptValue[] itemPool;
   private static int itemPoolIndex;
   /**
    * Ring of 64 reusable values for row results and cells; a row with n decoded columns takes n +
    * 1 slots, so a kept result is reused within 64 acquisitions.
    */
   private static ScriptValue[] listPool;
   private static int listPoolIndex;
   /**
    * Scratch for the per-column byte lengths of the row being decoded, shared by all tables; a
    * table with more than 64 columns cannot be decoded with it.
    */
   private static short[] columnSizes;
   /**
    * One reusable lookup key: getTable sets its value before each cache lookup, and equals
    * compares a cached table's id against it.
    */
   private static IntKey key;
   /**
    * String pool; type-0 values store a short index into it.
    */
   private String[] strings;
   /**
    * Estimated heap cost of this table, reported through getMemorySize and returned to the budget
    * by release.
    */
   private int dataSize;
   /**
    * For each column, the sequence of type codes that its data repeats.
    */
   private short[][] columns;
   /**
    * Byte positions of rows within rawData, two entries per row; only odd indices are read.
    */
   private int[] offsets;
   private byte[] rawData;
   private ByteArrayInputStream byteStream;
   private DataInputStream dataStream;
   private int tableId;

   static {
      tableCache = new ResourceCache(2097152, 4194304);
      MemoryBudget.register(tableCache);
      itemPool = new ScriptValue[512];
      itemPoolIndex = 0;

      int i;
      for(i = 0; i < itemPool.length; ++i) {
         itemPool[i] = new ScriptValue();
      }

      listPool = new ScriptValue[64];
      listPoolIndex = 0;

      for(i = 0; i < listPool.length; ++i) {
         listPool[i] = new ScriptValue();
      }

      columnSizes = new short[64];
      key = new IntKey(0);
   }

   /**
    * File layout, in order: int version (must be 100), int string count and strings, int column
    * count and per column a short type count and that many short type codes, int offset count and
    * the int offsets, int data length and that many bytes. Any failure, a wrong version included,
    * ends in EngineException naming the id.
    */
   private DataTable(int id) {
      DataInputStream input = null;
      try {
         String name = Checksum.buildName(id, ".te");
         input = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(name)));
         // Reserves the file size plus 4096 before reading. The estimated dataSize is reserved
         // after loading and returned by release.
         MemoryBudget.tryReserve(input.available() + 4096);
         if(input.readInt() != 100) {
            throw new EngineException("Table version error " + id);
         }

         this.strings = new String[input.readInt()];

         for(int index = 0; index < this.strings.length; ++index) {
            this.strings[index] = this.readString(input);
            // Two bytes per char plus 64, so a 10-char string adds 84.
            this.dataSize += this.strings[index].length() * 2 + 64;
         }

         this.columns = new short[input.readInt()][];

         for(int column = 0; column < this.columns.length; ++column) {
            short count = input.readShort();
            short[] types = new short[count];
            this.dataSize += count * 2 + 16;

            for(int index = 0; index < count; ++index) {
               types[index] = input.readShort();
            }

            this.columns[column] = types;
         }

         this.offsets = new int[input.readInt()];
         this.dataSize += this.offsets.length * 4;

         for(int index = 0; index < this.offsets.length; ++index) {
            this.offsets[index] = input.readInt();
         }

         this.rawData = new byte[input.readInt()];
         this.dataSize += this.rawData.length;
         input.readFully(this.rawData);
         // Rows are decoded through this stream; reset returns it to the start of rawData, because
         // a ByteArrayInputStream's mark starts at position 0.
         this.byteStream = new ByteArrayInputStream(this.rawData);
         this.dataStream = new DataInputStream(this.byteStream);
         input.close();
         this.tableId = id;
         MemoryBudget.reserve(this.dataSize);
      } catch (Exception exception) {
         exception.printStackTrace(System.out);
         if(input != null) try { input.close(); } catch (Exception closing) { }
         throw new EngineException("Don't load table " + id);
      }
   }

   /**
    * Decodes only the columns listed in filter for the given 1-based row; the returned value's
    * array holds one cell per listed column. Decoding errors are printed and turned into
    * EngineException, while a table that fails to load throws from getTable, outside the try.
    */
   public static ScriptValue loadItem(int tableId, int row, ObjVector filter, boolean fresh) {
      ScriptValue result;
      if(fresh) {
         result = new ScriptValue();
      } else {
         result = acquireListItem();
      }

      DataTable table = getTable(tableId);

      try {
         table.loadFilteredItems(row, result.getArray(), filter, fresh);
      } catch (Exception exception) {
         exception.printStackTrace(System.out);
         throw new EngineException("Don't load item " + tableId + ":" + row);
      }

      return result;
   }

   /**
    * Same as loadItem, but every column of the row is decoded.
    */
   public static ScriptValue loadItemSimple(int tableId, int row, boolean fresh) {
      ScriptValue result;
      if(fresh) {
         result = new ScriptValue();
      } else {
         result = acquireListItem();
      }

      DataTable table = getTable(tableId);

      try {
         table.loadAllItems(row, result.getArray(), fresh);
      } catch (Exception exception) {
         exception.printStackTrace(System.out);
         throw new EngineException("Don't load item " + tableId + ":" + row);
      }

      return result;
   }

   /**
    * A miss loads and caches the table, so an id is parsed again only after its entry leaves the
    * cache or clearCache runs.
    */
   public static DataTable getTable(int tableId) {
      DataTable table = (DataTable)tableCache.get(key.setValue(tableId));
      if(table == null) {
         table = new DataTable(tableId);
         tableCache.put(table);
      }

      return table;
   }

   /**
    * A string is a short char count followed by that many two-byte chars.
    */
   private String readString(DataInputStream input) throws IOException {
      short length = input.readShort();
      char[] chars = new char[length];

      for(int index = 0; index < length; ++index) {
         chars[index] = input.readChar();
      }

      return String.valueOf(chars);
   }

   public static void clearCache() {
      tableCache.clear();
   }

   public static int getItemCount(int tableId) {
      return getTable(tableId).getRowCount();
   }

   // Reads one value of the given type code and returns the bytes consumed.
   private int readValue(int type, ObjVector values, boolean fresh) throws Exception {
      ScriptValue value;
      if(fresh) {
         value = new ScriptValue();
      } else {
         value = acquireItem();
      }

      // Type codes: 0 is a string-pool index (2 bytes), 1 a float (4), 2 an int (4), 3 a short
      // (2), 4 a byte (1); any other code stores null and reads nothing.
      byte size;
      if(type != 0) {
         if(type == 1) {
            value.setDecimal(this.dataStream.readFloat());
            size = 4;
         } else if(type == 2) {
            value.setNumber(this.dataStream.readInt());
            size = 4;
         } else if(type != 3) {
            if(type == 4) {
               value.setNumber(this.dataStream.readByte());
               size = 1;
            } else {
               value.setNull();
               size = 0;
            }
         } else {
            value.setNumber(this.dataStream.readShort());
            size = 2;
         }
      } else {
         value.setString(this.strings[this.dataStream.readShort()]);
         size = 2;
      }

      values.append(value);
      return size;
   }

   /**
    * Hands out slots round robin, so slot 0 follows slot 511; no slot is checked for still being
    * in use.
    */
   private static ScriptValue acquireItem() {
      int index = itemPoolIndex;
      itemPoolIndex = index + 1;
      if(itemPoolIndex == itemPool.length) {
         itemPoolIndex = 0;
      }

      return itemPool[index];
   }

   private static ScriptValue acquireListItem() {
      int index = listPoolIndex;
      listPoolIndex = index + 1;
      if(listPoolIndex == listPool.length) {
         listPoolIndex = 0;
      }

      return listPool[index];
   }

   public void loadFilteredItems(int row, ObjVector result, ObjVector filter, boolean fresh) throws Exception {
      // Rows are 1-based: row r starts at offsets[2r - 1], counted from the start of rawData. Row
      // 0 would index -1, and the row count is offsets.length / 2. The rewind first undoes a read
      // that threw before its own rewind at the end.
      this.dataStream.reset();
      this.dataStream.skipBytes(this.offsets[row * 2 - 1]);
      result.clear();

      int column;
      for(column = 0; column < this.columns.length; ++column) {
         // Each row opens with one short per column giving that column's byte length. All of them
         // are read, even for filtered-out columns, so the data after them lines up.
         columnSizes[column] = this.dataStream.readShort();
      }

      // filter holds ascending column indices; the last one bounds the scan
      int lastColumn = ((ScriptValue)filter.get(filter.size() - 1)).toInt();
      int filterIndex = 0;

      // Stopping at the last listed column keeps filterIndex from running past the end of filter
      // after the final match; columns beyond it are never read.
      for(column = 0; column <= lastColumn; ++column) {
         if(((ScriptValue)filter.get(filterIndex)).toInt() == column) {
            ScriptValue cell;
            if(fresh) {
               cell = new ScriptValue();
            } else {
               cell = acquireListItem();
            }

            ObjVector values = cell.getArray();
            values.clear();
            short[] types = this.columns[column];

            int read = 0;
            // A column's data is its type sequence repeated until the byte length is reached:
            // types {0, 2} with length 12 give two passes of 2 + 4 bytes, four values in all.
            while(read < columnSizes[column]) {
               for(int index = 0; index < types.length; ++index) {
                  read += this.readValue(types[index], values, fresh);
               }
            }

            result.append(cell);
            ++filterIndex;
         } else {
            // Unlisted columns are passed over by their byte length.
            this.dataStream.skipBytes(columnSizes[column]);
         }
      }

      this.dataStream.reset();
   }

   /**
    * Same row layout as loadFilteredItems, but every column is decoded, so the result has one cell
    * per column.
    */
   public void loadAllItems(int row, ObjVector result, boolean fresh) throws Exception {
      this.dataStream.reset();
      this.dataStream.skipBytes(this.offsets[row * 2 - 1]);
      result.clear();

      int column;
      for(column = 0; column < this.columns.length; ++column) {
         columnSizes[column] = this.dataStream.readShort();
      }

      for(column = 0; column < this.columns.length; ++column) {
         ScriptValue cell;
         if(fresh) {
            cell = new ScriptValue();
         } else {
            cell = acquireListItem();
         }

         ObjVector values = cell.getArray();
         values.clear();
         short[] types = this.columns[column];

         int read = 0;
         while(read < columnSizes[column]) {
            for(int index = 0; index < types.length; ++index) {
               read += this.readValue(types[index], values, fresh);
            }
         }

         result.append(cell);
      }

      this.dataStream.reset();
   }

   public int getRowCount() {
      // Ten offsets mean five rows, numbered 1 to 5.
      return this.offsets.length / 2;
   }

   @Override
   public boolean isExpired() {
      return true;
   }

   @Override
   public int getMemorySize() {
      return this.dataSize;
   }

   @Override
   public boolean equals(Object other) {
      // Lookups compare against the shared IntKey, so the argument is cast to IntKey; passing
      // another DataTable would throw ClassCastException.
      IntKey otherKey = (IntKey)other;
      return this.tableId == otherKey.value;
   }

   @Override
   public void release() {
      this.strings = null;
      this.columns = null;
      this.offsets = null;
      this.rawData = null;
      this.byteStream = null;
      this.dataStream = null;
      // Returns the estimate reserved at load; zeroing dataSize means a second release restores
      // nothing more.
      MemoryBudget.restore(this.dataSize);
      this.dataSize = 0;
   }

   @Override
   public int hashCode() {
      // Same value that equals compares, the table id.
      return this.tableId;
   }
}
