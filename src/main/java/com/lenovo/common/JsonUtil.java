/*
 * Converts between JSON text and the feedback model and protocol objects by reflection over
 * declared fields. fromJson fills a Response from top-level keys and, when a "queryMessageResult"
 * object is present, a MessageResult whose "messages" array goes through parseObject element by
 * element. It then copies the parts into the requested response class. parseObject recurses into
 * nested objects by field type and sends "filter" to parseFileInfo, which fills each list field
 * through parseList. toJson writes the non-null fields of an object's class and its direct
 * superclass. Most exceptions are printed, and the affected fields keep their defaults.
 */
package com.lenovo.common;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lenovo.feedback.model.Attachment.AttachmentType;
import com.lenovo.feedback.model.MessageFilter;
import com.lenovo.feedback.model.MessageInfo;
import com.lenovo.feedback.model.MessageResult;
import com.lenovo.feedback.protocol.QueryResponse;
import com.lenovo.feedback.protocol.Response;
import com.lenovo.feedback.protocol.SendResponse;

public class JsonUtil {
	
	/**
	 * Treats a Java null, or an object equal to the JSON null sentinel, as absent; parseFileInfo
	 * and parseObject return null in that case.
	 */
	private static boolean isJsonNull(Object obj) {
		if (obj instanceof JSONObject) {
			return JSONObject.NULL.equals(obj);
		}
		return obj == null;
	}
	
	/**
	 * fromJson: parse json format string to object
	 */
	public static <T> T fromJson(String o, Class<T> clazz) {
		// Both targets are created before parsing, so a parse failure still yields objects with
		// default values.
		Response rpsResponse = new Response();
		MessageResult queryRet = new MessageResult();
		try {
			JSONObject jo = new JSONObject(o);
			// Each top-level key that matches a declared Response field is assigned raw. A type
			// mismatch throws IllegalArgumentException, which is caught by the outer handler and
			// stops all remaining parsing.
			Field[] fields = rpsResponse.getClass().getDeclaredFields();
			for (Field f : fields) {
				if (!jo.isNull(f.getName())) {
					f.setAccessible(true);
					f.set(rpsResponse, jo.opt(f.getName()));
				}
			}
			// The nested result is parsed only when the key is present and not null; otherwise
			// queryRet stays empty.
			if(!jo.isNull("queryMessageResult")) {
				JSONObject joQuery = jo.getJSONObject("queryMessageResult");
				fields = queryRet.getClass().getDeclaredFields(); 
				for (Field f : fields) {
					f.setAccessible(true);
					// Each element of "messages" becomes a MessageInfo through parseObject; for
					// example, an array of two objects gives an array of length 2.
					if (f.getName().equals("messages") && !joQuery.isNull("messages")) {
						JSONArray joArray = new JSONArray();
						joArray = joQuery.getJSONArray("messages");
						int len = joArray.length();
						MessageInfo[] msgList = new MessageInfo[len];
						for (int i = 0; i < len; i++) {
							JSONObject joArrayTmp = joArray.getJSONObject(i);
							msgList[i] = new MessageInfo();
							msgList[i] = parseObject(joArrayTmp, MessageInfo.class);
						}
						queryRet.setMessages(msgList);	
					} else if (!f.getName().equals("messages")) {
						// opt returns null only for a missing key, so only keys that are present
						// are copied.
						if (joQuery.opt(f.getName()) != null ) {
							try {
								f.set(queryRet, joQuery.get(f.getName()));
							} catch (IllegalAccessException e) {
								DebugLog.error("JsonUtil", "fromJson" + e.getMessage());
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// The result is chosen by class identity. QueryResponse gets the error code, the success
		// flag and queryRet. SendResponse gets only the first two. Response is returned as parsed,
		// and any other class gives null.
		if (clazz == QueryResponse.class) {
			QueryResponse query = new QueryResponse();
			query.setErrorCode(rpsResponse.getErrorCode());
			query.setSuccess(rpsResponse.isSuccess());
			query.setMessageResult(queryRet);
			return (T) query;
		}
		if (clazz == SendResponse.class) {
			SendResponse upload = new SendResponse();
			upload.setErrorCode(rpsResponse.getErrorCode());
			upload.setSuccess(rpsResponse.isSuccess());
			return (T) upload;
		}
		if (clazz == Response.class) {
			return (T) rpsResponse;
		}
		return null;
	}
	
	/**
	 * parseList: parse json array to generic list
	 */
	private static <T> List<T> parseList(JSONArray joArray, Type type) {
		// Returns null, not an empty list, for a null or empty array.
		List<T> joList = null;
		if (joArray != null && joArray.length() >= 1) {
			int len = joArray.length();
			joList = new ArrayList<T>();
			for (int i = 0; i < len; i++) {
				try {
					// AttachmentType elements are converted from their string form by valueOf. An
					// unknown name throws IllegalArgumentException, which this loop does not
					// catch. Other elements are cast unchecked.
					if(type.equals(AttachmentType.class)) {
						AttachmentType fileType = AttachmentType.valueOf(joArray.get(i).toString());
						joList.add((T) fileType);
					} else {
						joList.add((T) joArray.get(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return joList;
	}
	
	/**
	 * parseFileInfo: parse json object to MessageFilter
	 */
	private static MessageFilter parseFileInfo(JSONObject jo) {
		MessageFilter file = null;
		if (!isJsonNull(jo)) {
			file = new MessageFilter();
			// Each declared field is read as a string, parsed again as a JSON array, and filled
			// according to its generic element type. A missing key throws JSONException and leaves
			// that field null.
			Field[] fileFields = MessageFilter.class.getDeclaredFields();
			for (Field f : fileFields) {
				f.setAccessible(true);
				JSONArray joArray;
				try {
					joArray = new JSONArray(jo.getString(f.getName().toString()));
					ParameterizedType type = (ParameterizedType) f.getGenericType();
					Type actualType = type.getActualTypeArguments()[0];
					f.set(file, parseList(joArray, actualType));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	
	/**
	 * parseObject: parse json object to an instance of the given class
	 */
	private static <T> T parseObject(JSONObject jo, Class<T> clazz) {
		T clz = null;
		if (!isJsonNull(jo) && clazz != null) {
			try {
				// Needs a no-arg constructor that can be reached.
				clz = clazz.newInstance();
			} catch (InstantiationException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}
			// Only fields declared on the class itself are filled; inherited fields are ignored.
			Field[] field = clz.getClass().getDeclaredFields();
			for (Field f : field) {
				f.setAccessible(true);
				// "filter" goes through parseFileInfo, other object-valued fields recurse by
				// declared type, "extra" keeps its JSON text, and other values are assigned raw.
				if (f.getName().equals("filter") && jo.optJSONObject(f.getName().toString()) != null) {
					JSONObject joFile = jo.optJSONObject("filter");
					try {
						MessageFilter file = new MessageFilter();
						file = parseFileInfo(joFile);
						f.set(clz, file);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					continue;				}
				// The nested object is parsed into a new instance of the field's declared type.
				if (!f.getName().equals("extra") && jo.optJSONObject(f.getName()) != null) {
					try {
						f.set(clz, parseObject(jo.optJSONObject(f.getName()), f.getType()));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					continue;
				}
				// isNull covers both a missing key and an explicit JSON null, so such fields keep
				// their defaults.
				if (!jo.isNull(f.getName())) {
					try {
						// "extra" stores the value's text, so an object or a number becomes a
						// String.
						if (f.getName().equals("extra")) {
							f.set(clz, jo.get(f.getName()).toString());
						} else {
							f.set(clz, jo.get(f.getName()));
						}
								
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return clz;
	}

	/**
	 * toJson: serialize object fields to json string
	 */
	public static String toJson(Object o) {
		// A null argument gives a null result.
		String result = null;
		if (o != null) {
			Field[] superFields = null;
			Class<?> clazz = o.getClass();
			if (clazz.getSuperclass() == null) {
				superFields = null;
			} else {
				superFields = clazz.getSuperclass().getDeclaredFields();
			}
			// Fields of the object's own class are put as-is, including arrays.
			Field[] fields = clazz.getDeclaredFields();
			JSONObject json = new JSONObject();
			int len = fields.length;
			for (int i = 0; i < len; i++) {
				try {
					fields[i].setAccessible(true);
					Object obj = fields[i].get(o);
					if (obj != null) {
						json.put(fields[i].getName(), obj);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Superclass fields are read next. Array values are copied element by element through
			// java.lang.reflect.Array, so primitive arrays also work; for example, an int array
			// {1, 2} becomes [1,2]. Ancestors above the direct superclass are not serialized.
			len = superFields.length;
			for (int i = 0; i < len; i++) {
				try {
					superFields[i].setAccessible(true);
					Object obj = superFields[i].get(o);
					if (obj != null) {
						if (!superFields[i].getType().isArray()) {
							json.put(superFields[i].getName(), obj);
						} else {
							JSONArray arr = new JSONArray();
							int arrLen = Array.getLength(obj);
							for (int cnt = 0; cnt < arrLen; cnt++) {
								arr.put(Array.get(obj, cnt));
							}
							json.put(superFields[i].getName(), arr);
						}
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			result = json.toString();
		}
		return result;
	}

}
