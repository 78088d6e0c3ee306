// Stand-in for Icepick's Injector (frankiesardo:icepick, not served): the base of the generated
// NAME$$Icepick savers, and the Helper that stores each field under the saver's key prefix.
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Map;

public class Injector {

    public static class Object<T> extends Injector {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    public static class Helper {
        private final String prefix;

        /**
         * The bundlers map is ignored in this stub, unlike Icepick, whose Helper keeps it to save
         * and restore fields of custom types through their Bundler.
         */
        public Helper(String prefix, Map<String, Bundler<?>> bundlers) {
            this.prefix = prefix;
        }

        public boolean getBoolean(Bundle state, String key) {
            return state.getBoolean(prefix + key);
        }

        public void putBoolean(Bundle state, String key, boolean value) {
            state.putBoolean(prefix + key, value);
        }

        public Boolean getBoxedBoolean(Bundle state, String key) {
            return state.containsKey(prefix + key) ? (Boolean) state.getSerializable(prefix + key) : null;
        }

        public void putBoxedBoolean(Bundle state, String key, Boolean value) {
            state.putSerializable(prefix + key, value);
        }

        public int getInt(Bundle state, String key) {
            return state.getInt(prefix + key);
        }

        public void putInt(Bundle state, String key, int value) {
            state.putInt(prefix + key, value);
        }

        public long getLong(Bundle state, String key) {
            return state.getLong(prefix + key);
        }

        public void putLong(Bundle state, String key, long value) {
            state.putLong(prefix + key, value);
        }

        public double getDouble(Bundle state, String key) {
            return state.getDouble(prefix + key);
        }

        public void putDouble(Bundle state, String key, double value) {
            state.putDouble(prefix + key, value);
        }

        public String getString(Bundle state, String key) {
            return state.getString(prefix + key);
        }

        public void putString(Bundle state, String key, String value) {
            state.putString(prefix + key, value);
        }

        public Bundle getBundle(Bundle state, String key) {
            return state.getBundle(prefix + key);
        }

        public void putBundle(Bundle state, String key, Bundle value) {
            state.putBundle(prefix + key, value);
        }

        public <P extends Parcelable> P getParcelable(Bundle state, String key) {
            return state.getParcelable(prefix + key);
        }

        public void putParcelable(Bundle state, String key, Parcelable value) {
            state.putParcelable(prefix + key, value);
        }

        public <P extends Parcelable> ArrayList<P> getParcelableArrayList(Bundle state, String key) {
            return state.getParcelableArrayList(prefix + key);
        }

        public void putParcelableArrayList(Bundle state, String key, ArrayList<? extends Parcelable> value) {
            state.putParcelableArrayList(prefix + key, value);
        }

        public float getFloat(Bundle state, String key) {
            return state.getFloat(prefix + key);
        }

        public void putFloat(Bundle state, String key, float value) {
            state.putFloat(prefix + key, value);
        }

        @SuppressWarnings("unchecked")
        public <S extends java.io.Serializable> S getSerializable(Bundle state, String key) {
            return (S) state.getSerializable(prefix + key);
        }

        public void putSerializable(Bundle state, String key, java.io.Serializable value) {
            state.putSerializable(prefix + key, value);
        }
    }
}
