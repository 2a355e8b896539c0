package com.ixdara.bulbul.models.users;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A user of the account, as the user lists send it. selected marks the users already following a
 * deal; choosen is the check mark while the user picks.
 */
public class UserModel implements Serializable {

    @Expose
    @SerializedName("user_id")
    private String userId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("team_name")
    private String teamName;

    private boolean selected;

    private boolean choosen;

    public UserModel() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTeamName() {
        return teamName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isChoosen() {
        return choosen;
    }

    public void setChoosen(boolean choosen) {
        this.choosen = choosen;
    }
}
