package com.ibm.webos.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class Serializer {
    
    public static Object readObject(byte[] in)
            throws IOException,ClassNotFoundException
    {
        return new ObjectInputStream(new ByteArrayInputStream(in)).readObject();
    }

    /**
     * Write an object to a byte array using Java serialization.
     * @param o Object to serialize.
     * @return The serialized data.
     */
    public static DataInterface writeObject(Object o)
            throws IOException
    {
        WrapByteArrayOutputStream out = new WrapByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(o);
        oos.close();
        return out.getByteArray();
    }
}
