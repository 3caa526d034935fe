/*
 * Reads and writes values on the androidx window sidecar types, whether a library build exposes
 * them as public fields or as getter and setter methods. Each accessor first tries the field
 * directly. On NoSuchFieldError it calls the matching method by reflection. If reflection also
 * fails, getPosture yields 0, getDisplayFeatures yields an empty list, and setPosture does
 * nothing.
 */
package unnamed;

import androidx.window.sidecar.SidecarDeviceState;
import androidx.window.sidecar.SidecarWindowLayoutInfo;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public abstract class SidecarCompat {
    public static int getPosture(SidecarDeviceState sidecarDeviceState) {
        int i;
        try {
            // NoSuchFieldError arises when the runtime class lacks this public field, which sends
            // the read to the getter below.
            i = sidecarDeviceState.posture;
        } catch (NoSuchFieldError ignored) {
            try {
                Object invoke = SidecarDeviceState.class.getMethod("getPosture", (Class<?>[]) new Class[0]).invoke(sidecarDeviceState, new Object[0]);
                i = (Integer) invoke;
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException unused) {
                i = 0;
            }
        }
        return i;
    }

    // Falls back to 0 for postures outside 0..4.
    public static int getValidPosture(SidecarDeviceState sidecarDeviceState) {
        int posture = getPosture(sidecarDeviceState);
        if (posture >= 0 && posture <= 4) {
            return posture;
        }
        return 0;
    }

    public static List getDisplayFeatures(SidecarWindowLayoutInfo sidecarWindowLayoutInfo) {
        List invoke;
        try {
            invoke = sidecarWindowLayoutInfo.displayFeatures;
        } catch (NoSuchFieldError ignored) {
            try {
                Object invoke2 = SidecarWindowLayoutInfo.class.getMethod("getDisplayFeatures", new Class[0]).invoke(sidecarWindowLayoutInfo, new Object[0]);
                return (List) invoke2;
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException unused) {
                return EmptyList.INSTANCE;
            }
        }
        // A null field value becomes an empty list, so the field path never returns null.
        return invoke != null ? invoke : EmptyList.INSTANCE;
    }

    public static void setPosture(SidecarDeviceState sidecarDeviceState, int posture) {
        try {
            sidecarDeviceState.posture = posture;
        } catch (NoSuchFieldError ignored) {
            try {
                SidecarDeviceState.class.getMethod("setPosture", Integer.TYPE).invoke(sidecarDeviceState, Integer.valueOf(posture));
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException unused) {
            }
        }
    }
}
