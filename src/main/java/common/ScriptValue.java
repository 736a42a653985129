/*
 * Models one dynamically typed script value as a tag plus three slots: intValue for numbers,
 * booleans and array binding, decimal for floats, and payload for strings, objects, arrays and
 * references. The setters switch the tag and drop stale payloads. applyUnary and applyBinary
 * overwrite the receiver with the result, so an evaluator must work on a copy when an operand has
 * to survive. Arrays store ObjVector lists of ScriptValue copies, and resolveElement can turn a
 * field name into a slot through a NameIndex found in the caller's scope at the array's bound
 * index.
 */
package common;

import core.ObjVector;

public final class ScriptValue {
   /**
    * Incremented by each of the six constructors; no method here lowers it.
    */
   public static int instanceCount = 0;
   // 0 null, 1 boolean, 2 number, 3 string, 4 object, 5 array, 6 reference, 7 decimal
   private int type;
   // number or boolean value; for arrays the bound struct index (-1 when unbound)
   private int intValue;
   /**
    * Meaningful only while type is 7; the other setters leave it untouched.
    */
   private float decimal;

   /**
    * Holds the String, the object, the ObjVector or, for a reference, the target ScriptValue.
    */
   private Object payload;

   public ScriptValue() {
	   ++instanceCount;
   }

   public ScriptValue(int number) {
	   this.setNumber(number);
	   ++instanceCount;
   }

   public ScriptValue(ScriptValue source) {
	   this.setValue(source);
	   ++instanceCount;
   }

   public ScriptValue(ObjVector array) {
	   this.setArray(array);
	   ++instanceCount;
   }

   public ScriptValue(String text) {
	   this.setString(text);
	   ++instanceCount;
   }

   public ScriptValue(boolean bool) {
	   this.setBoolean(bool);
	   ++instanceCount;
   }

   /**
    * Used only to build error messages; code 12 is binary minus and 15 unary negation, so both
    * print "-", and any unmapped code prints "unknow".
    */
   private String operatorSymbol(int op) {
	   switch (op) {
	   case 2:
		   return ">";
	   case 3:
		   return "<";
	   case 4:
		   return "==";
	   case 5:
		   return "<=";
	   case 6:
		   return ">=";
	   case 7:
		   return "!=";
	   case 8:
		   return "||";
	   case 9:
		   return "&&";
	   case 10:
		   return "!";
	   case 11:
		   return "+";
	   case 12:
	   case 15:
		   return "-";
	   case 13:
		   return "*";
	   case 14:
		   return "/";
	   case 16:
		   return "%";
	   case 17:
		   return "|";
	   case 18:
		   return "&";
	   case 19:
		   return "<<";
	   case 20:
		   return ">>";
	   default:
		   return "unknow";
	   }
   }

   /**
    * Joins each element's own toString with commas, so nested arrays recurse and null elements
    * print as jsnull; an array holding 1 and true renders as [1,true].
    */
   private String formatArray() {
      StringBuffer sb = new StringBuffer();
      sb.append('[');
      ObjVector list = (ObjVector)this.payload;
      int size = list.size();

      for(int i = 0; i < size; ++i) {
         sb.append(list.get(i).toString());
         if (i < size - 1) {
            sb.append(',');
         }
      }

      sb.append(']');
      return sb.toString();
   }

   /**
    * Turns any non-array into an empty, unbound array first, discarding its old value, then
    * inserts a copy of entry and returns the caller's entry, not the stored copy; the copy shares
    * entry's payload, so an inserted array is the same ObjVector object.
    */
   public ScriptValue insertAt(int index, ScriptValue entry) {
      if (this.type != 5) {
         this.type = 5;
         this.intValue = -1;
         this.payload = new ObjVector();
      }

      ObjVector list = (ObjVector) this.payload;
      list.insert(index, new ScriptValue(entry));
      return entry;
   }

   /**
    * Yields the stored element itself, so callers can write through it; non-arrays and indexes at
    * or past the end give null.
    */
   public ScriptValue resolveElement(ScriptValue selector, ObjVector scope) {
      if (this.type != 5) {
         return null;
      }
      ObjVector list = (ObjVector) this.payload;
      int index;
      // A string selector is a field name: intValue must hold the index of a NameIndex in scope,
      // which turns the name into a slot number.
      if (selector.type == 3) {
         int localIndex = this.intValue;
         if (localIndex < 0) {
            throw new engine.EngineException( "No yet bind struct :" + selector.getString());
         }
         index = ((NameIndex) scope.get(localIndex)).indexOf((String) selector.payload);
      } else {
    	  index = selector.intValue;
      }
      return index >= list.size() ? null : (ScriptValue) list.get(index);
   }

   /**
    * Switching to decimal drops the payload but leaves intValue, which toFloat and toInt then
    * ignore.
    */
   public void setDecimal(float value) {
      if (this.type != 7) {
         this.type = 7;
         this.payload = null;
      }

      this.decimal = value;
   }

   /**
    * Only four cases are accepted: ! flips a boolean, ! on null yields true, and unary minus (15)
    * negates a decimal or a number; anything else throws.
    */
   public void applyUnary(int operator) {
      if (operator == 10 && this.type == 1) {
         this.intValue = this.intValue != 0 ? 0 : 1;
      } else if (operator == 10 && this.type == 0) {
         this.type = 1;
         this.intValue = 1;
      } else if (operator == 15 && this.type == 7) {
         this.decimal = -this.decimal;
      } else {
         if (operator != 15 || this.type != 2) {
            throw new engine.EngineException("Invalid operation " + this.operatorSymbol(operator));
         }

         this.intValue = -this.intValue;
      }

   }

   /**
    * Shallow copy: the payload object is shared, so two values copied from one array see the same
    * ObjVector; a null source becomes the null value.
    */
   public void setValue(ScriptValue source) {
      if (source != null) {
         this.type = source.type;
         this.decimal = source.decimal;
         this.intValue = source.intValue;
         this.payload = source.payload;
      } else {
         this.setNull();
      }

   }

   /**
    * Overwrites this value with the result of this op rhs, trying cases in order: boolean || and
    * &&, decimal on the left, number on the left with decimal on the right, number with number,
    * then equality of any types, null operands and finally string concatenation. An operator a
    * numeric branch does not handle falls through to the later generic cases.
    */
   public void applyBinary(ScriptValue rhs, int operator) {
      if (this.type == 1 && rhs.type == 1) {
         if (operator == 8) {
            this.intValue = this.intValue == 0 && rhs.intValue == 0 ? 0 : 1;
            return;
         }

         if (operator == 9) {
            this.intValue = this.intValue != 0 && rhs.intValue != 0 ? 1 : 0;
            return;
         }
      }

      // A number rhs is widened to float, so decimal 7.5 / number 2 gives decimal 3.75;
      // comparisons replace the value with a boolean.
      if (this.type == 7 && (rhs.type == 2 || rhs.type == 7)) {
         float rhsNum;
         if (rhs.type == 2) {
            rhsNum = rhs.intValue;
         } else {
            rhsNum = rhs.decimal;
         }

         switch(operator) {
         case 2:
            this.type = 1;
            this.intValue = this.decimal > rhsNum ? 1 : 0;
            return;
         case 3:
            this.type = 1;
            this.intValue = this.decimal < rhsNum ? 1 : 0;
            return;
         case 4:
            this.type = 1;
            this.intValue = this.decimal == rhsNum ? 1 : 0;
            return;
         case 5:
            this.type = 1;
            this.intValue = this.decimal <= rhsNum ? 1 : 0;
            return;
         case 6:
            this.type = 1;
            this.intValue = this.decimal >= rhsNum ? 1 : 0;
            return;
         case 7:
            this.type = 1;
            this.intValue = this.decimal != rhsNum ? 1 : 0;
            return;
         case 11:
            this.decimal += rhsNum;
            return;
         case 12:
            this.type = 7;
            this.decimal -= rhsNum;
            return;
         case 13:
            this.type = 7;
            this.decimal *= rhsNum;
            return;
         case 14:
            this.type = 7;
            this.decimal /= rhsNum;
            return;
         case 16:
            this.type = 7;
            this.decimal %= rhsNum;
            return;
         default:
         }
      }

      // Mixed number and decimal arithmetic promotes to decimal: number 7 / decimal 2.0 gives 3.5.
      if (this.type == 2 && rhs.type == 7) {
         switch(operator) {
         case 2:
            this.type = 1;
            this.intValue = this.intValue > rhs.decimal ? 1 : 0;
            return;
         case 3:
            this.type = 1;
            this.intValue = this.intValue < rhs.decimal ? 1 : 0;
            return;
         case 4:
            this.type = 1;
            this.intValue = this.intValue == rhs.decimal ? 1 : 0;
            return;
         case 5:
            this.type = 1;
            this.intValue = this.intValue <= rhs.decimal ? 1 : 0;
            return;
         case 6:
            this.type = 1;
            this.intValue = this.intValue >= rhs.decimal ? 1 : 0;
            return;
         case 7:
            this.type = 1;
            this.intValue = this.intValue != rhs.decimal ? 1 : 0;
            return;
         case 11:
            this.type = 7;
            this.decimal = this.intValue + rhs.decimal;
            return;
         case 12:
            this.type = 7;
            this.decimal = this.intValue - rhs.decimal;
            return;
         case 13:
            this.type = 7;
            this.decimal = this.intValue * rhs.decimal;
            return;
         case 14:
            this.type = 7;
            this.decimal = this.intValue / rhs.decimal;
            return;
         case 16:
            this.type = 7;
            this.decimal = this.intValue % rhs.decimal;
            return;
         default:
         }
      }

      // Pure integer arithmetic stays integral and wraps on overflow: 7 / 2 gives 3, and dividing
      // by zero throws Java's ArithmeticException rather than an engine error.
      if (this.type == 2 && rhs.type == 2) {
         switch(operator) {
         case 2:
            this.type = 1;
            this.intValue = this.intValue > rhs.intValue ? 1 : 0;
            return;
         case 3:
            this.type = 1;
            this.intValue = this.intValue < rhs.intValue ? 1 : 0;
            return;
         case 4:
            this.type = 1;
            this.intValue = this.intValue == rhs.intValue ? 1 : 0;
            return;
         case 5:
            this.type = 1;
            this.intValue = this.intValue <= rhs.intValue ? 1 : 0;
            return;
         case 6:
            this.type = 1;
            this.intValue = this.intValue >= rhs.intValue ? 1 : 0;
            return;
         case 7:
            this.type = 1;
            this.intValue = this.intValue != rhs.intValue ? 1 : 0;
            return;
         case 11:
            this.intValue += rhs.intValue;
            return;
         case 12:
            this.intValue -= rhs.intValue;
            return;
         case 13:
            this.intValue *= rhs.intValue;
            return;
         case 14:
            this.intValue /= rhs.intValue;
            return;
         case 16:
            this.intValue %= rhs.intValue;
            return;
         case 17:
            this.intValue |= rhs.intValue;
            return;
         case 18:
            this.intValue &= rhs.intValue;
            return;
         case 19:
            this.intValue <<= rhs.intValue;
            return;
         case 20:
            this.intValue >>= rhs.intValue;
            return;
         default:
         }
      }

      // Values of different types are never equal here; same-type strings, objects, arrays and
      // references compare their payloads with equals.
      if (operator == 4 || operator == 7) {
    	  boolean equal = false;
         if (this.type == rhs.type) {
            switch(this.type) {
            case 0:
               equal = true;
               break;
            case 1:
               equal = this.intValue == rhs.toInt();
               break;
            default:
               equal = this.payload.equals(rhs.payload);
            }
         }

         if (operator == 7) {
            equal = !equal;
         }

         this.type = 1;
         this.intValue = equal ? 1 : 0;
      } else {
         // A null left side makes comparisons and && false, while || and arithmetic adopt rhs, so
         // null + 5 gives 5.
         if (this.type == 0) {
            switch(operator) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 9:
               this.setBoolean(false);
               return;
            case 8:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
               this.setValue(rhs);
               return;
            default:
            }
         }

         // With a null right side the comparisons and && become false and every other operator
         // leaves this value unchanged, so 5 + null stays 5.
         if (rhs.type == 0) {
            if (operator == 2 || operator == 3 || operator == 5 || operator == 6 || operator == 9) {
               this.setBoolean(false);
            }
         } else {
            // Any remaining pair supports only +, which concatenates the toString forms: string a
            // + number 1 gives a1 and boolean true + string x gives truex.
            if (operator != 11) {
               throw new engine.EngineException("Invalid operation: " + this.getTypeName() + " " + this.operatorSymbol(operator) + " " + rhs.getTypeName());
            }

            this.setString(this.toString() + rhs.toString());
         }
      }

   }

   /**
    * Uses selector.intValue as the position, grows the list with null values until it exists, then
    * copies value into the existing cell so other holders of that element see the change.
    */
   public void assignElement(ScriptValue selector, ScriptValue value) {
      if (this.type != 5) {
         this.type = 5;
         this.intValue = -1;
         this.payload = new ObjVector();
      }

      // For size 2 and index 4 the loop appends three empty values, making size 5; an index
      // already inside the list appends none.
      ObjVector list = (ObjVector) this.payload;

      // grow the array with empty values until the index exists
      for(int i = selector.intValue - list.size(); i-- >= 0; list.append(new ScriptValue())) {
      }

      ((ScriptValue) list.get(selector.intValue)).setValue(value);
   }

   /**
    * Stores the given list itself and keeps the bound struct index when this was already an array;
    * null becomes the null value.
    */
   public void setArray(ObjVector source) {
      if (source == null) {
         this.setNull();
      } else {
         if (this.type != 5) {
            this.type = 5;
            this.intValue = -1;
         }

         this.payload = source;
      }

   }

   public void setObject(Object source) {
      if (source == null) {
         this.setNull();
      } else {
         if (this.type != 4) {
            this.type = 4;
            this.intValue = 0;
         }

         this.payload = source;
      }

   }

   /**
    * Same pattern as setObject: intValue is reset to 0 on a type change and a null string becomes
    * the null value.
    */
   public void setString(String source) {
      if (source == null) {
         this.setNull();
      } else {
         if (this.type != 3) {
            this.type = 3;
            this.intValue = 0;
         }

         this.payload = source;
      }

   }

   public void setBoolean(boolean value) {
      if (this.type != 1) {
         this.type = 1;
         this.payload = null;
      }

      this.intValue = value ? 1 : 0;
   }

   /**
    * Conditions accept only booleans and null, with null counting as false; numbers, strings and
    * every other type throw instead of being coerced.
    */
   public boolean isTruthy() {
      if (this.type == 1) {
         return this.intValue != 0;
      } else if (this.type != 0) {
         throw new engine.EngineException("Condition not boolean");
      } else {
         return false;
      }
   }

   /**
    * Like insertAt but at the end: converts a non-array, stores a shallow copy and returns the
    * original entry.
    */
   public ScriptValue append(ScriptValue entry) {
      if (this.type != 5) {
         this.type = 5;
         this.intValue = -1;
         this.payload = new ObjVector();
      }

      ((ObjVector)this.payload).append(new ScriptValue(entry));
      return entry;
   }

   public void setNumber(int value) {
      if (this.type != 2) {
         this.type = 2;
         this.payload = null;
      }

      this.intValue = value;
   }

   /**
    * Non-throwing counterpart of isTruthy: any non-boolean, including a non-zero number, reads as
    * false.
    */
   public boolean isTrueBoolean() {
      return this.type != 1 ? false :this.intValue != 0;
   }

   /**
    * Non-decimals return intValue, so a boolean gives 0 or 1.
    */
   public float toFloat() {
      return this.type == 7 ? this.decimal : this.intValue;
   }

   /**
    * A number selector removes by position; any other selector passes its payload to the
    * ObjVector's object overload. Non-arrays return null.
    */
   public ScriptValue removeElement(ScriptValue selector) {
      if (this.type != 5) {
         return null;
      } else {
    	  ScriptValue removed;
         ObjVector list = (ObjVector) this.payload;
         if (selector.type == 2) {
            removed = (ScriptValue)list.remove(selector.intValue);
         } else {
            removed = (ScriptValue)list.remove(selector.payload);
         }

         return removed;
      }
   }

   /**
    * Writes the same intValue slot that resolveElement reads as the bound struct index; a
    * non-array is first replaced by an empty array.
    */
   public void setArrayCursor(int cursor) {
      if (this.type != 5) {
         this.type = 5;
         this.payload = new ObjVector();
      }

      this.intValue = cursor;
   }

   /**
    * Decimals truncate toward zero, so 2.9 gives 2 and -2.9 gives -2.
    */
   public int toInt() {
      return this.type == 7 ? (int)this.decimal : this.intValue;
   }

   /**
    * Follows reference chains to the first non-reference, so if a refers to b and b to c,
    * referring to a stores c. Pointing at itself, directly or through a chain, throws.
    */
   public void setReference(ScriptValue target) {
      if (this.type != 6) {
         this.type = 6;
         this.intValue = 0;
      }

      while(target.type == 6) {
         target = (ScriptValue) target.payload;
      }

      if (target == this) {
         throw new engine.EngineException("Self refer error");
      } else {
         this.payload = target;
      }
   }

   /**
    * Casts the payload, so it returns null for payload-less types and throws ClassCastException
    * for non-string payloads.
    */
   public String getString() {
      return (String) this.payload;
   }

   /**
    * Matches hashCode's split: null values are all equal, booleans and numbers compare intValue,
    * decimals use ==, and the rest delegate to their payload.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else {
    	  ScriptValue other = (ScriptValue) obj;
         if (this.type != other.type) {
            return false;
         } else {
            switch(this.type) {
            case 0:
               return true;
            case 1:
            case 2:
               return this.intValue == other.intValue;
            case 7:
               return this.decimal == other.decimal;
            default:
               return this.payload.equals(other.payload);
            }
         }
      }
   }

   public Object getObject() {
      return this.payload;
   }

   /**
    * Reading a non-array as an array replaces it with an empty unbound array as a side effect.
    */
   public ObjVector getArray() {
      if (this.type != 5) {
         this.type = 5;
         this.payload = new ObjVector();
         this.intValue = -1;
      }

      return (ObjVector)this.payload;
   }

   /**
    * One step suffices because setReference never stores a reference to a reference.
    */
   public ScriptValue dereference() {
      return this.type == 6 ? (ScriptValue) this.payload : this;
   }

   @Override
   public int hashCode() {
      switch(this.type) {
      case 0:
         return 0;
      case 1:
      case 2:
         return this.intValue;
      case 7:
         return Float.floatToIntBits(this.decimal);
      default:
         return this.payload.hashCode();
      }
   }

   /**
    * Numbers count the characters of their decimal form, including a minus sign, so -42 gives 3;
    * booleans, decimals, null and objects give 0.
    */
   public int length() {
      switch(this.type) {
      case 2:
         return String.valueOf(this.intValue).length();
      case 3:
         return ((String)this.payload).length();
      case 5:
         ObjVector list = (ObjVector) this.payload;
         return list.size();
      default:
         return 0;
      }
   }

   public int getType() {
      return this.type;
   }

   public String getTypeName() {
      switch(this.type) {
      case 0:
         return "null";
      case 1:
         return "boolean";
      case 2:
         return "number";
      case 3:
         return "string";
      case 4:
      default:
         return "object";
      case 5:
         return "arrays";
      case 6:
         return "refers";
      case 7:
         return "decimal";
      }
   }

   public void setNull() {
      this.type = 0;
      this.intValue = 0;
      this.payload = null;
   }

   /**
    * Feeds string concatenation in applyBinary and formatArray; null prints as jsnull and a
    * decimal uses Float formatting, so 1.5 gives 1.5.
    */
   @Override
   public String toString() {
      switch(this.type) {
      case 0:
         return "jsnull";
      case 1:
         return this.intValue == 0 ? "false" : "true";
      case 2:
         return String.valueOf(this.intValue);
      case 5:
         return this.formatArray();
      case 7:
         return String.valueOf(this.decimal);
      default:
         return this.payload.toString();
      }
   }
}
