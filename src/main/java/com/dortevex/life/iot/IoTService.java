/*
 * Holds one IoT service's named values in a map and converts them to and from XMPP XML for the
 * urn:xmpp:iot:control extension. Callers fill the map through the put methods. They read it back
 * through typed getters, which convert strings and fall back to zero, false or null. They send it
 * with toXML, which writes a service element with typed children. Incoming data comes either
 * through the Smack provider, which reads child elements until the extension closes, or through
 * values, which flattens a whole XML stream into one map. Clone and the copy constructor give the
 * copy its own map, so adding or removing keys on it leaves the source unchanged.
 */
package com.dortevex.life.iot;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.dortevex.life.core.LifeKit;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IoTService implements ExtensionElement,Cloneable {

	public static final String ELEMENT_NAME = "iot";
	public static final String NAMESPACE = "urn:xmpp:iot:control";
	public static final String REMOVE_NAMESPACE = "urn:xmpp:iot:deviceremove";
	public static final String NOTIFY_NAMESPACE = "urn:xmpp:iot:notify";

	/**
	 * Each instance starts with the connection from LifeKit; only the three-argument constructor
	 * replaces it.
	 */
	private XMPPConnection connection = LifeKit.getConnection();
	public String serviceName = "android";
	private String delaytime;
	private String jid;
	private String version;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Backing store for every put and get; toXML picks the child element type from each value's
	 * runtime class.
	 */
	private Map<String, Object> fileds;
	private List<OnValueChangeListener> valueChangeListeners = new ArrayList<>();
	private long timestamp;

	public IoTService() {
		fileds = new HashMap<>();
	}

	/**
	 * Copies the name, jid and a new map holding the same value objects. The delay time, version
	 * and timestamp are not copied, and the connection comes from the field initializer.
	 */
	public IoTService(IoTService service) {
		this.serviceName = service.serviceName;
		this.fileds = new HashMap<>(service.fileds);
		this.jid = service.jid;
	}

	public IoTService(String serviceName) {
		this.serviceName = serviceName;
		fileds = new HashMap<>();
	}
	public IoTService(String serviceName, Long timestamp, String delaytime) {
		this.serviceName = serviceName;
		this.delaytime = delaytime;
		fileds = new HashMap<>();
		// A null timestamp leaves the field at zero instead of calling setTimestamp, which would
		// store the current time.
		if (timestamp != null) {
			setTimestamp(timestamp);
		}
	}

	public IoTService(String serviceName, String jid) {
		this(serviceName);
		this.jid = jid;
	}

	public IoTService(String serviceName, String jid, XMPPConnection connection) {
		this(serviceName);
		this.jid = jid;
		this.connection = connection;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Zero means now. Values below the current millisecond clock divided by 100 are read as
	 * seconds and scaled to milliseconds. For example, with a clock of 2,000,000,000,000 the limit
	 * is 20,000,000,000, so 1,500,000,000 becomes 1,500,000,000,000.
	 */
	public void setTimestamp(long timestamp) {
		if (timestamp == 0) {
			this.timestamp = System.currentTimeMillis();
		} else if(timestamp<System.currentTimeMillis()/100){
			this.timestamp = timestamp*1000;
		} else {
			this.timestamp = timestamp;
		}
	}

	public void put(String name, Object value) {
		fileds.put(name, value);
	}
	public void putInt(String name, int value) {
		fileds.put(name, value);
	}

	public void putBoolean(String name, boolean value) {
		fileds.put(name, value);
	}

	public void putString(String name, String value) {
		fileds.put(name, value);
	}

	public void putLong(String name, long value) {
		fileds.put(name, value);
	}

	public void putFloat(String name, float value) {
		fileds.put(name, value);
	}

	public void putDouble(String name, double value) {
		fileds.put(name, value);
	}

	public void putList(String name, List<Bundle> value) {
		fileds.put(name, value);
	}

	public void putBytes(String name, byte[] value) {
		fileds.put(name, value);
	}

	public void remove(String key) {
		fileds.remove(key);
	}

	public Object get(String key) {
		return fileds.get(key);
	}

	/**
	 * String.valueOf turns a stored null into the text "null"; only an absent key returns null.
	 */
	public String getString(String key) {
		if (fileds.containsKey(key)) {
			return String.valueOf(fileds.get(key));
		}
		return null;
	}

	public boolean containsKey(String key) {
		return fileds.containsKey(key);
	}

	public Set<String> keySet() {
		return fileds.keySet();
	}

	/**
	 * An absent key and a Boolean both give 0. A String is parsed and throws NumberFormatException
	 * if it is not numeric. Any other value is cast to Integer.
	 */
	public int getInt(String key) {
		if (fileds.containsKey(key)) {
			Object o = fileds.get(key);
			if (o instanceof String) {
				return Integer.valueOf((String) o);
			} else if (o instanceof Boolean) {
				return 0;
			} else {
				return (Integer) fileds.get(key);
			}
		}
		return 0;
	}

	/**
	 * Same conversions as getInt, but a non-String, non-Boolean value is cast to Long.
	 */
	public long getLong(String key) {
		if (fileds.containsKey(key)) {
			Object o = fileds.get(key);
			if (o instanceof String) {
				return Long.valueOf((String) o);
			} else if (o instanceof Boolean) {
				return 0;
			} else {
				return (Long) fileds.get(key);
			}
		}
		return 0;
	}

	/**
	 * Same conversions as getInt, but a non-String, non-Boolean value is cast to Float.
	 */
	public float getFloat(String key) {
		if (fileds.containsKey(key)) {
			Object o = fileds.get(key);
			if (o instanceof String) {
				return Float.valueOf((String) o);
			} else if (o instanceof Boolean) {
				return 0;
			} else {
				return (Float) fileds.get(key);
			}
		}
		return 0;
	}

	/**
	 * A String gives true only when it equals "true" ignoring case; numbers and absent keys give
	 * false.
	 */
	public boolean getBoolean(String key) {
		if (fileds.containsKey(key)) {
			Object o = fileds.get(key);
			if (o instanceof String) {
				return Boolean.valueOf((String) o);
			} else if (o instanceof Boolean) {
				return (Boolean) o;
			}
		}
		return false;
	}

	public byte[] getBytes(String key) {
		if (fileds.containsKey(key)) {
			Object o = fileds.get(key);
			if (o instanceof byte[]) {
				return (byte[]) o;
			}
		}
		return null;
	}

	public Bundle getBundle(String key) {
		Object o = fileds.get(key);
		if (o instanceof Bundle) {
			return (Bundle) o;
		}
		return null;
	}

	/**
	 * When the key is absent or not a List, returns a fresh empty list that is not stored, so
	 * adding to it does not change this service.
	 */
	public List<Bundle> getList(String key) {
		Object o = fileds.get(key);
		if (o instanceof List) {
			return (List<Bundle>) o;
		}
		return new ArrayList<>();
	}

	/**
	 * Returns the live map, so changes made through it show up in later toXML output.
	 */
	public Map<String,Object> getFileds(){
		return fileds;
	}

	public IoTService clone(){
		return new IoTService(this);
	}

	public void flush() {
		fileds.clear();
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();

		// The root is a service element, not the iot element reported by getElementName.
		xml.halfOpenElement("service");
		xml.optAttribute("name", serviceName);
		// The timestamp attribute is written only when a delay time is set, and it holds the time
		// of serialization, not the stored timestamp.
		if (delaytime != null) {
			xml.optAttribute("timestamp", Long.toString(System.currentTimeMillis()));
			xml.optAttribute("delaytime", delaytime);
		}
		xml.rightAngleBracket();

		// Iteration follows HashMap order, so child order is not the insertion order.
		for (String key : fileds.keySet()) {
			Object field = fileds.get(key);
			String valueString = null;
			if (field instanceof Long) {
				xml.halfOpenElement("long");
			} else if (field instanceof Integer) {
				xml.halfOpenElement("int");
			} else if (field instanceof String) {
				xml.halfOpenElement("string");
			} else if (field instanceof Boolean) {
				xml.halfOpenElement("boolean");
			} else if (field instanceof Float) {
				xml.halfOpenElement("float");
			} else if (field instanceof Double) {
				xml.halfOpenElement("double");
			} else if (field instanceof byte[]) {
				// Byte arrays are the only values Base64-encoded; all others use String.valueOf.
				xml.halfOpenElement("byte");
				valueString = Base64.encodeToString((byte[]) field);
			} else if (field instanceof Bundle) {
				xml.append(itemToXML((Bundle) field));
				continue;
			} else if (field instanceof List) {
				for (Bundle bundle : (List<Bundle>) field) {
					xml.append(itemToXML(bundle));
				}
				continue;
			} else {
				continue;
			}
			if (valueString == null) {
				valueString = String.valueOf(field);
			}
			xml.optAttribute("name",key);
			xml.optAttribute("value", valueString);
			xml.closeEmptyElement();
		}

		xml.closeElement("service");
		return xml;
	}

	/**
	 * Each bundle key becomes an attribute of one empty item element, with its value turned into
	 * text through String.valueOf.
	 */
	private String itemToXML(Bundle bundle) {
		XmlStringBuilder xml = new XmlStringBuilder();

		Set<String> keys = bundle.keySet();
		xml.halfOpenElement("item");
		for (String key : keys) {
			xml.attribute(key, String.valueOf(bundle.get(key)));
		}
		xml.closeEmptyElement();
		return xml.toString();
	}

	public String toString() {
		return toXML().toString();
	}

	public static class ExtensionProvider extends ExtensionElementProvider<IoTService> {
		@Override
		public IoTService parse(XmlPullParser parser, int i) throws XmlPullParserException, IOException, SmackException {
			Log.e("结束节点", "结束节点="+i);
			Log.e("代解析", "代解析="+parser.toString());
			return parseXML(parser, i);
		}

	}

	/**
	 * The caller passes the depth of the extension element. Each child start tag stores the
	 * child's name with its text. Because nextText needs a text-only element, nested children make
	 * it throw. The method returns at the end tag whose depth equals that passed depth.
	 */
	public static IoTService parseXML(XmlPullParser parser, int i) throws XmlPullParserException, IOException {
		IoTService ioTService = new IoTService();
		while (true) {
			int eventType = parser.next();
			Log.e("标签", "标签="+eventType);

			for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						ioTService.put(parser.getName(), parser.nextText());
						break;
					case XmlPullParser.END_TAG:
						if (parser.getDepth() == i) {
							return ioTService;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Walks the whole stream into one flat map, so repeated attribute or element names overwrite
	 * earlier values. On a parse or I/O error it prints the stack trace and returns whatever was
	 * read so far.
	 */
	public static IoTService values(InputStream paramInputStream) {
		IoTService ioTService = new IoTService();
		try {
			// 由android.util.Xml创建一个XmlPullParser实例
			XmlPullParser xmlPullParser = Xml.newPullParser();
			// 设置输入流 并指明编码方式

			xmlPullParser.setInput(paramInputStream, "UTF-8");
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						Log.i("开始解析", "xml解析开始");
						break;
					case XmlPullParser.START_TAG:
						// For the iot element, its namespace is stored under the key "xmlns"
						// together with its attributes, but its text is not read.
						if ("iot".equalsIgnoreCase(xmlPullParser.getName())) {
							ioTService.put("xmlns", xmlPullParser.getNamespace());
							for (int i = 0, length = xmlPullParser.getAttributeCount(); i < length; i++) {
								ioTService.put(xmlPullParser.getAttributeName(i), xmlPullParser.getAttributeValue(i));
							}
						} else if (!"presence".equalsIgnoreCase(xmlPullParser.getName())) {
							for (int i = 0, length = xmlPullParser.getAttributeCount(); i < length; i++) {
								ioTService.put(xmlPullParser.getAttributeName(i), xmlPullParser.getAttributeValue(i));
							}

							ioTService.put(xmlPullParser.getName(), xmlPullParser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
					default:
						break;
				}
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ioTService;
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	/**
	 * Reports either the resulting service or the failure.
	 */
	public interface Callback {
		void complete(IoTService iot);

		void exception(Exception e);
	}

	/**
	 * Receives a service whose values have changed.
	 */
	public interface OnValueChangeListener {
		void onValueChange(IoTService iot);
	}

}
