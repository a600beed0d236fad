/*
 * Turns Serializable objects into strings and back by Java serialization plus a letter encoding of
 * each byte. A null object serializes to an empty string, and a null or empty string deserializes
 * to null.
 */
package ua.daltefen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A helper class to save and load java serializable objects from strings
 */
public class ObjectSerializer {  
	
    public static String serialize(Serializable obj) throws IOException {  
        if (obj == null) return "";
        ByteArrayOutputStream serialObj = new ByteArrayOutputStream();  
        ObjectOutputStream objStream = new ObjectOutputStream(serialObj);  
        objStream.writeObject(obj);  
        objStream.close();  
        return encodeBytes(serialObj.toByteArray());
    }
    
    public static Object deserialize(String str) throws IOException {  
        // Treats null and empty alike, matching serialize's empty result for null.
        if (str == null || str.length() == 0) return null;
        try {
        	ByteArrayInputStream serialObj = new ByteArrayInputStream(decodeBytes(str));  
        	ObjectInputStream objStream = new ObjectInputStream(serialObj);  
        	return objStream.readObject();
        } catch (Exception e) {
        	// Any read failure is thrown as an IOException, which the callers handle.
        	throw new IOException(e);
        }
    }
    
    /**
     * Each byte becomes two letters from a to p, high nibble first: 0x3F gives 'd' then 'p';
     * masking with 0xF keeps sign extension of negative bytes out.
     */
    public static String encodeBytes(byte[] bytes) {  
        StringBuffer strBuf = new StringBuffer();  
        
        for (int i = 0; i < bytes.length; i++) {  
            strBuf.append((char) (((bytes[i] >> 4) & 0xF) + ('a')));  
            strBuf.append((char) (((bytes[i]) & 0xF) + ('a')));  
        }  
        return strBuf.toString();  
    }  
    
    /**
     * Reverses encodeBytes two letters at a time; byte arithmetic wraps, so "pp" gives 240 as byte
     * -16, plus 15, which is -1 (0xFF).
     */
    public static byte[] decodeBytes(String str) {  
        byte[] bytes = new byte[str.length() / 2];  
        for (int i = 0; i < str.length(); i+= 2) {  
            char c = str.charAt(i);  
            bytes[i/2] = (byte) ((c - 'a') << 4);  
            c = str.charAt(i+1);  
            bytes[i/2] += (c - 'a');  
        }  
        return bytes;  
    }  
}
