/*
 * Stand-in for the device's equalizer effect. Robolectric's equalizer has five bands but no level
 * range, band frequencies or presets. This one gives the bands 60 Hz to 14 kHz, levels from
 * -1500 to 1500 millibel and two presets, "Normal" and "Bass", that set the band levels; moving a
 * band leaves the preset for custom levels (-1), as a device's equalizer does. Registered for every
 * run in src/test/resources/robolectric.properties.
 */
package device;

import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {
    private static final int[] FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};
    private static final String[] PRESETS = {"Normal", "Bass"};
    /**
     * Levels are fixed in millibel, per preset and band: Bass lifts 60 Hz by 600 and 230 Hz by
     * 300, where a device's presets are its own.
     */
    private static final short[][] PRESET_LEVELS = {{0, 0, 0, 0, 0}, {600, 300, 0, 0, 0}};

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer param = parameter.duplicate().order(ByteOrder.nativeOrder());
        switch (param.getInt(0)) {
            case Equalizer.PARAM_LEVEL_RANGE:
                return found(buffer(4).putShort((short) -1500).putShort((short) 1500));
            case Equalizer.PARAM_BAND_LEVEL:
            case Equalizer.PARAM_CURRENT_PRESET:
                return found(buffer(2).putShort((short) 0));
            case Equalizer.PARAM_CENTER_FREQ:
                return found(buffer(4).putInt(FREQUENCIES[param.getInt(4)]));
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                return found(buffer(2).putShort((short) PRESETS.length));
            case Equalizer.PARAM_GET_PRESET_NAME:
                byte[] name = PRESETS[param.getInt(4)].getBytes();
                return found(buffer(name.length + 1).put(name).put((byte) 0));
            default:
                return super.getDefaultParameter(parameter);
        }
    }

    @Implementation
    @Override
    protected int native_setParameter(int paramSize, byte[] param, int valueSize, byte[] value) {
        ByteBuffer values = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
        switch (ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0)) {
            case Equalizer.PARAM_CURRENT_PRESET:
                short preset = values.getShort(0);
                for (int band = 0; band < FREQUENCIES.length; band++) {
                    set(Equalizer.PARAM_BAND_LEVEL, band, PRESET_LEVELS[preset][band]);
                }
                break;
            case Equalizer.PARAM_BAND_LEVEL:
                set(Equalizer.PARAM_CURRENT_PRESET, -1, (short) -1);
                break;
        }
        return super.native_setParameter(paramSize, param, valueSize, value);
    }

    private void set(int param, int index, short value) {
        ByteBuffer key = index < 0 ? buffer(4).putInt(param) : buffer(8).putInt(param).putInt(index);
        super.native_setParameter(key.capacity(), key.array(), 2, buffer(2).putShort(value).array());
    }

    private static Optional<ByteBuffer> found(ByteBuffer value) {
        value.rewind();
        return Optional.of(value);
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }
}
