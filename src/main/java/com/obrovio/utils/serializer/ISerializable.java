package com.obrovio.utils.serializer;

import java.util.ArrayList;

/**
 * Objects written to and read from a Serializer tree
 */
public interface ISerializable {

	void serialize(Serializer s, boolean named);

	void deserialize(ArrayList<Serializer.SerializedNode> list);
}
