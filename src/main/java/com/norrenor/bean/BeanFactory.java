package com.norrenor.bean;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a bean from a JSON object: each key with a public String field of the same name is
 * copied as a string; other keys are ignored, and fields with no key stay null.
 */
public class BeanFactory {

	public static Object json2Bean(JSONObject json, Class<?> cls) throws JSONException {
		try {
			Object bean = cls.newInstance();
			for (Field field : cls.getFields()) {
				if (field.getType() == String.class && !json.isNull(field.getName()))
					field.set(bean, json.getString(field.getName()));
			}
			return bean;
		} catch (ReflectiveOperationException e) {
			throw new JSONException("cannot build " + cls.getName() + ": " + e);
		}
	}
}
