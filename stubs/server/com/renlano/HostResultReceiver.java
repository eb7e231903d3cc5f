// Part of the host (see Host): Robolectric's own ResultReceiver.send calls onReceiveResult on the
// sender's thread; a device posts it to the receiver's Handler. This shadow restores the device's
// behaviour by running Android's real ResultReceiver.send.
package com.renlano;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(ResultReceiver.class)
public class HostResultReceiver {
    @RealObject
    private ResultReceiver realReceiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        reflector(ResultReceiverReflector.class, realReceiver).send(resultCode, resultData);
    }

    @ForType(ResultReceiver.class)
    interface ResultReceiverReflector {
        @Direct
        void send(int resultCode, Bundle resultData);
    }
}
