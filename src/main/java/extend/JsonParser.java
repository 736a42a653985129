/*
 * Converts a JSON document into nested ScriptValue trees using Gson. Objects become a vector of
 * two-element vectors, each holding a key and its value. Arrays become a vector, and null becomes
 * an empty ScriptValue. parseObject, parseArray and parsePrimitive call one another for nested
 * values.
 */
package extend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import common.ScriptValue;

import core.ObjVector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

public class JsonParser {

    private static ScriptValue parseArray(JsonArray arr) throws IOException {

        // Elements keep their order, and each one matches exactly one of the four checks.
        ObjVector v = new ObjVector();
        for (int i = 0 ; i < arr.size() ; i++) {
            JsonElement element = arr.get(i);
            if (element.isJsonPrimitive()) {
                v.append(parsePrimitive(element.getAsJsonPrimitive()));
            }
            if (element.isJsonObject()) {
                v.append(parseObject(element.getAsJsonObject()));
            }
            if (element.isJsonArray()) {
                v.append(parseArray(element.getAsJsonArray()));
            }
            if (element.isJsonNull()) {
                v.append(new ScriptValue());
            }
        }
        return new ScriptValue(v);
    }

    private static ScriptValue parseObject(JsonObject obj) throws IOException {

        Iterator<Map.Entry<String , JsonElement>> iterator = obj.entrySet().iterator();
        ObjVector v = new ObjVector();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonElement> entry = iterator.next();
            // Each pair is [key, value], in the order of Gson's entry set.
            ObjVector eles = new ObjVector();
            eles.append(new ScriptValue(entry.getKey()));
            JsonElement element = entry.getValue();
            if (element.isJsonPrimitive()) {
                eles.append(parsePrimitive(element.getAsJsonPrimitive()));
            }
            if (element.isJsonObject()) {
                eles.append(parseObject(element.getAsJsonObject()));
            }
            if (element.isJsonArray()) {
                eles.append(parseArray(element.getAsJsonArray()));
            }
            if (element.isJsonNull()) {
                eles.append(new ScriptValue());
            }
            v.append(new ScriptValue(eles));
        }
        return new ScriptValue(v);
    }

    private static ScriptValue parsePrimitive(JsonPrimitive prim) throws IOException {

        if (prim.isBoolean()) {
            return new ScriptValue(prim.getAsBoolean());
        }
        if (prim.isNumber()) {
            // Every number goes through getAsInt, so all numbers arrive as integers.
            return new ScriptValue(prim.getAsInt());
        }
        if (prim.isString()) {
            return new ScriptValue(prim.getAsString());
        }
        // Any other primitive yields an empty value, the same as JSON null.
        return new ScriptValue();
    }

    public static ScriptValue parseJson(byte[] inp , String encoding) {

        try {
            Gson gson = new Gson();
            // The top level is read as an object, so an array or any other top-level value fails
            // here.
            JsonObject json = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(inp) , encoding) , JsonObject.class);
            return parseObject(json);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return null;
    }
}
