// Stand-in for the device SDK's magnetic stripe reader (com.obtatec.cloudpos.aidl.magcard.AidlMagCard; outside code, not served).
package com.obtatec.cloudpos.aidl.magcard;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.obtatec.cloudpos.service.SimulatedCard;

/**
 * Magnetic stripe reader. searchCard waits, without blocking the caller, for the run to swipe a
 * card (SimulatedCard.Entry.SWIPE) and reports its tracks, or reports onTimeout when the time is
 * up. Callbacks come on the main looper.
 */
public class AidlMagCard {

    private static final long POLL_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MagCardListener listener;
    private long deadline;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            MagCardListener current = listener;
            if (current == null) {
                return;
            }
            SimulatedCard card = SimulatedCard.at(SimulatedCard.Entry.SWIPE);
            try {
                if (card != null) {
                    listener = null;
                    current.onSuccess(new TrackData(card.getPan(), card.getExpiry(), card.getTrack1()));
                } else if (SystemClock.uptimeMillis() >= deadline) {
                    listener = null;
                    current.onTimeout();
                } else {
                    handler.postDelayed(this, Math.min(POLL_MS, deadline - SystemClock.uptimeMillis()));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A new search replaces one still running.
     */
    public void searchCard(int timeout, MagCardListener listener) throws RemoteException {
        handler.removeCallbacks(poll);
        this.listener = listener;
        this.deadline = SystemClock.uptimeMillis() + timeout;
        handler.post(poll);
    }

    /**
     * Ends a running search with onCanceled.
     */
    public void stopSearch() throws RemoteException {
        handler.removeCallbacks(poll);
        MagCardListener current = listener;
        listener = null;
        if (current != null) {
            current.onCanceled();
        }
    }

    public void close() throws RemoteException {
        handler.removeCallbacks(poll);
        listener = null;
    }
}
