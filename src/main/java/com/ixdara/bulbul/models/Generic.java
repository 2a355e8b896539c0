package com.ixdara.bulbul.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One option of a filter: a user, a team, a stage, a score or "everyone". Parcelable for the
 * filter screens' extras and Serializable inside Filter; chosen and selected are the screens' own
 * marks. An option without an id is matched by its name.
 */
public class Generic implements Parcelable, Serializable {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("team_name")
    private String teamName;

    private boolean chosen;

    private boolean selected;

    public Generic() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * "" for none, since setTeamName(null) is called and the list shows it only when not empty.
     */
    public String getTeamName() {
        return teamName == null ? "" : teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public boolean isChosen() {
        return chosen;
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, name, teamName, chosen, selected; the Parcel constructor reads them in this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(teamName);
        dest.writeByte((byte) (chosen ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    protected Generic(Parcel in) {
        id = in.readString();
        name = in.readString();
        teamName = in.readString();
        chosen = in.readByte() != 0;
        selected = in.readByte() != 0;
    }

    public static final Creator<Generic> CREATOR = new Creator<Generic>() {
        @Override
        public Generic createFromParcel(Parcel source) {
            return new Generic(source);
        }

        @Override
        public Generic[] newArray(int size) {
            return new Generic[size];
        }
    };
}
