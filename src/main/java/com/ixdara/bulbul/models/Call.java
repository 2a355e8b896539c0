package com.ixdara.bulbul.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A softphone call on the call stack. data holds the live endpoint call object (Incoming or
 * Outgoing); it stays on this device and is not parcelled, so a Call read from an intent has
 * none.
 */
public class Call implements Parcelable {

    /**
     * How long a call may ring before it is ended, in milliseconds.
     */
    public static final long CALL_RINGING_TIMEOUT = 30 * 1000;

    public enum STATE {
        ANSWERED, RINGING, HANGUP, REJECTED, INVALID
    }

    public enum TYPE {
        INCOMING, OUTGOING
    }

    private String id;
    private String callId;
    private TYPE type;
    private STATE state;
    private Contact contact;
    private Object data;
    private String dealId;
    private ArrayList<String> tags = new ArrayList<>();
    private boolean mute;
    private boolean conference;
    private String conferenceId;
    /**
     * When the call was built; a ringing call older than CALL_RINGING_TIMEOUT has expired.
     */
    private long createdAt = System.currentTimeMillis();

    private Call() {
    }

    public String getId() {
        return id;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public TYPE getType() {
        return type;
    }

    public STATE getState() {
        return state;
    }

    public void setState(STATE state) {
        this.state = state;
    }

    public Contact getContact() {
        return contact;
    }

    public Object getData() {
        return data;
    }

    public String getDealId() {
        return dealId;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public boolean isIncoming() {
        return type == TYPE.INCOMING;
    }

    public boolean isOutgoing() {
        return type == TYPE.OUTGOING;
    }

    public boolean isRinging() {
        return state == STATE.RINGING;
    }

    /**
     * True for a call still ringing after CALL_RINGING_TIMEOUT.
     */
    public boolean isExpired() {
        return isRinging() && System.currentTimeMillis() - createdAt >= CALL_RINGING_TIMEOUT;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isConference() {
        return conference;
    }

    public void setConference(boolean conference) {
        this.conference = conference;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public static class Builder {
        private final Call call = new Call();

        public Builder setId(String id) {
            call.id = id;
            return this;
        }

        public Builder setType(TYPE type) {
            call.type = type;
            return this;
        }

        public Builder setState(STATE state) {
            call.state = state;
            return this;
        }

        public Builder setContact(Contact contact) {
            call.contact = contact;
            return this;
        }

        public Builder setData(Object data) {
            call.data = data;
            return this;
        }

        public Builder setDealId(String dealId) {
            call.dealId = dealId;
            return this;
        }

        public Builder setTags(ArrayList<String> tags) {
            call.tags = tags;
            return this;
        }

        public Builder setConference(boolean conference) {
            call.conference = conference;
            return this;
        }

        public Builder setConferenceId(String conferenceId) {
            call.conferenceId = conferenceId;
            return this;
        }

        public Builder setCallId(String callId) {
            call.callId = callId;
            return this;
        }

        public Call build() {
            return call;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field but data; the Parcel constructor reads them back in this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(callId);
        dest.writeString(type == null ? null : type.name());
        dest.writeString(state == null ? null : state.name());
        dest.writeParcelable(contact, flags);
        dest.writeString(dealId);
        dest.writeStringList(tags);
        dest.writeByte((byte) (mute ? 1 : 0));
        dest.writeByte((byte) (conference ? 1 : 0));
        dest.writeString(conferenceId);
        dest.writeLong(createdAt);
    }

    protected Call(Parcel in) {
        id = in.readString();
        callId = in.readString();
        String typeName = in.readString();
        type = typeName == null ? null : TYPE.valueOf(typeName);
        String stateName = in.readString();
        state = stateName == null ? null : STATE.valueOf(stateName);
        contact = in.readParcelable(Contact.class.getClassLoader());
        dealId = in.readString();
        tags = in.createStringArrayList();
        mute = in.readByte() != 0;
        conference = in.readByte() != 0;
        conferenceId = in.readString();
        createdAt = in.readLong();
    }

    public static final Creator<Call> CREATOR = new Creator<Call>() {
        @Override
        public Call createFromParcel(Parcel source) {
            return new Call(source);
        }

        @Override
        public Call[] newArray(int size) {
            return new Call[size];
        }
    };
}
