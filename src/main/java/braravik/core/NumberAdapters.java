/*
 * Builds one shared Gson whose int, long, float and double values, boxed or primitive, are read
 * from JSON numbers and JSON strings alike and become null on unparsable text instead of failing.
 * The instance is created once in the static initializer and handed out by getGson; PolicyRequest
 * serializes with it. All four adapters follow one pattern: a JSON null reads as null, any other
 * value is taken as text with nextString and parsed, and writing emits the number or a JSON null.
 */
package braravik.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Add support if you need parsing number value
 */
public class NumberAdapters {
    private static final Logger log = LoggerFactory.getLogger("ST-Braravik");

    /**
     * Assigned only in the static initializer; every getGson call returns this same instance.
     */
    private static Gson gson;

    static {
        GsonBuilder builder = new GsonBuilder();
        // Each adapter is registered for both the boxed and the primitive type, because Gson looks
        // up int and Integer separately.
        builder.registerTypeAdapter(Integer.class, new IntegerAdapter());
        builder.registerTypeAdapter(int.class, new IntegerAdapter());
        builder.registerTypeAdapter(Long.class, new LongAdapter());
        builder.registerTypeAdapter(long.class, new LongAdapter());
        builder.registerTypeAdapter(Float.class, new FloatAdapter());
        builder.registerTypeAdapter(float.class, new FloatAdapter());
        builder.registerTypeAdapter(Double.class, new DoubleAdapter());
        builder.registerTypeAdapter(double.class, new DoubleAdapter());
        gson = builder.create();
    }

    private NumberAdapters() { }

    static public Gson getGson() {
        return gson;
    }

    private static class IntegerAdapter extends TypeAdapter<Integer> {

        @Override
        public Integer read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // nextString accepts both 42 and "42", which both read as 42; "4.2", "abc" or an
            // overflowing "2147483648" log an error and give null, and a boolean, object or array
            // token makes nextString throw IllegalStateException, which is not caught.
            String value = in.nextString();
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                log.error("read value<{}> to int error\n", value, e);
                return null;
            }
        }

        @Override
        public void write(JsonWriter out, Integer value) throws IOException {
            // A null is written as an explicit JSON null; whether an object field holding null
            // appears in the output still depends on the builder's null-serialization setting,
            // which is left at its default.
            if (value == null) {
                out.nullValue();
                return;
            }
            out.value(value);
        }
    }

    private static class LongAdapter extends TypeAdapter<Long> {

        @Override
        public Long read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // Text outside long's range, such as "9223372036854775808", fails to parse and gives
            // null.
            String value = in.nextString();
            try {
                return Long.valueOf(value);
            } catch (NumberFormatException e) {
                log.error("read value<{}> to long error\n", value, e);
                return null;
            }
        }

        @Override
        public void write(JsonWriter out, Long value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.value(value);
        }
    }

    private static class FloatAdapter extends TypeAdapter<Float> {

        @Override
        public Float read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // Float.valueOf also accepts "NaN", "Infinity" and a trailing type suffix, so "1.5f"
            // reads as 1.5.
            String value = in.nextString();
            try {
                return Float.valueOf(value);
            } catch (NumberFormatException e) {
                log.error("read value<{}> to float error\n", value, e);
                return null;
            }
        }

        @Override
        public void write(JsonWriter out, Float value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.value(value);
        }
    }

    private static class DoubleAdapter extends TypeAdapter<Double> {

        @Override
        public Double read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // Same parsing as the float adapter at double precision; for example "1e3" reads as
            // 1000.0.
            String value = in.nextString();
            try {
                return Double.valueOf(value);
            } catch (NumberFormatException e) {
                log.error("read value<{}> to double error\n", value, e);
                return null;
            }
        }

        @Override
        public void write(JsonWriter out, Double value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.value(value);
        }
    }
}
