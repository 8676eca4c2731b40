// Stand-in for the device SDK's contactless reader (com.obtatec.cloudpos.aidl.rfcard.AidlRFCard; outside code, not served).
package com.obtatec.cloudpos.aidl.rfcard;

import android.os.RemoteException;

import com.obtatec.cloudpos.service.EmvCard;
import com.obtatec.cloudpos.service.SimulatedCard;

/**
 * Contactless reader. It sees the card the run tapped (SimulatedCard.Entry.CONTACTLESS); reset
 * activates the card of the type getCardType reports and apduComm exchanges APDUs with it.
 */
public class AidlRFCard {

    public static final byte TYPE_NONE = (byte) 0xFF;
    public static final byte TYPE_CPU_A = 0x00;

    // ATS: length byte only.
    private static final byte[] ATS = {0x01};

    private boolean opened;
    private EmvCard powered;

    public boolean open() throws RemoteException {
        opened = true;
        return true;
    }

    public boolean isExist() throws RemoteException {
        return opened && SimulatedCard.at(SimulatedCard.Entry.CONTACTLESS) != null;
    }

    /**
     * A payment card is an ISO 14443-4 (CPU) type A card.
     */
    public byte getCardType() throws RemoteException {
        return isExist() ? TYPE_CPU_A : TYPE_NONE;
    }

    /**
     * Activates the card and answers its ATS; null when there is no card of that type.
     */
    public byte[] reset(byte type) throws RemoteException {
        SimulatedCard card = SimulatedCard.at(SimulatedCard.Entry.CONTACTLESS);
        if (!opened || card == null || type != TYPE_CPU_A) {
            powered = null;
            return null;
        }
        powered = new EmvCard(card, true);
        return ATS.clone();
    }

    public byte[] apduComm(byte[] apdu) throws RemoteException {
        SimulatedCard card = SimulatedCard.at(SimulatedCard.Entry.CONTACTLESS);
        if (powered == null || powered.getCard() != card) {
            powered = null;
            throw new RemoteException("RF card not activated");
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
