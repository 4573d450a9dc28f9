package com.ibm.webos.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class Serializer {
    
    public static Object readObject(byte[] in)
            throws IOException,ClassNotFoundException
    {
        return new ObjectInputStream(new ByteArrayInputStream(in)).readObject();
    }

    /**
     * Read an object from a byte array, letting the filter refuse a class before it is created.
     */
    public static Object readObject(byte[] in, ObjectInputFilter filter)
            throws IOException,ClassNotFoundException
    {
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(in));
        ois.setObjectInputFilter(filter);
        return ois.readObject();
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
