// Stand-in for the device SDK's chip card reader (com.obtatec.cloudpos.aidl.iccard.AidlICCard; outside code, not served).
package com.obtatec.cloudpos.aidl.iccard;

import android.os.RemoteException;

import com.obtatec.cloudpos.service.EmvCard;
import com.obtatec.cloudpos.service.SimulatedCard;

/**
 * Contact chip reader. It sees the card the run inserted (SimulatedCard.Entry.CHIP); reset powers
 * the card and apduComm exchanges APDUs with it until halt or close.
 */
public class AidlICCard {

    // ATR: TS direct convention, no interface or historical bytes.
    private static final byte[] ATR = {0x3B, 0x00};

    private boolean opened;
    private EmvCard powered;

    public boolean open() throws RemoteException {
        opened = true;
        return true;
    }

    public boolean isExist() throws RemoteException {
        return opened && SimulatedCard.at(SimulatedCard.Entry.CHIP) != null;
    }

    /**
     * Powers the card and answers its ATR; null when there is no card.
     */
    public byte[] reset(byte type) throws RemoteException {
        SimulatedCard card = SimulatedCard.at(SimulatedCard.Entry.CHIP);
        if (!opened || card == null) {
            powered = null;
            return null;
        }
        powered = new EmvCard(card, false);
        return ATR.clone();
    }

    public byte[] apduComm(byte[] apdu) throws RemoteException {
        SimulatedCard card = SimulatedCard.at(SimulatedCard.Entry.CHIP);
        if (powered == null || powered.getCard() != card) {
            powered = null;
            throw new RemoteException("IC card not powered");
        }
        return powered.transmit(apdu);
    }

    public void halt() throws RemoteException {
        powered = null;
    }

    public void close() throws RemoteException {
        powered = null;
        opened = false;
    }
}
