package com.ixdara.bulbul.models;

import com.ixdara.bulbul.models.users.UserModel;

/**
 * A user found by the user search. It is the same user object as UserModel, under the name the
 * search screens use.
 */
public class SearchedUser extends UserModel {
}
