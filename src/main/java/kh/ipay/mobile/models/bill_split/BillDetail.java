/*
 * Serializable bundle that holds one bill's owner record, its participant list and a receiver
 * record. Each getter hands back the stored reference, and each setter replaces it without copying
 * or checking for null.
 */
package kh.ipay.mobile.models.bill_split;

import java.io.Serializable;
import java.util.ArrayList;

public class BillDetail implements Serializable {
    private BillOwner creator;
    private ArrayList<BillParticipantDetails> participant;
    private BillReceiver receivedOwner;

    public BillOwner getCreator() {
        return creator;
    }

    /**
     * Returns the stored list itself, so adding or removing entries through it changes this
     * object's contents.
     */
    public ArrayList<BillParticipantDetails> getParticipant() {
        return participant;
    }

    public BillReceiver getReceivedOwner() {
        return receivedOwner;
    }

    public void setCreator(BillOwner creator) {
        this.creator = creator;
    }

    public void setParticipant(ArrayList<BillParticipantDetails> participant) {
        this.participant = participant;
    }

    public void setReceivedOwner(BillReceiver receivedOwner) {
        this.receivedOwner = receivedOwner;
    }
}
