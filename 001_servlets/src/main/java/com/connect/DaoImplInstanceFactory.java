/*
 * Maps a key to a DAO implementation class and builds a fresh instance through its no-argument
 * constructor on every call, so callers never share an instance. Only UPLOADDOCD is registered,
 * and an unknown or null key throws IllegalArgumentException.
 */
package com.connect;

import java.util.HashMap;
import java.util.Map;

import com.cm.daoImpl.UploadDocumentDAOImpl;

/**
 * Hands out the DAO implementation registered under a key.
 */
public class DaoImplInstanceFactory {

	private static final Map<String, Class<?>> implementations = new HashMap<String, Class<?>>();

	static {
		implementations.put("UPLOADDOCD", UploadDocumentDAOImpl.class);
	}

	public static Object getDaoImplInstance(String key) throws Exception {
		Class<?> implementation = implementations.get(key);
		if (implementation == null) {
			throw new IllegalArgumentException("No DAO implementation is registered under " + key);
		}
		return implementation.getDeclaredConstructor().newInstance();
	}
}
