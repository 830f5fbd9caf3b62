/*
 * Wraps one User for the Serializer and rebuilds it from the node named "user". serialize adds
 * "user" with addAttribute rather than addProperty, then nests the user with isRoot false.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.users.User;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class UserResponse implements ISerializable {

    User mUser;

    public UserResponse() {
    }

    public UserResponse(User user){
        this.mUser = user;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        this.mUser = user;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        serializer.initData(isRoot ? "UserResponse" : "");
        serializer.addAttribute("user", null);
        // The "user" attribute is added whatever mUser holds; the nested serialize runs only when
        // a user is set.
        if(mUser != null)
            mUser.serialize(serializer, false);
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> list) {
        if (list != null)
        {
            for (Serializer.SerializedNode currentNode : list) {
                // Each "user" node replaces mUser with a fresh User, so the last duplicate wins;
                // other names are ignored.
                if (currentNode.name.equals("user")) {
                    mUser = new User();
                    mUser.deserialize(currentNode.list);
                }
            }
        }
    }

}
