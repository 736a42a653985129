/*
 * Supplies the platform hooks for the game on this host: fixed settings at module start, a
 * GameScene as the manager, canned answers to script function calls, and a device id that is
 * created once and then read back from SaveStorage.
 */
package emulator;

import adapter.AdaApplicationImp;
import adapter.AdaContext;
import adapter.Manager;

import common.SaveStorage;
import common.ScriptValue;

import engine.Settings;

import game.GameScene;

import java.util.UUID;

public class Emulator extends AdaApplicationImp {

    /**
     * Returns the value stored under "id" when the "unqueid" storage opens; otherwise makes a
     * random UUID and stores and saves it, so later calls read the same id back. Any exception
     * yields an empty string.
     */
    public String getUniqueDeviceId() {
        try {
            String id = null;
            if (SaveStorage.open("unqueid")) {
                SaveStorage.load();
                id = SaveStorage.get("id").getString();
            } else {
                id = UUID.randomUUID().toString();
                SaveStorage.put("id", new ScriptValue(id));
                SaveStorage.save();
            }
            return id;
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * Returns false only for names it does not handle. Every handled name returns true, whether or
     * not it wrote into result, which must be a ScriptValue.
     */
    @Override
    public boolean invokeFunction(String functionName, Object args, Object result) {
        ScriptValue value = (ScriptValue) result;
        // Script functions are matched by the hash code of their name
        switch (functionName.hashCode()) {
            case -1626702538:
                value.setNumber(2);
                return true;
            case -1257113030:
                value.setNumber(1);
                return true;
            case -849777381:
                value.setString("");
                return true;
            case -542156326:
                value.setValue(null);
                return true;
            // Handled, but the result value is left as the caller passed it.
            case -65120089:
                break;
            case 44414001:
                value.setNumber(999);
                break;
            case 472058909:
                value.setString("00000000-0000-0000-0000-000000000000");
                return true;
            case 491580797:
                value.setString(getUniqueDeviceId());
                return true;
            case 1958493066:
                value.setString("00-00-00-00-00-00");
                return true;
            case 2104323444:
                value.setNumber(256);
                return true;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void initMoudle() {
        Settings.putInt("Agent", 500);
        Settings.putInt("Channel", 1);
    }

    /**
     * Quality and OS are stored before the scene is constructed.
     */
    @Override
    public Manager getManager(AdaContext context) {
        Settings.putInt("Quality", 1);
        Settings.putInt("OS", 0);
        return new GameScene(this, context);
    }
}
