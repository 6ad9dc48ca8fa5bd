/*
 * Converts between Java objects and MsgPack bytes. pack walks a map recursively and writes each
 * value with its typed header; unpack reads one value back into plain Java objects; toLong reads a
 * decoded number. Types do not round-trip exactly: a small Long, Short or Byte comes back as an
 * Integer, and a Float comes back as a Double.
 */
package net.velvitro.instantmessage.library;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePackException;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.IntegerValue;
import org.msgpack.value.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MsgPack encoding of socket frames; the wire format itself is left to msgpack-core.
 */
public final class MsgPack {

    /**
     * Thrown when incoming bytes are not one well-formed MsgPack value of a supported type.
     */
    public static class InvalidMsgPackDataException extends Exception {
        InvalidMsgPackDataException(String message) {
            super(message);
        }

        InvalidMsgPackDataException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Only static methods; no instances.
     */
    private MsgPack() {
    }

    /**
     * Encodes a map whose values are null, String, Boolean, Integer, Long, Double, byte[], maps
     * and lists of these.
     */
    public static byte[] pack(Map<String, Object> map) {
        // The buffer packer grows in memory and is closed before its bytes are read.
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        try {
            packValue(packer, map);
            packer.close();
        } catch (IOException e) {
            // The packer writes to memory only.
            throw new IllegalStateException(e);
        }
        return packer.toByteArray();
    }

    private static void packValue(MessagePacker packer, Object value) throws IOException {
        if (value == null) {
            packer.packNil();
        } else if (value instanceof String) {
            packer.packString((String) value);
        } else if (value instanceof Boolean) {
            packer.packBoolean((Boolean) value);
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            // Every integer type is packed through packLong, and msgpack-core picks the smallest
            // integer format that holds the value, so an Integer 5 and a Long 5 encode the same.
            packer.packLong(((Number) value).longValue());
        } else if (value instanceof Double || value instanceof Float) {
            // A Float is widened and written as a 64-bit float.
            packer.packDouble(((Number) value).doubleValue());
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            // A binary header with the length, followed by the raw bytes.
            packer.packBinaryHeader(bytes.length);
            packer.writePayload(bytes);
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // The header carries the entry count, then keys and values alternate; keys go through
            // packValue too, so nested maps may use any supported key type.
            packer.packMapHeader(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                packValue(packer, entry.getKey());
                packValue(packer, entry.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            packer.packArrayHeader(list.size());
            for (Object item : list) {
                packValue(packer, item);
            }
        } else {
            // Any other type, such as a Character or a Set, throws IllegalArgumentException out of
            // pack, and the partly written buffer is dropped.
            throw new IllegalArgumentException("Cannot encode " + value.getClass().getName());
        }
    }

    /**
     * Decodes one value: maps become HashMap, arrays ArrayList, integers Integer when they fit in
     * an int and Long otherwise, floats Double, binaries byte[], nil null.
     */
    public static Object unpack(byte[] data) throws InvalidMsgPackDataException {
        // Only the first value is read; any bytes after it are ignored. The unpacker is closed on
        // every path.
        try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(data)) {
            return toObject(unpacker.unpackValue());
        } catch (IOException | MessagePackException e) {
            // Library failures, such as truncated data, come out as InvalidMsgPackDataException,
            // including those thrown while converting in toObject.
            throw new InvalidMsgPackDataException(e);
        }
    }

    private static Object toObject(Value value) throws InvalidMsgPackDataException {
        switch (value.getValueType()) {
            case NIL:
                return null;
            case BOOLEAN:
                return value.asBooleanValue().getBoolean();
            case INTEGER:
                IntegerValue integer = value.asIntegerValue();
                // For example, 5 gives an Integer and 3000000000 a Long; an unsigned value above
                // Long.MAX_VALUE makes asLong throw, and unpack wraps that.
                if (integer.isInIntRange()) {
                    return integer.asInt();
                }
                return integer.asLong();
            case FLOAT:
                // A 32-bit float is widened to Double as well.
                return value.asFloatValue().toDouble();
            case STRING:
                return value.asStringValue().asString();
            case BINARY:
                return value.asBinaryValue().asByteArray();
            case ARRAY:
                ArrayList<Object> list = new ArrayList<>();
                for (Value item : value.asArrayValue()) {
                    list.add(toObject(item));
                }
                return list;
            case MAP:
                // Keys are decoded recursively, so they need not be Strings; if two keys decode to
                // equal objects, the later value wins.
                HashMap<Object, Object> map = new HashMap<>();
                for (Map.Entry<Value, Value> entry : value.asMapValue().entrySet()) {
                    map.put(toObject(entry.getKey()), toObject(entry.getValue()));
                }
                return map;
            // Any other type, the extension type included, is rejected.
            default:
                throw new InvalidMsgPackDataException("Unsupported MsgPack type " + value.getValueType());
        }
    }

    /**
     * A decoded number (Integer or Long) as a Long; anything else, null included, gives 0.
     */
    public static Long toLong(Object value) {
        // For example, Integer 7 gives 7L, while a String "7" gives 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
